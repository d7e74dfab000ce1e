package kd.fi.bcm.business.formula.enums;

/**
 * The kind of EPM data-management record a V-data fetch formula reads: the same kinds and values as
 * kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum, which each constant stands for.
 */
public enum EPMDataTypeEnum {

    DATASET(kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum.DATASET),
    CUBE(kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum.CUBE);

    private final kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum source;

    EPMDataTypeEnum(kd.fi.bcm.spread.domain.enums.EPMDataTypeEnum source) {
        this.source = source;
    }

    public String getValue() {
        return source.getValue();
    }

    /** The suffix of the record type number ("DataModel." + type). */
    public String getType() {
        return source.getType();
    }

    public static EPMDataTypeEnum getByValue(String value) {
        for (EPMDataTypeEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
