/*
 * Pairs each rule kind's stored type code with an English show name and a localized description,
 * and resolves a stored code back to its constant.
 */
package kd.fi.bcm.common.enums.rule;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of business rule (type): configured or script.
 */
public enum BizRuleTypeEnum {

    /**
     * The declaration order differs from the code order, so ordinal() does not match the stored
     * code: CONFIG has ordinal 0 but code "2".
     */
    CONFIG("2", "Config", "配置", "BizRuleTypeEnum_0"),
    SCRIPT("1", "Script", "脚本", "BizRuleTypeEnum_1");

    private final String type;

    private final String showNumber;

    private final String desc;

    private final String descResId;

    BizRuleTypeEnum(String type, String showNumber, String desc, String descResId) {
        this.type = type;
        this.showNumber = showNumber;
        this.desc = desc;
        this.descResId = descResId;
    }

    public String getType() {
        return type;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }

    /**
     * getEnumByType("1") gives SCRIPT; any other code, or null, gives null.
     */
    public static BizRuleTypeEnum getEnumByType(String key) {
        for (BizRuleTypeEnum value : values()) {
            if (value.type.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
