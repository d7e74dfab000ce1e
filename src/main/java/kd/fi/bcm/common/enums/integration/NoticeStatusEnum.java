package kd.fi.bcm.common.enums.integration;

/**
 * Whether the user was told of a finished collection (bcm_integration_notice.noticestatus): not
 * yet, told, or no message needed (a scheme that notifies on failure only, after a success).
 */
public enum NoticeStatusEnum {

    NOT_NOTIFIED("0"),
    NOTIFIED("1"),
    NOT_NEED_NOTIFY("2");

    private final String value;

    NoticeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
