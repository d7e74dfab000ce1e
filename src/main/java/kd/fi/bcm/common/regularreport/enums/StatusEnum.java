package kd.fi.bcm.common.regularreport.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Status of a regulatory submission scheme (bcm_regrscheme.status, the status of its integration
 * scheme bcm_isscheme): a draft ("0"), or submitted ("1"). A submitted scheme is enabled for
 * reporting tasks and disabled for editing, so ENABLE and DISABLE name the same stored value.
 */
public enum StatusEnum {

    DRAFT("0", 0, new MultiLangEnumBridge("暂存", "RegStatusEnum_0", "fi-bcm-common")),
    ENABLE("1", 1, new MultiLangEnumBridge("启用", "RegStatusEnum_1", "fi-bcm-common")),
    DISABLE("1", 1, new MultiLangEnumBridge("已提交", "RegStatusEnum_2", "fi-bcm-common"));

    private final String value;

    private final int code;

    private final MultiLangEnumBridge bridge;

    StatusEnum(String value, int code, MultiLangEnumBridge bridge) {
        this.value = value;
        this.code = code;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
