package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * An operation on selected adjustment entries (bcm_rptadjust with their bcm_rptadjustdata rows),
 * run with an operation record: each entry is handled in turn and noted done or failed. Also the
 * reading, copying and deleting of entries the operations share.
 */
public abstract class AbstractAdjustOperation {

    public static final String ADJUST = "bcm_rptadjust";
    public static final String ADJUST_DATA = "bcm_rptadjustdata";

    protected AdjustOperationContext ctx;
    protected final List<Long> adjustIds;
    private final AdjustOperTypeEnum type;

    protected AbstractAdjustOperation(AdjustOperationContext ctx, List<Long> adjustIds, AdjustOperTypeEnum type) {
        this.ctx = ctx;
        this.adjustIds = adjustIds;
        this.type = type;
    }

    protected AbstractAdjustOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds, AdjustOperTypeEnum type) {
        this(new AdjustOperationContext(modelId, scenarioId, yearId, periodId), adjustIds, type);
    }

    /**
     * Runs the operation over the selected entries with a new operation record (the stand-in host
     * has no job service, so at once).
     */
    public AdjRecordLog asynexcute() {
        Map<String, Object> f7Map = new HashMap<>(8);
        f7Map.put("model", ctx.getModelId());
        f7Map.put("scenario", ctx.getScenarioId());
        f7Map.put("year", ctx.getFyId());
        f7Map.put("period", ctx.getPeriodId());
        f7Map.put("cslscheme", ctx.getCslId());
        return AdjustOperationThreadHelper.excuteInThread(type, f7Map, new OperationRunable() {
            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                for (DynamicObject adjust : loadAdjusts(adjustIds)) {
                    handle(adjust, log);
                }
            }

            @Override
            public int getCount() {
                return adjustIds.size();
            }
        });
    }

    /** The log an operation run at once (excute) notes its entries in; unrecorded until a record is loaded into it. */
    private final AdjRecordLog adjLog = AdjRecordLog.unrecorded();

    private OperationResult operationResult;

    /** Whether each entry's edit lock is taken for the run (an entry another user edits fails). */
    private boolean openMutex = true;

    public AdjRecordLog getAdjLog() {
        return adjLog;
    }

    public void setOpenMutex(boolean openMutex) {
        this.openMutex = openMutex;
    }

    /**
     * Runs the operation at once over the selected entries into its log (getAdjLog); the outcome is
     * then getOperationResult. With the mutex open, an entry another user holds the edit lock of fails.
     */
    public void excute() {
        for (DynamicObject adjust : loadAdjusts(adjustIds)) {
            String id = String.valueOf(adjust.getPkValue());
            if (openMutex && !MutexServiceHelper.request(id, ADJUST, MUTEX_OPERATION)) {
                Map<String, String> lock = MutexServiceHelper.getLockInfo(id, ADJUST, MUTEX_OPERATION);
                adjLog.fail(adjust.getString("number"), String.format(ResManager.loadKDString(
                        "分录正在被%s编辑，请稍后再试。", "AdjustmentServiceHelper_4", "fi-bcm-business"), lock == null ? "" : lock.get("username")));
                continue;
            }
            try {
                handle(adjust, adjLog);
            } finally {
                if (openMutex) {
                    MutexServiceHelper.release(id, ADJUST, MUTEX_OPERATION);
                }
            }
        }
        operationResult = adjLog.toOperationResult();
    }

    /** The outcome of the last excute, null before. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The operation an entry's edit lock is taken for. */
    private static final String MUTEX_OPERATION = "modify";

    /** Handles one entry, noting it done or failed in the log. */
    protected abstract void handle(DynamicObject adjust, AdjRecordLog log);

    public static DynamicObject[] loadAdjusts(Collection<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ADJUST));
    }

    public static DynamicObject[] loadAdjustDatas(long adjustId) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ADJUST_DATA, new QFilter("adjust", "=", adjustId).toArray(), "dseq", -1);
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(ADJUST_DATA));
    }

    /** The debit and credit totals of the entry's default-currency rows. */
    public static BigDecimal[] sumDebitCredit(long adjustId) {
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (DynamicObject data : loadAdjustDatas(adjustId)) {
            if (data.containsProperty("isdefaultcurrency") && "0".equals(data.getString("isdefaultcurrency"))) {
                continue;
            }
            debit = debit.add(nvl(data.getBigDecimal("debit")));
            credit = credit.add(nvl(data.getBigDecimal("credit")));
        }
        return new BigDecimal[]{debit, credit};
    }

    /** The id a reference field holds (as a loaded object or as an id). */
    public static long refId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : LongUtil.toLong(value);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A copy of the entry with its rows in the context's scenario, year and period, under a new
     * number (or the given one), on the given org when not 0; saved, and returned.
     */
    public static DynamicObject copyAdjust(AdjustOperationContext ctx, DynamicObject source, long orgId, String number,
                                           boolean swapDebitCredit) {
        DynamicObject copy = (DynamicObject) OrmUtils.clone(source, false, true);
        copy.set("scenario", ctx.getScenarioId());
        copy.set("year", ctx.getFyId());
        copy.set("period", ctx.getPeriodId());
        if (orgId != 0L) {
            copy.set("entity", orgId);
        }
        copy.set("number", number != null ? number
                : AdjustOperationHelper.batchGetNumbers(ADJUST, Collections.singletonList(copy)).get(0));
        SaveServiceHelper.save(new DynamicObject[]{copy});
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject data : loadAdjustDatas(source.getLong("id"))) {
            DynamicObject row = (DynamicObject) OrmUtils.clone(data, false, true);
            row.set("adjust", copy.getPkValue());
            row.set("scenario", ctx.getScenarioId());
            row.set("year", ctx.getFyId());
            row.set("period", ctx.getPeriodId());
            if (orgId != 0L && row.containsProperty("entity")) {
                row.set("entity", orgId);
            }
            if (swapDebitCredit) {
                Object debit = row.get("debit");
                row.set("debit", row.get("credit"));
                row.set("credit", debit);
            }
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return copy;
    }

    /** Deletes the entries with their rows. */
    public static void deleteAdjusts(Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ADJUST_DATA, new QFilter("adjust", "in", ids).toArray());
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ADJUST), ids.toArray());
    }
}
