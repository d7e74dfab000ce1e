package kd.fi.bcm.business.upgrade;

/**
 * Gives the check report layouts of a model the balance column (entrybalancemoney), hidden as in a
 * new layout, after the debit/credit amount columns.
 */
public class CheckLayoutBalanceUpgradeService {

    private CheckLayoutBalanceUpgradeService() {
    }

    public static void updateCheckLayoutBalance(long modelId) {
        CheckLayoutColumns.addColumn(modelId, "entrybalancemoney", false, "entrycvtmoney", "entrydccvtmoney");
    }
}
