package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The project's shared caches by kind; the common cache is the one GlobalCacheServiceHelper keeps.
 */
public final class CacheGenFactory {

    private CacheGenFactory() {
    }

    public static GlobalCacheServiceHelper.BcmCache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }
}
