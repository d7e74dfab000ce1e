/*
 * Reads and releases adjustment operation locks kept as database rows. getAllLockInfos queries one
 * entity's rows, copies each into a BcmMutexLockDataInfo and keys it by IOperLocker.lockKey, the
 * same key the cache locker uses. batchRelease deletes the rows that match all four key columns of
 * each lock it is given.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Locks kept as rows of bcm_adjustmutexlock (entitykey, groupid, dataobjid, operationkey, userid,
 * lockedtime, client).
 */
public class AdjustDbOperLocker implements IOperLocker {

    private static final String LOCK = "bcm_adjustmutexlock";

    @Override
    public Map<String, BcmMutexLockDataInfo> getAllLockInfos(String entityKey) {
        Map<String, BcmMutexLockDataInfo> locks = new LinkedHashMap<>(16);
        // Only entitykey is filtered on, and the LinkedHashMap keeps the rows in query order. A
        // later row with the same entity, group, object and operation replaces the earlier one
        // under the same key.
        for (DynamicObject row : QueryServiceHelper.query(LOCK, "entitykey,groupid,dataobjid,operationkey,userid,lockedtime,client",
                new QFilter[]{new QFilter("entitykey", "=", entityKey)})) {
            BcmMutexLockDataInfo info = new BcmMutexLockDataInfo();
            info.setEntityNumber(row.getString("entitykey"));
            info.setGroupId(row.getString("groupid"));
            info.setDataObjId(row.getString("dataobjid"));
            info.setOperationKey(row.getString("operationkey"));
            info.setUserId(row.getString("userid"));
            info.setLockedTime(row.getString("lockedtime"));
            info.setClient(row.getString("client"));
            locks.put(IOperLocker.lockKey(info.getEntityNumber(), info.getGroupId(), info.getDataObjId(), info.getOperationKey()), info);
        }
        return locks;
    }

    @Override
    public void batchRelease(List<Map<String, Object>> locks) {
        for (Map<String, Object> lock : locks) {
            // Each map is read by entityKey, groupId, dataObjId and operationKey, with one delete
            // per lock, so an empty list deletes nothing.
            DeleteServiceHelper.delete(LOCK, new QFilter[]{new QFilter("entitykey", "=", lock.get("entityKey")),
                    new QFilter("groupid", "=", lock.get("groupId")), new QFilter("dataobjid", "=", lock.get("dataObjId")),
                    new QFilter("operationkey", "=", lock.get("operationKey"))});
        }
    }
}
