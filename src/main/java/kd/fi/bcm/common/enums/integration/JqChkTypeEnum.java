package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of check formula in the JQ (Jiuqi) mapping, as saved in jqchktype: a common check, a row
 * check or a column check.
 */
public enum JqChkTypeEnum {

    COMMON(0, new MultiLangEnumBridge("普通公式", "JqChkTypeEnum_0", "fi-bcm-common")),
    ROW(1, new MultiLangEnumBridge("行公式", "JqChkTypeEnum_1", "fi-bcm-common")),
    COLUMN(2, new MultiLangEnumBridge("列公式", "JqChkTypeEnum_2", "fi-bcm-common"));

    private final int code;

    private final MultiLangEnumBridge bridge;

    JqChkTypeEnum(int code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The name of a saved code, or null for an unknown code. */
    public static String getNameByCode(int code) {
        for (JqChkTypeEnum value : values()) {
            if (value.code == code) {
                return value.getName();
            }
        }
        return null;
    }

    /** The code of a displayed name; an unknown name gives COMMON's code. */
    public static int getCodeByName(String name) {
        for (JqChkTypeEnum value : values()) {
            if (value.getName().equals(name)) {
                return value.code;
            }
        }
        return COMMON.code;
    }
}
