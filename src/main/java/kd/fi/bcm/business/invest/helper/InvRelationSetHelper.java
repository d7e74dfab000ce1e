package kd.fi.bcm.business.invest.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The investment relation parameters of the models (bcm_invrelationset: model, supportruleexc).
 */
public class InvRelationSetHelper {

    private static final String RELATION_SET = "bcm_invrelationset";

    private InvRelationSetHelper() {
    }

    /** The model's relation parameters (model, supportruleexc, isprintlog); null when it has none. */
    public static DynamicObject queryRelationSet(long modelId) {
        return QueryServiceHelper.queryOne(RELATION_SET, "id,model,supportruleexc,isprintlog",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * Refuses (KDBizException) a shareholder (number) that is an org of the model the user has no
     * permission on; a shareholder that is no org of the model passes.
     */
    public static void checkShareholderHasEntityPerm(long modelId, String shareholderNumber) {
        PermissionService perm =
                PermissionServiceImpl.getInstance(modelId);
        if (perm.isAdmin()) {
            return;
        }
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        if (!perm.matchNoPermMembersByNum(dimensionId, "bcm_entitymembertree",
                Collections.singleton(shareholderNumber)).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "您没有投资单位%s的组织权限。", "InvRelationSetHelper_0", "fi-bcm-business"), shareholderNumber));
        }
    }

    /** Gives a model without relation parameters its default ones (rule-only equity recalculation off). */
    public static void saveRelationParam(long modelId) {
        if (QueryServiceHelper.exists(RELATION_SET, new QFilter[]{new QFilter("model", "=", modelId)})) {
            return;
        }
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject(RELATION_SET);
        set.set("model", modelId);
        set.set("supportruleexc", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{set});
    }
}
