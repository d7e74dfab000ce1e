package kd.fi.bcm.common.enums;

/**
 * Where the values of a dimension member come from (the member's datasource), as the audit trail
 * members keep it; Entry is input through adjusting entries (the same code as
 * {@link DataSourceEnum#ENTRYADJUSTMENT}).
 */
public enum DimDataSourceEnum {

    Entry(DataSourceEnum.ENTRYADJUSTMENT.getOIndex());

    private final String index;

    DimDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
