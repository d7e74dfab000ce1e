package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The application's in-process caches: a common cache for computed results and a cache of
 * dimension member trees. Entries stay until invalidated by key or key prefix.
 */
public class GlobalCacheServiceHelper {

    private static final BcmCache COMMON_CACHE = new BcmCache();

    private static final BcmCache DIM_MEMBER_CACHE = new BcmCache();

    private GlobalCacheServiceHelper() {
    }

    public static BcmCache getCommonCache() {
        return COMMON_CACHE;
    }

    public static BcmCache getDimMemberCache() {
        return DIM_MEMBER_CACHE;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrLoadFromCommonCache(String key, Supplier<T> loader) {
        return COMMON_CACHE.getOrLoad(key, loader);
    }

    public static void invalidateCacheByKey(String key) {
        COMMON_CACHE.invalidateByKey(key);
        DIM_MEMBER_CACHE.invalidateByKey(key);
    }

    /**
     * Drops the cached template model of the template (kept under "bcm_templatemodel_" and its id).
     */
    public static void invalidateTemplateModel(String templateId) {
        COMMON_CACHE.invalidateByKey("bcm_templatemodel_" + templateId);
    }

    /**
     * The key prefix of what is cached about one dimension of one model.
     */
    public static String packAboutDimCacheKey(String modelNumber, String dimNumber) {
        return modelNumber + "|" + dimNumber + "|";
    }

    /**
     * A map cache whose values are loaded on first request.
     */
    public static class BcmCache {

        private final Map<String, Object> map = new ConcurrentHashMap<>();

        public Object getIfPresent(String key) {
            return map.get(key);
        }

        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, Supplier<T> loader) {
            Object value = map.get(key);
            if (value == null) {
                value = loader.get();
                if (value != null) {
                    map.put(key, value);
                }
            }
            return (T) value;
        }

        public void replaceCache(String key, Object value) {
            map.put(key, value);
        }

        public void invalidateByKey(String key) {
            map.remove(key);
        }

        public void invalidateStartsWithKey(String prefix) {
            map.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }
}
