package kd.fi.bcm.common.enums.innertrade;

/**
 * How dimension members show in inner-trade reports.
 */
public enum IntrDimDisplayModeEnum {

    NUMBER("1"),
    NAME("2"),
    NUMBERANDNAME("3");

    public final String value;

    IntrDimDisplayModeEnum(String value) {
        this.value = value;
    }

}
