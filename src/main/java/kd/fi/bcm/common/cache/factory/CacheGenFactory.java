package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The project's shared caches by kind; the common cache is the one GlobalCacheServiceHelper keeps.
 */
public final class CacheGenFactory {

    private CacheGenFactory() {
    }

    private static final GlobalCacheServiceHelper.BcmCache TEMPORARY_CACHE = new GlobalCacheServiceHelper.BcmCache();

    /**
     * A cache of its own for values a page works out once per request and shares between its
     * tasks; its keys carry what they depend on.
     */
    public static GlobalCacheServiceHelper.BcmCache getTemporaryCache() {
        return TEMPORARY_CACHE;
    }

    public static GlobalCacheServiceHelper.BcmCache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }
}
