package kd.fi.bcm.business.util;

import kd.fi.bcm.common.enums.CurrencyEnum;

/**
 * Currency members that stand for a currency of the organisation rather than a currency.
 */
public class CurrencyTool {

    private CurrencyTool() {
    }

    /**
     * Whether the member is EC (entity currency), DC (default currency) or PC (parent currency),
     * which a report resolves through its organisation.
     */
    public static boolean isTransCurrency(String currencyNumber) {
        return CurrencyEnum.EC.getNumber().equals(currencyNumber) || CurrencyEnum.DC.getNumber().equals(currencyNumber)
                || CurrencyEnum.PC.getNumber().equals(currencyNumber);
    }
}
