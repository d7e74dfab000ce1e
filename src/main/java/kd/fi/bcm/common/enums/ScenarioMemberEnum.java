package kd.fi.bcm.common.enums;

/**
 * The preset scenario members, by number, and the kind of period each reports on.
 */
public enum ScenarioMemberEnum {

    /** monthly report */
    MRPT("MRPT"),
    /** quarterly report */
    QRPT("QRPT"),
    /** half-year report */
    SRPT("SRPT"),
    /** annual report */
    YDRPT("YDRPT"),
    /** actual */
    ARPT("ARPT");

    public final String number;

    ScenarioMemberEnum(String number) {
        this.number = number;
    }

    public static ScenarioMemberEnum getMemberByNumber(String number) {
        for (ScenarioMemberEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
