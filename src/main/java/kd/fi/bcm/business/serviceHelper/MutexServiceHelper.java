package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Network mutexes: one user at a time may work on an object (id) of an entity with an
 * operation. A lock is kept in the host's distributed cache until released.
 */
public class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_mutex", new DistributeCacheHAPolicy());
    }

    private static String key(String id, String entity, String operation) {
        return String.join("|", entity, id, operation);
    }

    /**
     * Takes the lock for the current user; true when the user holds it now (also when the user
     * held it already), false when another user does.
     */
    public static synchronized boolean request(String id, String entity, String operation) {
        try (DLock dlock = DLock.create("bcm_mutex_" + key(id, entity, operation))) {
            dlock.lock();
            Map<String, String> info = getLockInfo(id, entity, operation);
            String userId = RequestContext.get().getUserId();
            if (info != null) {
                return userId.equals(info.get("userid"));
            }
            Map<String, String> lock = new HashMap<>(4);
            lock.put("userid", userId);
            lock.put("username", UserServiceHelper.getUsernameByUserid(userId));
            lock.put("locktime", String.valueOf(TimeServiceHelper.now().getTime()));
            getCache().put(key(id, entity, operation), JSON.toJSONString(lock));
            return true;
        }
    }

    /**
     * Who holds the lock (userid, username, locktime), null when nobody does.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getLockInfo(String id, String entity, String operation) {
        String lock = getCache().get(key(id, entity, operation));
        return lock == null ? null : JSON.parseObject(lock, Map.class);
    }

    /**
     * Releases the current user's lock; false when another user holds it.
     */
    public static synchronized boolean release(String id, String entity, String operation) {
        Map<String, String> info = getLockInfo(id, entity, operation);
        if (info != null && !RequestContext.get().getUserId().equals(info.get("userid"))) {
            return false;
        }
        getCache().remove(key(id, entity, operation));
        return true;
    }

    public static boolean request(String id, String entity, OpNameMultiLangEnumBridge operation) {
        return request(id, entity, operation.getOpKey());
    }

    public static Map<String, String> getLockInfo(String id, String entity, OpNameMultiLangEnumBridge operation) {
        return getLockInfo(id, entity, operation.getOpKey());
    }

    /**
     * Removes the lock whoever holds it.
     */
    public static void forceRelease(String id, String entity, OpNameMultiLangEnumBridge operation) {
        getCache().remove(key(id, entity, operation.getOpKey()));
    }
}
