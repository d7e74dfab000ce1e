package kd.fi.bcm.common.enums;

/**
 * The channels a schedule step's result message goes by (bcm_dspparamentity.sendtype, a
 * comma-separated list of these types).
 */
public enum MessageTypeEnum {

    MSG_SHORT("1", new MultiLangEnumBridge("短信", "MessageTypeEnum_0", "fi-bcm-common")),
    MSG_EMAIL("2", new MultiLangEnumBridge("邮件", "MessageTypeEnum_1", "fi-bcm-common")),
    MSG_SYS("3", new MultiLangEnumBridge("系统消息", "MessageTypeEnum_2", "fi-bcm-common")),
    MSG_YZJ("4", new MultiLangEnumBridge("云之家", "MessageTypeEnum_3", "fi-bcm-common"));

    private final String type;

    private final MultiLangEnumBridge bridge;

    MessageTypeEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The channel of a stored type, null for a type no channel has.
     */
    public static MessageTypeEnum searchByType(String type) {
        for (MessageTypeEnum messageType : values()) {
            if (messageType.type.equals(type)) {
                return messageType;
            }
        }
        return null;
    }
}
