package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Small collection helpers.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The ids found in both sets, as a new set.
     */
    public static Set<Long> intersectionLong(Set<Long> a, Set<Long> b) {
        Set<Long> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }
}
