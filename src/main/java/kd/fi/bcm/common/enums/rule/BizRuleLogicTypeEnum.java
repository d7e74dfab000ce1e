/*
 * Translates a logic kind between its stored code and its type name in both directions, returning
 * the other string rather than the constant.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * Kinds of business rule logic: stored code and type name.
 */
public enum BizRuleLogicTypeEnum {

    COMMON("1", "common"),
    ASSIGN("2", "assign"),
    CLEAR("3", "clear");

    private final String code;

    private final String type;

    BizRuleLogicTypeEnum(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    /**
     * For example, "3" gives "clear", and a null or unknown code gives null.
     */
    public static String getTypeByCode(String code) {
        for (BizRuleLogicTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.type;
            }
        }
        return null;
    }

    /**
     * Case-sensitive, so "assign" yields "2" while "Assign" yields null.
     */
    public static String getCodeByType(String type) {
        for (BizRuleLogicTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value.code;
            }
        }
        return null;
    }
}
