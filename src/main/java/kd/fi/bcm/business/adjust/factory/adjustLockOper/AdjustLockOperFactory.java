/*
 * Picks the lock store by lock type: LOCK_ADJUSTDB gives the database-row locker, and any other
 * type, null included, gives the distributed cache locker.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * The locker of a kind of lock.
 */
public class AdjustLockOperFactory {

    private AdjustLockOperFactory() {
    }

    public static IOperLocker getLockerInstance(AdjustLockOperTypeEnum.LOCKTYPE lockType) {
        return lockType == AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTDB ? new AdjustDbOperLocker() : new AdjustRedisOperLocker();
    }
}
