package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Brings the parameters (bcm_configsetting) of every model up to date: each model gets the
 * parameters of ConfigEnum it (or the application, model 0) does not hold yet, as choosing a model
 * on the parameter list does for that one model (ConfigServiceHelper.upgradeConfig).
 */
public class ConfigUpgradeService {

    public void upgradeBefore() {
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", null)) {
            ConfigServiceHelper.upgradeConfig(model.getLong("id"));
        }
    }
}
