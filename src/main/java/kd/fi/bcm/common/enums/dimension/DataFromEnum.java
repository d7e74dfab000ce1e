package kd.fi.bcm.common.enums.dimension;

/**
 * Where a member's data comes from; the value is what members keep in "datafrom" (NULL: none).
 */
public enum DataFromEnum {

    NULL("0");

    private final String value;

    DataFromEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
