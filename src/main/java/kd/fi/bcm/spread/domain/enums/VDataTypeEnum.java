package kd.fi.bcm.spread.domain.enums;

/**
 * The kind of data an analysis area reads: the consolidation cube, the cube with an extension
 * model, a report model, a budget model, integration objects or EPM data.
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
