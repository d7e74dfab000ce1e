// Stand-in for the host platform's number format provider (kd.bos), written from its callers.
package kd.bos.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberFormatProvider {
    /** The number as text with the given decimal places. */
    public String format(BigDecimal value, int scale) {
        return value == null ? "" : value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
