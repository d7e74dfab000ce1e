package kd.fi.bcm.common.enums.Permission;

/**
 * How permission objects are chosen: by permission class or by member.
 */
public enum EntitySelectEnum {

    CLASS("1"),
    MEMBER("2");

    private final String value;

    EntitySelectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
