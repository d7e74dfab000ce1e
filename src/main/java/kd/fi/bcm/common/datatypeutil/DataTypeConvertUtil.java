package kd.fi.bcm.common.datatypeutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conversions of id values of mixed types.
 */
public class DataTypeConvertUtil {

    private DataTypeConvertUtil() {
    }

    /**
     * The ids (numbers or their texts) as longs; blank values are left out.
     */
    public static List<Long> convert(Collection<?> ids) {
        List<Long> result = new ArrayList<>(ids.size());
        for (Object id : ids) {
            if (id instanceof Number) {
                result.add(((Number) id).longValue());
            } else if (id != null && !id.toString().trim().isEmpty()) {
                result.add(Long.valueOf(id.toString().trim()));
            }
        }
        return result;
    }
}
