// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

public class GlobalIdUtil {
    /** New ids, unique within the data store. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = standin.DataStore.get().newId();
        }
        return ids;
    }
}
