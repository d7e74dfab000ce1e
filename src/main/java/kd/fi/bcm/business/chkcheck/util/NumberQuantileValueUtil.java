package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Numbers as text by a decimal pattern.
 */
public final class NumberQuantileValueUtil {

    private NumberQuantileValueUtil() {
    }

    /** The number written by the pattern (e.g. "###0.00##" keeps two to four decimals); null for none. */
    public static String parseNumber(String pattern, BigDecimal value) {
        return value == null ? null : new DecimalFormat(pattern).format(value);
    }
}
