package kd.fi.bcm.common.enums;

/**
 * What a data query analytics scheme queries (its combofield): extension data or cube (OLAP) data.
 */
public enum AnalyticsQueryTypeEnum {

    ExtData("1"),
    OlapData("2");

    private final String index;

    AnalyticsQueryTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
