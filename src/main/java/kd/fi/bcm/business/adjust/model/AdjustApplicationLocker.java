package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * Which kind of lock the application takes for an operation on adjustment entries: editing and
 * auditing are locked in the shared cache.
 */
public class AdjustApplicationLocker {

    private AdjustApplicationLocker() {
    }

    public static AdjustLockOperTypeEnum.LOCKTYPE getLockType(AdjustLockOperTypeEnum operType) {
        return AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS;
    }
}
