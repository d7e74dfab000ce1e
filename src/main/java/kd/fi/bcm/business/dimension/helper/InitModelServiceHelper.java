/*
 * Copies the preset administrators into a model's permission record. The preset bcm_modelperm row
 * (model 0) is loaded first. Then the model's own row is loaded, or created when it has none. Each
 * preset user not already listed is appended as a new entry row, and the row is saved. Existing
 * entries are kept and none are removed.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Setting up a new model.
 */
public class InitModelServiceHelper {

    private static final String MODEL_PERM = "bcm_modelperm";

    private InitModelServiceHelper() {
    }

    /**
     * Presets the model's administrators (bcm_modelperm.modelpermentry.eusers): those of the preset
     * row (model 0) are added to the model's row, which is created when the model has none.
     */
    public static void preSetModelPerm(DynamicObject model) {
        DynamicObject preset = BusinessDataServiceHelper.loadSingle(MODEL_PERM, "id,modelpermentry,modelpermentry.eusers",
                new QFilter[]{new QFilter("model", "=", 0L)});
        // Without preset entries the method returns before anything is loaded or saved, so no
        // empty permission row is created for the model.
        if (preset == null || preset.getDynamicObjectCollection("modelpermentry").isEmpty()) {
            return;
        }
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle(MODEL_PERM, "id,model,username,modelpermentry,modelpermentry.eusers",
                new QFilter[]{new QFilter("model", "=", model.getLong("id"))});
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject(MODEL_PERM);
            modelPerm.set("model", model.getLong("id"));
        }
        Set<Long> users = new HashSet<>(8);
        // Seeding the set with the current users keeps duplicates out. For example, with existing
        // {7} and preset {7, 9}, add returns false for 7, so only 9 is appended.
        modelPerm.getDynamicObjectCollection("modelpermentry").forEach(row -> users.add(userId(row)));
        for (DynamicObject row : preset.getDynamicObjectCollection("modelpermentry")) {
            if (users.add(userId(row))) {
                modelPerm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", userId(row));
            }
        }
        // One save call stores the row, whether it was loaded or newly created.
        SaveServiceHelper.save(new DynamicObject[]{modelPerm});
    }

    /**
     * The eusers value may come back either as the referenced user object or as a plain id; both
     * cases yield the user id.
     */
    private static long userId(DynamicObject row) {
        Object eusers = row.get("eusers");
        return eusers instanceof DynamicObject ? ((DynamicObject) eusers).getLong("id") : row.getLong("eusers");
    }
}
