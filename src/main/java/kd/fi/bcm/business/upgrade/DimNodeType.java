package kd.fi.bcm.business.upgrade;

/**
 * The kind of a row in a member tree grid: a stored member, a share member row (an entity of its
 * own), or a virtual row that mirrors the members under a shared member's base member.
 */
public enum DimNodeType {
    STORE("1"), SHARE_E("2"), SHARE_V("3");

    private final String value;

    DimNodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The kind with the value; a stored member when the value is unknown.
     */
    public static DimNodeType getType(String value) {
        for (DimNodeType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return STORE;
    }
}
