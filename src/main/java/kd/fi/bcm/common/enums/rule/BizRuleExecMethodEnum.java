package kd.fi.bcm.common.enums.rule;

import kd.bos.dataentity.resource.ResManager;

/**
 * When a business rule runs; the value is what rule distributions keep in "exectype".
 */
public enum BizRuleExecMethodEnum {

    TEMP_OPEN("1", "模板打开", "BizRuleExecMethodEnum_0"),
    TEMP_SAVE("2", "模板保存", "BizRuleExecMethodEnum_1"),
    EXT_TEMP_SYN("3", "拓展模板同步", "BizRuleExecMethodEnum_2"),
    COLLECT_BEFORE("4", "取数前", "BizRuleExecMethodEnum_3"),
    COLLECT_AFTER("5", "取数后", "BizRuleExecMethodEnum_4");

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
