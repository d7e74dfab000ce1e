package kd.fi.bcm.common.enums;

/**
 * The measure fields of a model's cube (fact table).
 */
public enum FacTabFieldDefEnum {

    /** the value */
    FIELD_MONEY("FMONEY"),
    /** where the value came from */
    FIELD_SOURCE("FSOURCE"),
    /** whether the value is locked */
    FIELD_LOCK("FLOCK");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
