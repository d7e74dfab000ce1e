package kd.fi.bcm.business.integration.util;

import java.util.regex.Pattern;

/**
 * Turns the general ledger descriptions of traced values into fetch formulas.
 */
public class TransFormulaUtil {

    /** One part of a ledger combination: an account, an assist type or an assist value number. */
    private static final Pattern PART = Pattern.compile("[A-Za-z0-9_.\\-]+");

    private TransFormulaUtil() {
    }

    /**
     * A ledger combination "account|assist type|assist value|..." (as a data trace describes collected ledger
     * data) as the ACCT formula that fetches it: the combination as the account parameter, org and book type left
     * blank and year and period 0 (those of the report), as a report fills them in before linking. Text that is no
     * such combination gives "".
     */
    public static String transGLGroup2Acct(String glGroup) {
        if (glGroup == null || glGroup.trim().isEmpty()) {
            return "";
        }
        String[] parts = glGroup.trim().split("\\|", -1);
        if (parts.length % 2 == 0) {
            return "";
        }
        for (String part : parts) {
            if (!PART.matcher(part.trim()).matches()) {
                return "";
            }
        }
        return "ACCT(\"\",\"\",\"" + glGroup.trim() + "\",\"\",0,0)";
    }
}
