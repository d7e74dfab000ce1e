// Stand-in for the host platform's licence service helper (kd.bos): the licensed product version. No setting changes it,
// so the licence checks that depend on the version always run (and the stand-in licence service refuses them).
// The licence service itself always refuses: no user is in a licensed group, no module of an app is licensed.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String PRODUCT_VERSION = "4.0";

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /** Whether the user is in the licence group: the stand-in licence service always refuses. */
    public static LicenseCheckResult checkUserInGroup(long userId, String groupId) {
        return new LicenseCheckResult(false,
                String.format("用户%s不在许可分组%s中。", userId, groupId));
    }

    /** Whether the module of the app is licensed: the stand-in licence service always refuses. */
    public static LicenseCheckResult checkModule(String appId, String moduleId) {
        return new LicenseCheckResult(false,
                String.format("应用%s的模块%s没有许可。", appId, moduleId));
    }
}
