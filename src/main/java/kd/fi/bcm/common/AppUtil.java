package kd.fi.bcm.common;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Which application a page runs in, by its app id / app number.
 */
public final class AppUtil {

    private AppUtil() {
    }

    /** Whether the app is the enterprise budget (EB) app. */
    public static boolean isEb(String appId) {
        return ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appId);
    }

    /** Whether the app is one of the budgeting (EPM) apps that share the model: EB, BGMD, BGBD, BGM. */
    public static boolean isEpmAppId(String appnum) {
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appnum);
    }
}
