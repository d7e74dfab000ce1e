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

    /**
     * The data source (the V-data formula wizard's source combo) of the kind: 1 the consolidation model (with or
     * without extension model), 2 a report model, 3 a budget model, 4 integration objects, 5 EPM data.
     */
    public String getVal() {
        switch (this) {
            case RPT:
                return "2";
            case EB:
                return "3";
            case ISC:
                return "4";
            case EPM:
                return "5";
            default:
                return "1";
        }
    }

    public static VDataTypeEnum getByType(String type) {
        for (VDataTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
