package kd.fi.bcm.common.enums.rule;

/**
 * How a condition of a business rule matches: stored value and expression.
 */
public enum CheckMethodEnum {

    EQUAL("1", "=", null),
    NOT_EQUAL("2", "<>", null),
    INCLUDE("3", "in", null),
    NOT_INCLUDE("4", "not in", Boolean.FALSE);

    private final String value;

    private final String express;

    private final Boolean defaultCondition;

    CheckMethodEnum(String value, String express, Boolean defaultCondition) {
        this.value = value;
        this.express = express;
        this.defaultCondition = defaultCondition;
    }

    public String getValue() {
        return value;
    }

    public String getExpress() {
        return express;
    }

    public Boolean getDefaultCondition() {
        return defaultCondition;
    }

    public static CheckMethodEnum getEnumByValue(String key) {
        for (CheckMethodEnum value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }

    public static CheckMethodEnum getEnumByExpress(String key) {
        for (CheckMethodEnum value : values()) {
            if (value.express.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
