package kd.fi.bcm.spread.common.util;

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

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
