package kd.fi.bcm.common.regularreport.enums;

/**
 * Kind of scheme on the web submission side (jqschemetype); KB schemes map periods, JS schemes do not.
 */
public enum JqSchemeTypeEnum {

    KB("KB"),
    JS("JS");

    private final String value;

    JqSchemeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
