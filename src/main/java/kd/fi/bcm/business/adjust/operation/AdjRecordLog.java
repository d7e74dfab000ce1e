package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The record of one background operation on adjustment entries (a bcm_adjustprogressentity row):
 * started running with the number of items, each item noted done or failed ("number: reason" lines
 * in the failure log), and ended failed when any item failed, else succeeded.
 */
public class AdjRecordLog {

    private DynamicObject record;
    private final List<Object> successPks = new ArrayList<>(16);
    private final List<String> errors = new ArrayList<>(4);

    /** A log of an operation run at once, kept in no record. */
    public static AdjRecordLog unrecorded() {
        return new AdjRecordLog();
    }

    private AdjRecordLog() {
        record = null;
    }

    public AdjRecordLog(AdjustOperTypeEnum type, Map<String, Object> f7Map, int count) {
        record = newRecord(type, f7Map, count);
    }

    /** A new running record of an operation (bcm_adjustprogressentity), saved. */
    static DynamicObject newRecord(AdjustOperTypeEnum type, Map<String, Object> f7Map, int count) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(AdjustOperationThreadHelper.PROGRESS_ENTITY);
        record.set("model", LongUtil.toLong(f7Map.get("model")));
        record.set("scenario", LongUtil.toLong(f7Map.get("scenario")));
        record.set("year", LongUtil.toLong(f7Map.get("year")));
        record.set("period", LongUtil.toLong(f7Map.get("period")));
        record.set("cslscheme", LongUtil.toLong(f7Map.get("cslscheme")));
        record.set("userid", RequestContext.get().getCurrUserId());
        record.set("operationtype", String.valueOf(type.getValue()));
        record.set("status", String.valueOf(AdjustOperationStatusEnum.RUNNINGSTATUS.getStatus()));
        record.set("count", count);
        record.set("successcount", 0);
        record.set("errorcount", 0);
        record.set("begintime", TimeServiceHelper.now());
        record.set("failedlog", "");
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Writes from now on into the given operation record (see AdjustOperationThreadHelper.createAdjustOperRecord). */
    public void loadRecord(DynamicObject record) {
        this.record = record;
        record.set("successcount", successPks.size());
        record.set("errorcount", errors.size());
        record.set("failedlog", String.join("\n", errors));
    }

    /** Ends the operation's record (see finish). */
    public void endLog() {
        finish();
    }

    public long getId() {
        return record == null ? 0L : record.getLong("id");
    }

    /** One item done. */
    public void success(Object pk) {
        successPks.add(pk);
        if (record != null) {
            record.set("successcount", successPks.size());
        }
    }

    /** One item failed, for the reason given. */
    public void fail(String number, String reason) {
        errors.add(number + ": " + reason);
        if (record != null) {
            record.set("errorcount", errors.size());
            record.set("failedlog", String.join("\n", errors));
        }
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    /** Ends the operation: failed when any item failed, else succeeded. */
    public void finish() {
        if (record == null) {
            return;
        }
        record.set("status", String.valueOf((errors.isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS : AdjustOperationStatusEnum.ERRORSTATUS).getStatus()));
        record.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** The outcome as an operation result: the entries done, one error per failed one. */
    public OperationResult toOperationResult() {
        OperationResult result = new OperationResult();
        result.setBillCount(successPks.size() + errors.size());
        successPks.forEach(result::addSuccessPkId);
        for (String error : errors) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage(error);
            result.addErrorInfo(info);
        }
        result.setSuccess(errors.isEmpty());
        return result;
    }
}
