package kd.fi.bcm.common.regularreport.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * How a regulatory submission scheme reaches the submission system (bcm_regrscheme.jqtype): the
 * desktop client, the built-in web connector or the NV connector.
 */
public enum JqTypeEnum {

    Client("1", new MultiLangEnumBridge("客户端", "JqTypeEnum_0", "fi-bcm-common")),
    Web("2", new MultiLangEnumBridge("系统内置", "JqTypeEnum_1", "fi-bcm-common")),
    NvWare("3", new MultiLangEnumBridge("NV方式", "JqTypeEnum_2", "fi-bcm-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    JqTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** Whether the stored jqtype goes through a web connector (built-in or NV) rather than the client. */
    public static boolean isWebOrNvWare(String jqType) {
        return Web.value.equals(jqType) || NvWare.value.equals(jqType);
    }
}
