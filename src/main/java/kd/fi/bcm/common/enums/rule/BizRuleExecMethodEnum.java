package kd.fi.bcm.common.enums.rule;

import kd.bos.dataentity.resource.ResManager;

/**
 * When a business rule runs; the value is what rule distributions keep in "exectype", as the allocation form
 * offers it: before and after data collection (1, 2), on opening and saving a template (3, 4), on the
 * extended-data sync button (5), on the execute-rule button of papers (6), on reconciliation (7).
 */
public enum BizRuleExecMethodEnum {

    COLLECT_BEFORE("1", "取数前", "BizRuleExecMethodEnum_3"),
    COLLECT_AFTER("2", "取数后", "BizRuleExecMethodEnum_4"),
    TEMP_OPEN("3", "模板打开", "BizRuleExecMethodEnum_0"),
    TEMP_SAVE("4", "模板保存", "BizRuleExecMethodEnum_1"),
    EXT_TEMP_SYN("5", "拓展模板同步", "BizRuleExecMethodEnum_2"),
    EXEC_RULE_BTN("6", "执行规则按钮", "BizRuleExecMethodEnum_5"),
    CHECK("7", "对账时执行", "BizRuleExecMethodEnum_6");

    private final String value;

    private final String description;

    private final String descriptionResId;

    BizRuleExecMethodEnum(String value, String description, String descriptionResId) {
        this.value = value;
        this.description = description;
        this.descriptionResId = descriptionResId;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }

    public static BizRuleExecMethodEnum getEnumByValue(String value) {
        for (BizRuleExecMethodEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
