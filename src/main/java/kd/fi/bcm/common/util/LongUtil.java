package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conversions of ids held as strings, numbers or objects to Long.
 */
public class LongUtil {

    private LongUtil() {
    }

    /**
     * null and blank give 0; a number gives its long value; anything else is parsed.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /**
     * Like toLong, but null and blank give null.
     */
    public static Long toLong2(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return toLong(value);
    }

    /**
     * Like toLong, but a value that is not a number gives 0.
     */
    public static Long toLongNoThrow(Object value) {
        try {
            return toLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static List<Long> toLongList(Collection<?> values) {
        List<Long> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(toLong(value));
        }
        return result;
    }

    /**
     * An id is valid when it is set and positive.
     */
    public static boolean isvalidLong(Object value) {
        return value != null && toLongNoThrow(value) > 0L;
    }
}
