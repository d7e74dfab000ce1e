/*
 * Holds each data source's code twice, as the string index and as an int. Declaration order puts
 * "3" before "2", so ordinal order differs from code order.
 */
package kd.fi.bcm.common.enums;

/**
 * Where a value of the cube came from (datasource).
 */
public enum DataSourceEnum {

    REPORTENTRY("1", 1),
    ENTRYADJUSTMENT("3", 3),
    TABLEADJUSTMENT("2", 2),
    AUTOMATICCALCULATION("4", 4);

    public final String index;

    private final int code;

    DataSourceEnum(String index, int code) {
        this.index = index;
        this.code = code;
    }

    public String getOIndex() {
        return index;
    }

    public int getCode() {
        return code;
    }
}
