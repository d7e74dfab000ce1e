package kd.fi.bcm.common.enums.dimension;

/**
 * Kinds of field of an extension model.
 */
public enum FieldTypeEnum {

    DIM_FIELD("1"),
    EXT_FIELD("2");

    private final String type;

    FieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
