package kd.fi.bcm.common.config;

/**
 * Row types of the CM053 parameter setting.
 */
public enum CM053TypeEnum {

    APPLY("1"),
    EXCEPTION("2");

    private final String value;

    CM053TypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
