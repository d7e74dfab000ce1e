package kd.fi.bcm.business.formula.enums;

/**
 * The kind of data a fetch formula of an analysis area reads (the same kinds and codes as the analysis source model's
 * kd.fi.bcm.spread.domain.enums.VDataTypeEnum): the consolidation cube, the cube with an extension model, a report
 * model, a budget model, integration objects or EPM data.
 */
public enum VDataTypeEnum {

    CM("CM"),
    CM_ETX("CM_ETX"),
    RPT("RPT"),
    EB("EB"),
    ISC("ISC"),
    EPM("EPM");

    private final String type;

    VDataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
