package kd.fi.bcm.common.regularreport.enums;

/**
 * How a regulatory scheme takes its report file (importtype): an uploaded Excel file or an interface.
 */
public enum ImportTypeEnum {

    EXCEL("1"),
    INTERFACE("2");

    private final String value;

    ImportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
