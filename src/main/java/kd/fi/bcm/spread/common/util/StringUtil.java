package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;

/**
 * String helpers of the spreadsheet model.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Whether the text is a number (optionally signed, with a decimal part); blanks around it are
     * allowed.
     */
    public static boolean checkNumber(String str) {
        if (isEmptyString(str)) {
            return false;
        }
        try {
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
