// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class GlobalCacheServiceHelper {
    private static final Map<String, Object> COMMON = new ConcurrentHashMap<>();

    /** The cached value of the key, loaded and kept on first use. */
    public static Object getOrLoadFromCommonCache(String key, Supplier<Object> loader) {
        Object v = COMMON.get(key);
        if (v == null) {
            v = loader.get();
            if (v != null) {
                COMMON.put(key, v);
            }
        }
        return v;
    }
}
