package kd.fi.bcm.common.util;

/**
 * String helpers for values typed into reports.
 */
public class BCMStringUtil {

    private BCMStringUtil() {
    }

    /**
     * The text without leading and trailing white space, the full-width space included.
     */
    public static String trim(String str) {
        return str == null ? null : str.strip();
    }

    /** The text without the full-width (ideographic) spaces; "" for null. */
    public static String remove(String str) {
        return str == null ? "" : str.replace("\u3000", "");
    }
}
