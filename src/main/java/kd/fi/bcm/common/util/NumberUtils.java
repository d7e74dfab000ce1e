package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Number texts.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Whether the text is a decimal number (sign, digits, point, exponent).
     */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
