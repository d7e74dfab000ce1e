package kd.fi.bcm.common.statustab;

/**
 * The events a status tab control sends to the server.
 */
public enum CustomEventEnum {

    STATUS_TAB_SELECTED("statusTabSelected"),
    STATUS_TAB_CLOSED("statusTabClosed");

    private final String methodName;

    CustomEventEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    /** The event of that name, or null. */
    public static CustomEventEnum getByMethodName(String methodName) {
        for (CustomEventEnum value : values()) {
            if (value.methodName.equals(methodName)) {
                return value;
            }
        }
        return null;
    }
}
