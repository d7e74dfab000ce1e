package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;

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
}
