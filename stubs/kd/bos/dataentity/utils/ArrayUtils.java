// Stand-in for the host platform's array utilities (kd.bos), written from its callers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static int[] toPrimitive(Integer[] a) {
        if (a == null) {
            return null;
        }
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i];
        }
        return r;
    }
}
