/*
 * Names the report actions by a lowercase value and resolves a value back to its action.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * Report action on which business rules run.
 */
public enum ExecBizRuleActionEnum {

    OPEN("open"),
    REFRESH("refresh"),
    SAVE("save"),
    CALCULATE("calculate"),
    ALLCLEAN("allclean");

    private final String value;

    ExecBizRuleActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Rather than returning null, an unknown, differently cased or null value throws
     * IllegalArgumentException carrying that value.
     */
    public static ExecBizRuleActionEnum getEnumByValue(String value) {
        for (ExecBizRuleActionEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
