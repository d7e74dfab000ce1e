package kd.fi.bcm.fel.common;

/**
 * Helpers of arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** Whether the array is null or has no element. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
