package kd.fi.bcm.common.enums.invest;

/**
 * Kinds of investment relation.
 */
public enum InvRelaTypeEnum {

    DirectRelaType("DirectRelaType"),
    INDirectRelaType("INDirectRelaType"),
    MinRelaType("MinRelaType"),
    MultiRelaType("MultiRelaType"),
    SameLevelRelaType("SameLevelRelaType");

    private final String type;

    InvRelaTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
