package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads made by the model upgrades.
 */
public class UpgradeServiceHelper {

    private UpgradeServiceHelper() {
    }

    /**
     * The organisations right under the root of the model's Entity tree (level 2).
     */
    public static DynamicObject[] getOrgLevel2List(long modelId) {
        return BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,name,parent,level,cslscheme",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("level", "=", 2)});
    }
}
