/*
 * Each CM053 setting carries a one-digit code string, "0" to "2", which getValue returns.
 */
package kd.fi.bcm.common.config;

/**
 * What the CM053 parameter does.
 */
public enum CM053SettingEnum {

    NOT_CONTROL("0"),
    ONLY_TIP("1"),
    CONTROL("2");

    private final String value;

    CM053SettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
