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

    /**
     * Whether the amount fits the stored precision: at most 17 whole digits and 4 decimals.
     */
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        if (amount == null) {
            return true;
        }
        BigDecimal abs = amount.abs().stripTrailingZeros();
        int whole = abs.precision() - abs.scale();
        return whole <= 17 && abs.scale() <= 4;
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
