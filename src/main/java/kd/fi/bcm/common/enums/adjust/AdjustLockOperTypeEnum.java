package kd.fi.bcm.common.enums.adjust;

/**
 * Operations on adjustment entries that take a lock; entityKey names what is locked.
 */
public enum AdjustLockOperTypeEnum {

    EDIT("bcm_rptadjust_edit"),
    AUDIT("bcm_rptadjust_audit");

    private final String entityKey;

    AdjustLockOperTypeEnum(String entityKey) {
        this.entityKey = entityKey;
    }

    public String entityKey() {
        return entityKey;
    }

    /**
     * The kinds of lock.
     */
    public enum LOCKTYPE {
        LOCK_ADJUSTREDIS, LOCK_ADJUSTDB
    }
}
