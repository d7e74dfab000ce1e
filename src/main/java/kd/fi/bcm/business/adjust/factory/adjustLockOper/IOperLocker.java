package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.util.List;
import java.util.Map;

/**
 * Holds the locks taken by operations on adjustment entries.
 */
public interface IOperLocker {

    /**
     * The locks held on objects of the entity (key), by lock key.
     */
    Map<String, BcmMutexLockDataInfo> getAllLockInfos(String entityKey);

    /**
     * Releases the locks, each given by dataObjId, groupId, entityKey and operationKey.
     */
    void batchRelease(List<Map<String, Object>> locks);

    /**
     * The key of a lock: entity, group, object and operation.
     */
    static String lockKey(Object entityKey, Object groupId, Object dataObjId, Object operationKey) {
        return entityKey + "|" + groupId + "|" + dataObjId + "|" + operationKey;
    }
}
