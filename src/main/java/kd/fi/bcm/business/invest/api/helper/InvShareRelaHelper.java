package kd.fi.bcm.business.invest.api.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saving share relations (bcm_invsharerela).
 */
public class InvShareRelaHelper {

    private InvShareRelaHelper() {
    }

    /** Saves the relations (new ones added, stored ones updated) of the model; a row without a model gets it. */
    public static DynamicObject[] doSave(long modelId, Collection<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            if (relation.get("model") == null) {
                relation.set("model", modelId);
            }
        }
        return SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
