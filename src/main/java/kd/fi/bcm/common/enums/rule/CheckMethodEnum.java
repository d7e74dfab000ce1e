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

    /**
     * The method of an exported condition: by its expression, where the export's "false" marker (in value or
     * values) picks the method whose default condition is FALSE among those of that expression.
     */
    public static CheckMethodEnum getEnumByExpress(String key, String value, String values) {
        boolean falseMarked = String.valueOf(false).equals(value) || String.valueOf(false).equals(values);
        CheckMethodEnum found = null;
        for (CheckMethodEnum method : values()) {
            if (method.express.equals(key)) {
                if (falseMarked == (method.defaultCondition == Boolean.FALSE)) {
                    return method;
                }
                if (found == null) {
                    found = method;
                }
            }
        }
        return found;
    }
}
