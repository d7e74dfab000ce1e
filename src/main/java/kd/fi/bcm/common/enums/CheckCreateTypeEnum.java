package kd.fi.bcm.common.enums;

/**
 * How a check record was made.
 */
public enum CheckCreateTypeEnum {

    CHECK_CREATE("1"),
    CHECKADJUST_CREATE("2");

    public final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

}
