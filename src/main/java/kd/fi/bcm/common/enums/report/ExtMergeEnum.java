package kd.fi.bcm.common.enums.report;

/**
 * Whether extension data keeps the organisation when merged.
 */
public enum ExtMergeEnum {

    KEEPENTITY("1"),
    UNKEEPENTITY("0");

    private final String type;

    ExtMergeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
