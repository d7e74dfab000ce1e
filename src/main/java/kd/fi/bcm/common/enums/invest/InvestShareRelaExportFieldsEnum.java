package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The share relation (bcm_invsharerela) list fields that the export writes in their own way: the amounts as plain
 * decimals, the outside flag as yes/no.
 */
public enum InvestShareRelaExportFieldsEnum {

    INVEST_SHARESCALE("sharescale", new MultiLangEnumBridge("期末持股比例", "InvestShareRelaExportFieldsEnum_0", "fi-bcm-common")),
    INVEST_INVESTAMOUNT("investamount", new MultiLangEnumBridge("投资金额", "InvestShareRelaExportFieldsEnum_1", "fi-bcm-common")),
    INVEST_ISOUT("isout", new MultiLangEnumBridge("是否外部投资", "InvestShareRelaExportFieldsEnum_2", "fi-bcm-common"));

    private final String fieldKey;
    private final MultiLangEnumBridge fieldName;

    InvestShareRelaExportFieldsEnum(String fieldKey, MultiLangEnumBridge fieldName) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public MultiLangEnumBridge getFieldName() {
        return fieldName;
    }

    /** The field of the key, null for the others. */
    public static InvestShareRelaExportFieldsEnum getEnumByFieldKey(String fieldKey) {
        for (InvestShareRelaExportFieldsEnum value : values()) {
            if (value.fieldKey.equals(fieldKey)) {
                return value;
            }
        }
        return null;
    }
}
