package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Conversions of values of investment sheets.
 */
public class InvestUtils {

    private InvestUtils() {
    }

    /**
     * The value as a number; null, blank and non-numbers give null.
     */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return NumberUtils.isNumber(text) ? new BigDecimal(text) : null;
    }

    public static Double convertToDouble(Object value) {
        BigDecimal number = convertToBigDecimal(value);
        return number == null ? null : number.doubleValue();
    }

    public static boolean isNullDouble(Double value) {
        return value == null;
    }

    /**
     * The value as a whole number, or the default when it is none.
     */
    public static Integer convertToInteger(Object value, int defaultValue) {
        BigDecimal number = convertToBigDecimal(value);
        return number == null ? defaultValue : number.intValue();
    }
}
