package kd.fi.bcm.business.convert.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversions of ids kept as objects or strings.
 */
public class ConvertUtil {

    private ConvertUtil() {
    }

    /**
     * The id as a long; null or blank is 0.
     */
    public static long convertObjToLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : convertStrToLong(value.toString());
    }

    public static List<Long> convertObjsToLongs(List<?> values) {
        List<Long> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(convertObjToLong(value));
        }
        return result;
    }

    public static Set<Long> convertArrayToLong(Object[] values) {
        Set<Long> result = new LinkedHashSet<>(values.length);
        for (Object value : values) {
            result.add(convertObjToLong(value));
        }
        return result;
    }

    public static List<Long> convertListToLong(Collection<String> values) {
        List<Long> result = new ArrayList<>(values.size());
        for (String value : values) {
            result.add(convertStrToLong(value));
        }
        return result;
    }

    public static Set<Long> convertObjsToLongArray(List<?> values) {
        return new LinkedHashSet<>(convertObjsToLongs(values));
    }

    public static long convertStrToLong(String value) {
        return value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim());
    }
}
