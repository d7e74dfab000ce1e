package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

/**
 * Turns values posted by the spreadsheet control into the values the sheet model keeps.
 */
public class SpreadDataModelUtil {

    private SpreadDataModelUtil() {
    }

    /**
     * Numbers become exact decimals (0.1 stays 0.1 rather than its binary double), characters
     * become text; other values are kept.
     */
    public static Object dealValue(Object value) {
        if (value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        return value;
    }
}
