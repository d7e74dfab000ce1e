package kd.fi.bcm.common.enums.rule;

/**
 * The moments a rule distribution can be set to run at (the codes of the allocation form's exec_type), each
 * the code of its BizRuleExecMethodEnum.
 */
public enum BizRuleExecEnum {

    COLLECT_BEFORE(BizRuleExecMethodEnum.COLLECT_BEFORE),
    COLLECT_AFTER(BizRuleExecMethodEnum.COLLECT_AFTER),
    TEMP_OPEN(BizRuleExecMethodEnum.TEMP_OPEN),
    TEMP_SAVE(BizRuleExecMethodEnum.TEMP_SAVE),
    EXT_TEMP_SYN(BizRuleExecMethodEnum.EXT_TEMP_SYN),
    EXEC_RULE_BTN(BizRuleExecMethodEnum.EXEC_RULE_BTN),
    CHECK(BizRuleExecMethodEnum.CHECK);

    private final BizRuleExecMethodEnum method;

    BizRuleExecEnum(BizRuleExecMethodEnum method) {
        this.method = method;
    }

    public String getValue() {
        return method.getValue();
    }

    public String getDescription() {
        return method.getDescription();
    }

    /** The moment of the code; null for a code that is none. */
    public static BizRuleExecEnum getEnumByValue(String value) {
        for (BizRuleExecEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
