package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;

/**
 * Repairs the equity change types after their setting changed: every model gets the preset change types it lacks.
 */
public class InvChangeTypeUpgradeService {

    public void upgrade() {
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", null)) {
            InvChangeTypeServiceHelper.setDefaultChangeType(model.getLong("id"));
        }
    }
}
