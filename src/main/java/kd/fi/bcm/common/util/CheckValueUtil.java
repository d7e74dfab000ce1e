package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Comparison of cell values as a user sees them.
 */
public class CheckValueUtil {

    private CheckValueUtil() {
    }

    /**
     * True when the two values are the same: null and empty text are alike, and numbers are
     * compared by value whatever their type or scale.
     */
    public static boolean compareObject(Object a, Object b) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return Objects.equals(a.toString(), b.toString());
    }

    private static boolean isEmpty(Object v) {
        return v == null || v.toString().isEmpty();
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }
}
