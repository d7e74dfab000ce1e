/*
 * Hands out new long ids from DB.genGlobalLongId, singly or as arrays, and as their decimal texts;
 * a batch of n ids makes n separate generator calls.
 */
package kd.fi.bcm.common.util;

import kd.bos.db.DB;

/**
 * New ids for rows and keys, from the host's id generator.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        // A count of 0 gives an empty array; a negative count throws NegativeArraySizeException
        // here.
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
