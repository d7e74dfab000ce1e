package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The import modes of an integration scheme, as saved in di_importmode.importmode: merge the imported data into
 * what is there ("1"), or replace the data of the import's scope ("2").
 */
public enum ISImpModeEnum {

    MERGEIMPORT("1", new MultiLangEnumBridge("合并导入", "ISImpModeEnum_0", "fi-bcm-common")),
    REPLACEIMPORT("2", new MultiLangEnumBridge("替换导入", "ISImpModeEnum_1", "fi-bcm-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    ISImpModeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The display name of a saved code; an unknown code is returned as it is. */
    public static String getNameByCode(String code) {
        for (ISImpModeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getName();
            }
        }
        return code;
    }
}
