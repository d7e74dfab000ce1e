package kd.fi.bcm.business.invest;

import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;

/**
 * Brings the investment settings of a model up to date.
 */
public class InvUpgradeHelper {

    private InvUpgradeHelper() {
    }

    /** After a model is imported: the preset change types and the relation parameters it lacks. */
    public static void upgradeAfterImportModel(long modelId) {
        InvChangeTypeServiceHelper.setDefaultChangeType(modelId);
        InvRelationSetHelper.saveRelationParam(modelId);
    }
}
