package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

/**
 * Amounts of adjustment lines.
 */
public class AdjustOperationUtils {

    private AdjustOperationUtils() {
    }

    /** The signed amount of a line: debit less credit, an empty side counting as 0. */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        return (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit);
    }
}
