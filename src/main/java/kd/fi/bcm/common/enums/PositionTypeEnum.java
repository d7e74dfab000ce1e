package kd.fi.bcm.common.enums;

/**
 * Where a selected cell lies in a sheet laid out by dimensions: in the row header, in the column
 * header, or where rows and columns cross (a data cell). The value travels as the "positionType"
 * page parameter.
 */
public enum PositionTypeEnum {

    ONROW(0),
    ONCOL(1),
    ONCROSS(2);

    private final int value;

    PositionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PositionTypeEnum getPositionTypeByVal(int value) {
        for (PositionTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
