package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;

/**
 * Checks and messages around adjustment entries (bcm_rptadjust headers, bcm_rptadjustdata rows).
 */
public class AdjustmentServiceHelper {

    private static final String ADJUST = "bcm_rptadjust";

    private AdjustmentServiceHelper() {
    }

    /**
     * Whether another adjustment of the model already has the number.
     */
    public static boolean adjustNumberIsExist(AdjustModel adjustModel, String number) {
        return QueryServiceHelper.exists(ADJUST, new QFilter[]{new QFilter("model", "=", adjustModel.getModelId()),
                new QFilter("number", "=", number), new QFilter("id", "!=", adjustModel.getId())});
    }

    /**
     * Whether an adjustment of the model, year, scenario and period already has the number.
     */
    public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        return QueryServiceHelper.exists(ADJUST, new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                new QFilter("year", "=", LongUtil.toLong(yearId)), new QFilter("scenario", "=", LongUtil.toLong(scenarioId)),
                new QFilter("period", "=", LongUtil.toLong(periodId)), new QFilter("number", "=", number)});
    }

    /**
     * The message of an error for the user: its own message, or its kind when it has none.
     */
    public static String toString_Adj(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Whether the orgs of the adjustment's data rows (entity) are in the merge structure at the
     * context's scenario, year and period; the message names the adjustment and the orgs that
     * are not.
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, DynamicObject adjust, List<DynamicObject> adjustDatas) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject data : adjustDatas) {
            Object entity = data.get("entity");
            long orgId = entity instanceof DynamicObject ? ((DynamicObject) entity).getLong("id") : data.getLong("entity");
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        if (orgIds.isEmpty()) {
            return Pair.onePair(Boolean.TRUE, "");
        }
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent",
                new QFilter[]{new QFilter("id", "in", orgIds)}));
        List<DynamicObject> inEffect = new ArrayList<>(orgs);
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()), inEffect);
        Set<Long> inEffectIds = new LinkedHashSet<>(inEffect.size());
        inEffect.forEach(org -> inEffectIds.add(org.getLong("id")));
        List<String> outOfVersion = new ArrayList<>(4);
        for (DynamicObject org : orgs) {
            if (!inEffectIds.contains(org.getLong("id"))) {
                outOfVersion.add(org.getString("number"));
            }
        }
        if (outOfVersion.isEmpty()) {
            return Pair.onePair(Boolean.TRUE, "");
        }
        return Pair.onePair(Boolean.FALSE, String.format(ResManager.loadKDString("分录%1$s的组织%2$s不在当前期间的合并结构中。",
                "AdjustmentServiceHelper_0", "fi-bcm-business"), adjust.getString("number"), String.join(",", outOfVersion)));
    }

    /** The operation an entry's edit lock is taken for. */
    private static final String MODIFY = "modify";

    /**
     * Takes the edit lock of the entry for the current user: (the holder's user id, null) when the
     * user holds it, (the holder's id, a message naming the holder) when another user does.
     */
    public static Pair<String, String> requestMutex(long adjustId) {
        String id = String.valueOf(adjustId);
        if (MutexServiceHelper.request(id, ADJUST, MODIFY)) {
            return Pair.onePair(RequestContext.get().getUserId(), null);
        }
        Map<String, String> lock = MutexServiceHelper.getLockInfo(id, ADJUST, MODIFY);
        return Pair.onePair(lock.get("userid"), String.format(ResManager.loadKDString("分录正在被%s编辑，请稍后再试。", "AdjustmentServiceHelper_4",
                "fi-bcm-business"), lock.get("username")));
    }

    /** Whether the editor's column (by its sign) holds an amount or a rate, in any currency. */
    public static boolean isBigicmalCol(String sign) {
        if (sign == null) {
            return false;
        }
        String base = sign.contains("_") ? sign.substring(0, sign.indexOf('_')) : sign;
        return "debit".equals(base) || "credit".equals(base) || "summoney".equals(base) || "rate".equals(base)
                || "cvtbeforedebit".equals(base) || "cvtbeforecredit".equals(base) || "cvtbeforesummoney".equals(base);
    }

    /**
     * The current user's permission on the member of the dimension (PermEnum value): no permission,
     * read only, or read and write.
     */
    public static int getDimensionNoPermAndRead(long modelId, Long memberId, String dimNumber) {
        Dimension dim = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(dimNumber);
        PermissionService perm = PermissionServiceImpl.getInstance(modelId);
        long member = memberId == null ? 0L : memberId;
        if (dim == null || perm.hasWritePerm(dim.getId(), member)) {
            return PermEnum.READWRITE.getValue();
        }
        return perm.hasReadPerm(dim.getId(), member) ? PermEnum.READONLY.getValue()
                : PermEnum.NOPERM.getValue();
    }

    /**
     * Keeps, for each saved entry, its continuation state as saved (bcm_adjustcontinuehistory: the
     * entry, the entry it was carried from, its journal type, period and who saved it when).
     */
    public static void saveContinueHistory(List<DynamicObject> adjusts) {
        List<DynamicObject> rows = new ArrayList<>(adjusts.size());
        for (DynamicObject adjust : adjusts) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehistory");
            row.set("adjust", adjust.getLong("id"));
            Object source = adjust.get("continuesrcadjust");
            row.set("continuesrcadjust", source instanceof DynamicObject ? ((DynamicObject) source).getLong("id") : LongUtil.toLong(source));
            row.set("journaltype", adjust.get("journaltype"));
            for (String field : new String[]{"model", "scenario", "year", "period"}) {
                Object value = adjust.get(field);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : LongUtil.toLong(value));
            }
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", TimeServiceHelper.now());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Notes on reconciliation records of the period the elimination entry made from them (record id to
     * entry number; a blank number frees the record to be processed again).
     */
    public static void updateCheckEntryState(long modelId, long scenarioId, long yearId, long periodId, Map<Long, String> recordNumbers,
            boolean linked) {
        if (recordNumbers.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,adjustnumber", new QFilter[]{
                new QFilter("id", "in", recordNumbers.keySet()), new QFilter("scene", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId)});
        for (DynamicObject record : records) {
            String number = recordNumbers.get(record.getLong("id"));
            record.set("adjustnumber", linked && number != null ? number.trim() : "");
        }
        SaveServiceHelper.save(records);
    }

    /**
     * How the model's default entry layout (of ordinary adjustments) takes the dimension: (whether its
     * header field is hidden, "1" common on the header / "0" on the spread / "" not in the layout). A
     * dimension on the spread has its header field hidden.
     */
    public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNumber, Object permClass) {
        Long layout = AdjustUserConfigHelper.queryLayoutDefaultSetMap(modelId)
                .get(AdjustFunctionTypeEnum.FUNC_COMMON.getType());
        if (layout == null) {
            return Pair.onePair(Boolean.FALSE, "");
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_adjustpagelayoutset", "dimset.dimension.number,dimset.iscommonview",
                new QFilter[]{new QFilter("id", "=", layout)})) {
            if (dimNumber.equals(row.getString("dimset.dimension.number"))) {
                String common = row.getString("dimset.iscommonview");
                return Pair.onePair("0".equals(common), common);
            }
        }
        return Pair.onePair(Boolean.FALSE, "");
    }
}
