package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.upgrade.DimSchemeUpgradeService;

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

    /**
     * Upgrades the model's organisation view (DimSchemeUpgradeService: the default view for a model with
     * organisations and no view) and drops the model's "view checked" flag so that the screens check it again.
     * The view and the callback id are not used: the default view needs no choice of the user.
     */
    public static void upgradeOrgScheme(Long modelId, IFormView view, String callBackId) {
        new DimSchemeUpgradeService().doUpgrade(modelId);
        AppCacheServiceHelper.put("checkGradeOrgScheme" + modelId, "false");
    }

    /** Shows the text an upgrade page handed back. */
    public static void showUpgradeInfo(String info, IFormView view) {
        view.showMessage(info);
    }
}
