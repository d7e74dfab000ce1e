package kd.fi.bcm.business.invest.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The investment relation parameters of the models (bcm_invrelationset: model, supportruleexc).
 */
public class InvRelationSetHelper {

    private static final String RELATION_SET = "bcm_invrelationset";

    private InvRelationSetHelper() {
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
