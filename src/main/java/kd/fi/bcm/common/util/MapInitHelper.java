package kd.fi.bcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds small maps inline.
 */
public class MapInitHelper {

    private MapInitHelper() {
    }

    /**
     * A map of the keys and values given in turn: ofMap(k1, v1, k2, v2, ...).
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>(keysAndValues.length);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A map of three keys and their values, typed by them (as a stream's map step needs it).
     */
    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }

    /**
     * The edit of one spreadsheet cell: row "r", column "c" and value "v".
     */
    public static LinkedHashMap<String, Object> ofCvMap(int row, int col, Object value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(4);
        map.put("r", row);
        map.put("c", col);
        map.put("v", value);
        return map;
    }
}
