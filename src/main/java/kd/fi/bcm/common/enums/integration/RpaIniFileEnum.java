package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Parts of the organisation code written to RPA ini files, as saved in bcm_iniruledata.value.
 */
public enum RpaIniFileEnum {

    ENTERPRISECODE("enterpriseCode", new MultiLangEnumBridge("本企业代码", "RpaIniFileEnum_0", "fi-bcm-common")),
    REPORTTYPECODE("reportTypeCode", new MultiLangEnumBridge("报表类型码", "RpaIniFileEnum_1", "fi-bcm-common")),
    YEAR("year", new MultiLangEnumBridge("年份", "RpaIniFileEnum_2", "fi-bcm-common")),
    PERIOD("period", new MultiLangEnumBridge("期间", "RpaIniFileEnum_3", "fi-bcm-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    RpaIniFileEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The rule saved under this code, or null for an unknown code. */
    public static RpaIniFileEnum getRpaIniFileEnumByNumber(String code) {
        for (RpaIniFileEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** The display name of a saved code; an unknown code is returned as it is. */
    public static String getNameByCode(String code) {
        RpaIniFileEnum value = getRpaIniFileEnumByNumber(code);
        return value == null ? code : value.getName();
    }
}
