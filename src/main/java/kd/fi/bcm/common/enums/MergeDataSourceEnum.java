package kd.fi.bcm.common.enums;

/**
 * Where a consolidation node takes its data from.
 */
public enum MergeDataSourceEnum {

    SIRpt("1"),
    CSTE("2");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
