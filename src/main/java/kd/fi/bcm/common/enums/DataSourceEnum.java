package kd.fi.bcm.common.enums;

/**
 * Where a value of the cube came from (datasource).
 */
public enum DataSourceEnum {

    REPORTENTRY("1", "RE"),
    ENTRYADJUSTMENT("2", "EA"),
    TABLEADJUSTMENT("3", "TA"),
    AUTOMATICCALCULATION("4", "AC");

    public final String index;

    private final String code;

    DataSourceEnum(String index, String code) {
        this.index = index;
        this.code = code;
    }

    public String getOIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }
}
