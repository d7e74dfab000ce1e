package kd.fi.bcm.common.enums;

/**
 * How a check record was made.
 */
public enum CheckCreateTypeEnum {

    CHECK_CREATE("1"),
    CHECKADJUST_CREATE("2");

    private final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
