package kd.fi.bcm.common.statustab;

/**
 * The methods a status tab control runs in the client.
 */
public enum FrontMethodEnum {

    INIT_STATUS_TABS("initStatusTabs"),
    UPDATE_STATUS_TABS("updateStatusTabs"),
    RELOAD_STATUS_TABS("reloadStatusTabs"),
    DELETE_STATUS_TABS("deleteStatusTabs");

    private final String methodName;

    FrontMethodEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
