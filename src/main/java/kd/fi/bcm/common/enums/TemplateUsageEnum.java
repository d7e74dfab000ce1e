package kd.fi.bcm.common.enums;

/**
 * Use of a report template; the value is what templates keep in "usage" ("1" for filling in).
 */
public enum TemplateUsageEnum {

    FORWEAVE("1"),
    FORQUERY("2");

    private final String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
