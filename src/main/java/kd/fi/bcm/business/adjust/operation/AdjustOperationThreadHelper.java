package kd.fi.bcm.business.adjust.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.Multimap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The records of background operations on adjustment entries (bcm_adjustprogressentity): each
 * holds the operation type, its dimension scope, counts of entries done and failed, and the log of
 * failures.
 */
public class AdjustOperationThreadHelper {

    public static final String PROGRESS_ENTITY = "bcm_adjustprogressentity";

    private AdjustOperationThreadHelper() {
    }

    /**
     * The operation record as the data cache holds it, null when there is none.
     */
    public static DynamicObject getAdjLogFromCache(Long progressId) {
        return progressId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(progressId, PROGRESS_ENTITY);
    }

    /**
     * Shows the failure log of the operation record in a message window.
     */
    public static void showDetailLogForm(IFormView view, long progressId) {
        DynamicObject record = getAdjLogFromCache(progressId);
        if (record == null) {
            view.showTipNotification(ResManager.loadKDString("所选数据已被删除。", "AdjustOperationThreadHelper_0", "fi-bcm-business"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showmessage");
        param.setCaption(ResManager.loadKDString("详细日志", "AdjustOperationThreadHelper_1", "fi-bcm-business"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("message", record.getString("failedlog"));
        view.showForm(param);
    }

    /**
     * Runs the operation's work with a new operation record: the record starts running with the
     * work's count, takes each entry done or failed, and ends failed or succeeded. The stand-in
     * host has no job service, so the work runs at once in the caller's thread; a failure of the
     * whole work is noted in the record.
     */
    public static AdjRecordLog excuteInThread(AdjustOperTypeEnum type, Map<String, Object> f7Map, OperationRunable runable) {
        AdjRecordLog log = new AdjRecordLog(type, f7Map, runable.getCount());
        try {
            runable.run(f7Map, log);
        } catch (RuntimeException e) {
            log.fail(type.getName(), e.getMessage());
        }
        log.finish();
        return log;
    }

    /** A new running record of an operation of the type on count entries in the model, scenario, year and period. */
    public static DynamicObject createAdjustOperRecord(AdjustOperTypeEnum type, long modelId, long scenarioId, long yearId, long periodId, int count) {
        Map<String, Object> f7Map = new HashMap<>(8);
        f7Map.put("model", modelId);
        f7Map.put("scenario", scenarioId);
        f7Map.put("year", yearId);
        f7Map.put("period", periodId);
        return AdjRecordLog.newRecord(type, f7Map, count);
    }

    /**
     * Opens the operation progress list on the operations of the type in the dimension scope.
     */
    public static void openAdjustOperLog(IFormView view, AdjustOperTypeEnum type, Map<String, Object> f7Map, CloseCallBack closeCallBack) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustprogress");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", f7Map.get("model"));
        param.setCustomParam("scenario", f7Map.get("scenario"));
        param.setCustomParam("year", f7Map.get("year"));
        param.setCustomParam("period", f7Map.get("period"));
        param.setCustomParam("cslscheme", f7Map.get("cslscheme"));
        param.setCustomParam("operationtype", String.valueOf(type.getValue()));
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        view.showForm(param);
    }

    /**
     * Shares entries with other orgs: each entry (key) is copied to each of its target orgs, made
     * in the period and with the options of customData; with isCover an earlier share of the entry
     * to the org is replaced.
     */
    public static void shareAdjustOperation(Map<String, Object> f7Map, boolean isCover, Multimap<Long, Long> adjustShareOrgIds,
                                            Map<String, Object> customData, boolean isApplyRateCvtSetSchemes) {
        AdjustOperationContext ctx = new AdjustOperationContext(LongUtil.toLong(f7Map.get("model")), LongUtil.toLong(f7Map.get("scenario")),
                LongUtil.toLong(f7Map.get("year")), LongUtil.toLong(f7Map.get("period")));
        excuteInThread(AdjustOperTypeEnum.SHAREOPERATION, f7Map, new OperationRunable() {
            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                for (Map.Entry<Long, Long> share : adjustShareOrgIds.entries()) {
                    AdjustShareOperation.share(ctx, share.getKey(), share.getValue(), isCover, isApplyRateCvtSetSchemes, log);
                }
            }

            @Override
            public int getCount() {
                return adjustShareOrgIds.size();
            }
        });
    }
}
