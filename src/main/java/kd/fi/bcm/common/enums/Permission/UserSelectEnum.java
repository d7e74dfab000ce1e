package kd.fi.bcm.common.enums.Permission;

/**
 * Whom a permission is granted to: a user or a user group.
 */
public enum UserSelectEnum {

    USER("1"),
    GROUP("2");

    private final String value;

    UserSelectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
