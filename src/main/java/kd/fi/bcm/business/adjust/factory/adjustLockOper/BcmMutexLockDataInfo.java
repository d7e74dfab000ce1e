/*
 * A plain bean holding one lock's fields, all as strings. The database locker fills it column by
 * column and the cache locker parses it from JSON by property name, so renaming a property changes
 * what both read.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.io.Serializable;

/**
 * One held network mutex lock: the object (entity, group, object id) and operation locked, by
 * whom, when (milliseconds since the epoch) and from which client.
 */
public class BcmMutexLockDataInfo implements Serializable {

    /**
     * Explicit serial version; Java serialization compares it when reading an instance back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Entity, group, object and operation together make up the lock key that IOperLocker.lockKey
     * builds.
     */
    private String entityNumber;
    private String groupId;
    private String dataObjId;
    private String operationKey;
    private String userId;
    /**
     * Kept as text, not a number, so callers must parse it before comparing times.
     */
    private String lockedTime;
    private String client;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLockedTime() {
        return lockedTime;
    }

    public void setLockedTime(String lockedTime) {
        this.lockedTime = lockedTime;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
