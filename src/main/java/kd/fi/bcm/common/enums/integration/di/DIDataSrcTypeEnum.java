package kd.fi.bcm.common.enums.integration.di;

/**
 * Kinds of data source of a data integration scheme.
 */
public enum DIDataSrcTypeEnum {

    ModelAdptor("1"),
    CurSysTable("2"),
    InServiceObj("3"),
    EpmModelAdptor("4"),
    DsModelAdptor("5"),
    EASReportPush("6");

    private final String value;

    DIDataSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
