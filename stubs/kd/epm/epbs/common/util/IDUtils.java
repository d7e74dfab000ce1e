// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class IDUtils {
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static String toString(Long id) {
        return id == null ? null : id.toString();
    }

    public static long toLong(Object v) {
        return LongUtil.toLong(v);
    }

    /** An id from a number, text or a data object's primary key; 0 when there is none (callers compare it with 0). */
    public static Long toLong2(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return LongUtil.toLong(v);
    }
}
