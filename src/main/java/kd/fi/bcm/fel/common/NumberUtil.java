package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

/**
 * Number helpers of the formula engine.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Whether the text is a plain number (an optional sign, digits, a decimal point, an exponent), so
     * that it is taken as a value rather than as a formula.
     */
    public static boolean isNumeric(String text) {
        if (StringUtils.isBlank(text)) {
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
