package kd.fi.bcm.spread.domain.enums;

/**
 * The kind of EPM data-management record an analysis area reads; type is the suffix of the
 * record type number ("DataModel." + type).
 */
public enum EPMDataTypeEnum {

    DATASET("1", "DataSet"),
    CUBE("2", "Cube");

    private final String value;

    private final String type;

    EPMDataTypeEnum(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public static EPMDataTypeEnum getByValue(String value) {
        for (EPMDataTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
