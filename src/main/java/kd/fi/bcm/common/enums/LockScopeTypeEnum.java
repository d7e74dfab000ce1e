package kd.fi.bcm.common.enums;

/**
 * The kinds of lock scope rows (bcm_lockscope.type): a lock range, or the mark that the scopes of a
 * scenario, year and period are archived.
 */
public enum LockScopeTypeEnum {

    LOCK("0"),
    ARCHIVING("1");

    private final String value;

    LockScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
