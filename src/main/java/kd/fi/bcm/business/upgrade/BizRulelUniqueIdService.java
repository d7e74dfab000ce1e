package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gives the business rules (bcm_bizruleentity) of a model their unique ids: when a rule of the
 * model has none (0), the rules are numbered 1, 2, ... in the model, in id order.
 */
public class BizRulelUniqueIdService {

    private static final String BIZ_RULE = "bcm_bizruleentity";

    public void updateByModelId(long modelId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load(BIZ_RULE, "id,uniqueid", new QFilter[]{new QFilter("model", "=", modelId)}, "id");
        boolean missing = false;
        for (DynamicObject rule : rules) {
            missing |= rule.getLong("uniqueid") == 0L;
        }
        if (!missing) {
            return;
        }
        int unique = 0;
        for (DynamicObject rule : rules) {
            rule.set("uniqueid", ++unique);
        }
        SaveServiceHelper.update(rules);
    }
}
