package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Report type code of an organisation on the submission side (bcm_issinglemap.srcreporttype); the
 * code is the one digit that may end an organisation number there.
 */
public enum JqReportTypeEnum {

    SINGLE(0, new MultiLangEnumBridge("单户表", "JqReportTypeEnum_0", "fi-bcm-common")),
    SUM(1, new MultiLangEnumBridge("汇总表", "JqReportTypeEnum_1", "fi-bcm-common")),
    MERGE(2, new MultiLangEnumBridge("合并表", "JqReportTypeEnum_2", "fi-bcm-common"));

    private final int code;

    private final MultiLangEnumBridge bridge;

    JqReportTypeEnum(int code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
