/*
 * Lists the rule categories a business-rule run can be limited to, each with a stored digit code,
 * an English short name and a localized description. The two lookups turn either external form
 * back into a constant.
 */
package kd.fi.bcm.common.enums.rule;

import kd.bos.dataentity.resource.ResManager;

/**
 * Which rules a business-rule run executes: code is stored, showNumber is the external name.
 */
public enum BizRuleExecuteTypeEnum {

    /**
     * ALL ("0") covers every category, while each of the codes "1" to "9" limits the run to one
     * category.
     */
    ALL("0", "All", "全部", "BizRuleExecuteTypeEnum_0"),
    RPT_ONLY("1", "Rpt", "报表", "BizRuleExecuteTypeEnum_1"),
    ADJEJE_ONLY("2", "AdjEje", "调整抵销", "BizRuleExecuteTypeEnum_2"),
    EQUITY_ONLY("3", "Equity", "权益", "BizRuleExecuteTypeEnum_3"),
    INTR_ONLY("4", "Intr", "内部交易", "BizRuleExecuteTypeEnum_4"),
    EXTCONV_ONLY("5", "ExtConv", "拓展折算", "BizRuleExecuteTypeEnum_5"),
    INT_ONLY("6", "Int", "集成", "BizRuleExecuteTypeEnum_6"),
    INVEST_ONLY("7", "Invest", "投资", "BizRuleExecuteTypeEnum_7"),
    CHECKTMPL_ONLY("8", "CheckTmpl", "勾稽模板", "BizRuleExecuteTypeEnum_8"),
    XSYN_ONLY("9", "XSyn", "同步", "BizRuleExecuteTypeEnum_9");

    private final String code;

    private final String showNumber;

    private final String description;

    private final String descriptionResId;

    BizRuleExecuteTypeEnum(String code, String showNumber, String description, String descriptionResId) {
        this.code = code;
        this.showNumber = showNumber;
        this.description = description;
        this.descriptionResId = descriptionResId;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }

    /**
     * Matches the stored code exactly: "3" gives EQUITY_ONLY, while an unknown or null code gives
     * null, so callers must check the result.
     */
    public static BizRuleExecuteTypeEnum getEnumByCode(String key) {
        for (BizRuleExecuteTypeEnum value : values()) {
            if (value.code.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The comparison is case-sensitive: "Intr" gives INTR_ONLY but "intr" gives null.
     */
    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String key) {
        for (BizRuleExecuteTypeEnum value : values()) {
            if (value.showNumber.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
