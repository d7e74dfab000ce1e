package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;

/**
 * Conversions of cube values.
 */
public class TypeConversionUtils {

    private TypeConversionUtils() {
    }

    /** The value as a decimal: numbers and numeric text as they are; null for null, blank or other text. */
    public static BigDecimal objToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
