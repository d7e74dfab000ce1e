package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Locks kept in the shared (distributed) cache: each lock is a JSON BcmMutexLockDataInfo under
 * its lock key, and the lock keys of an entity are listed in the set "keys|entityKey".
 */
public class AdjustRedisOperLocker implements IOperLocker {

    private static final String REGION = "bcm_adjustmutex";

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    @Override
    public Map<String, BcmMutexLockDataInfo> getAllLockInfos(String entityKey) {
        Map<String, BcmMutexLockDataInfo> locks = new LinkedHashMap<>(16);
        DistributeSessionlessCache cache = getCache();
        for (String lockKey : cache.getSetValues("keys|" + entityKey)) {
            String lock = cache.get(lockKey);
            if (lock != null) {
                locks.put(lockKey, JSON.parseObject(lock, BcmMutexLockDataInfo.class));
            }
        }
        return locks;
    }

    @Override
    public void batchRelease(List<Map<String, Object>> locks) {
        DistributeSessionlessCache cache = getCache();
        for (Map<String, Object> lock : locks) {
            cache.remove(IOperLocker.lockKey(lock.get("entityKey"), lock.get("groupId"), lock.get("dataObjId"), lock.get("operationKey")));
        }
    }
}
