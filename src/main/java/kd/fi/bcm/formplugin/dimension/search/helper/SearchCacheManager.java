/*
 * Keeps two caches for member search. A process-wide Guava cache of DimensionMemberSearch objects
 * is created on first use and holds at most 1000 entries, each expiring ten minutes after its last
 * access. A per-page map from a search key to the last visited match index is stored serialized
 * under one page cache entry. cacheCurrentIndex rewrites the whole map on each update, and
 * getCurrentIndex reads it back.
 */
package kd.fi.bcm.formplugin.dimension.search.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;

/**
 * Description: 维度成员搜索缓存管理器
 */
public class SearchCacheManager {

    private static final String SEARCH_MEMBER_CACHE_MAP = "SEARCH_MEMBER_CACHE_MAP";

    public static final String SEARCH_MEMBER_KEY = "SEARCH_MEMBER_KEY";
    // 在guava cache中缓存搜索对象，由clearDimensionMemberSearch重置
    private static volatile Cache<String, DimensionMemberSearch> aSearchLoadingCache;

    /**
     * @return 获取搜索对象的缓存
     */
    public Cache<String, DimensionMemberSearch> getDimensionMemberSearch() {
        // Double-checked locking: the volatile field lets other threads see a fully built cache
        // once it is assigned.
        if (aSearchLoadingCache == null) {
            synchronized (SearchCacheManager.class) {
                if (aSearchLoadingCache == null) {
                    Cache<String, DimensionMemberSearch> searchLoadingCache = CacheBuilder.newBuilder().maximumSize(1000)
                            .expireAfterAccess(10 * 60, TimeUnit.SECONDS).build();
                    aSearchLoadingCache = searchLoadingCache;
                }
            }
        }

        return aSearchLoadingCache;
    }

    /**
     * 搜索完毕后应及时清除所有缓存
     */
    public static void clearDimensionMemberSearch(IPageCache pageCache) {
        // The field is static, so this drops the search cache for every page, and the next
        // getDimensionMemberSearch call builds an empty one.
        aSearchLoadingCache = null;
        if (pageCache != null) {
            pageCache.remove(SEARCH_MEMBER_CACHE_MAP);
        }
    }

    /**
     * 根据key取出上次循环查找时的index
     * @return 缓存中的上次的目标，没有则为-1
     */
    public static int getCurrentIndex(final String key, IPageCache pageCache) {
        // Unlike the clearing methods, this one needs a non-null pageCache.
        String cacheMapStr = pageCache.get(SEARCH_MEMBER_CACHE_MAP);
        if (cacheMapStr == null) {
            return -1;
        } else {
            Map<String, Integer> cacheMap = (Map<String, Integer>) ObjectSerialUtil.deSerializedBytes(cacheMapStr);
            return cacheMap.getOrDefault(key, -1);
        }
    }

    public static void clearCurrentIndexCache(IPageCache pageCache) {
        if (pageCache != null) {
            pageCache.remove(SEARCH_MEMBER_CACHE_MAP);
        }
    }

    /**
     * 将当下的index与key关联起来，并保存到缓存中
     * @param key            关联的Key
     * @param currentIndex   查询完毕的index
     * @param pageCache      PageCache
     */
    public static void cacheCurrentIndex(final String key, final int currentIndex, IPageCache pageCache) {
        String cacheMapStr = pageCache.get(SEARCH_MEMBER_CACHE_MAP);
        Map<String, Integer> cacheMap;
        if (cacheMapStr == null) {
            cacheMap = new HashMap<>(8);
        } else {
            cacheMap = (Map<String, Integer>) ObjectSerialUtil.deSerializedBytes(cacheMapStr);
        }
        // Read, update, write: saving index 2 for key k keeps the other keys and replaces only k's
        // entry.
        cacheMap.put(key, currentIndex);
        pageCache.put(SEARCH_MEMBER_CACHE_MAP, ObjectSerialUtil.toByteSerialized(cacheMap));
    }
}
