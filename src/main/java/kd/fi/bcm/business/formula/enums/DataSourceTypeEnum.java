package kd.fi.bcm.business.formula.enums;

/**
 * Where a V-data fetch formula takes its data from: the same sources, values, fields and entities as the analysis
 * areas' kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum, which each constant stands for.
 */
public enum DataSourceTypeEnum {

    MERGE_MODEL(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum.MERGE_MODEL),
    RPT_MODEL(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum.RPT_MODEL),
    EB_MODEL(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum.EB_MODEL),
    ISC_METADATA(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum.ISC_METADATA),
    EPM_DATAMANAGE(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum.EPM_DATAMANAGE);

    private final kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum source;

    DataSourceTypeEnum(kd.fi.bcm.spread.domain.enums.DataSourceTypeEnum source) {
        this.source = source;
    }

    /** The value of the source field. */
    public String getType() {
        return source.getType();
    }

    public String getName() {
        return source.getName();
    }

    /** The field holding the chosen model (or data model) of the source. */
    public String getMark() {
        return source.getMark();
    }

    /** The entity the model is chosen from. */
    public String getFormId() {
        return source.getFormId();
    }
}
