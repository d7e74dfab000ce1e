package kd.fi.bcm.business.innertrade.report;

import java.util.Arrays;

/**
 * Checks on the orgs of inner trade data.
 */
public class IntrEntityHelper {

    private static final String SEPARATOR = "!";

    private IntrEntityHelper() {
    }

    /**
     * Whether the current org is the direct common parent of the seller and the buyer (long numbers joined by
     * "!"): the nearest org above both of them is the current org.
     */
    public static boolean checkCommonParentEntity(String currentLongNumber, String sellLongNumber,
            String buyLongNumber) {
        String[] sell = sellLongNumber.split(SEPARATOR);
        String[] buy = buyLongNumber.split(SEPARATOR);
        int common = 0;
        while (common < sell.length - 1 && common < buy.length - 1 && sell[common].equals(buy[common])) {
            common++;
        }
        return common > 0 && String.join(SEPARATOR, Arrays.copyOf(sell, common)).equals(currentLongNumber);
    }
}
