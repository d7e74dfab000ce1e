package kd.fi.bcm.business.upgrade;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Gives the check report layouts of a model with original currency on (parameter CM031) the
 * original currency columns a new layout has: the original amount (entryocmoney) and the
 * difference type (difftype) shown, the original currency difference (ocdiffmoney) hidden.
 */
public class CheckTmplDiffTypeUpgradeService {

    private CheckTmplDiffTypeUpgradeService() {
    }

    public static void updateCheckTmplDiffTypeAndLayout(long modelId) {
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM031")) {
            return;
        }
        CheckLayoutColumns.addColumn(modelId, "entryocmoney", true, "entryaccount", "entryaudittrail",
                "entrychangetype", "entrydatasort", "entrymultigaap", "entrydim1", "entrydim2", "entrydim3",
                "entrydim4", "entrydim5", "entrydim6");
        CheckLayoutColumns.addColumn(modelId, "difftype", true, "diffmode", "diffmethod");
        CheckLayoutColumns.addColumn(modelId, "ocdiffmoney", false, "difftype");
    }
}
