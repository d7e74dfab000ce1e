package kd.fi.bcm.common.enums;

/**
 * Units imported report data are given in.
 */
public enum ImportDataUnitEnum {

    DEFUALT(0),
    REPORT(1);

    private final int value;

    ImportDataUnitEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
