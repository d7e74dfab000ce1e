package kd.fi.bcm.common.cache.localcache;

import java.util.Set;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Keeps the cached member trees in step with changes: a changed tree's cache entries are dropped
 * so the next read loads it anew.
 */
public class SyncCacheUtil {

    private SyncCacheUtil() {
    }

    /**
     * Whether members of the entity are cached (the member tree entities).
     */
    public static boolean isIncrementCache(String entity) {
        return entity != null && entity.endsWith("membertree");
    }

    /**
     * Drops what is cached about the dimension before the members are changed or deleted.
     */
    public static void saveMemberCache(long modelId, long dimId, Set<Long> memberIds) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNumber = MemberReader.getDimensionNumById(dimId);
        updateAppCacheTime(GlobalCacheServiceHelper.packAboutDimCacheKey(modelNumber, dimNumber));
        updateAppCacheTime(GlobalCacheServiceHelper.packAboutDimCacheKey(modelNumber,
                MemberReader.getEntityNumberByDim(modelNumber, dimNumber)));
    }

    /**
     * Marks what is cached under the key prefix as out of date.
     */
    public static void updateAppCacheTime(String keyPrefix) {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(keyPrefix);
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(keyPrefix);
    }
}
