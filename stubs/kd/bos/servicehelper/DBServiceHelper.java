// Stand-in for the host platform's id service (kd.bos): ids from the data store's sequence.
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return standin.DataStore.get().newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = standin.DataStore.get().newId();
        }
        return ids;
    }
}
