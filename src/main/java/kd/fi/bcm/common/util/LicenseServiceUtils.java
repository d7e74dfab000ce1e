package kd.fi.bcm.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * The module's licence checks, asked of the host's licence service: whether a user is in the
 * licence group, and whether a licence module of an app is granted.
 */
public class LicenseServiceUtils {

    /** The licence group whose users may use the licensed tools. */
    public static final String xhGroupId = "xhGroupId";

    public static final String CM_ULTRA = "CM_ULTRA";

    public static final String RPT_ULTRA = "RPT_ULTRA";

    public static final String EPMC_ULTRA = "EPMC_ULTRA";

    public static final String FIDM_ULTRA = "FIDM_ULTRA";

    public static final String FAR_ULTRA = "FAR_ULTRA";

    private LicenseServiceUtils() {
    }

    public static LicenseCheckResult checkUserInGroup(long userId, String groupId) {
        return LicenseServiceHelper.checkUserInGroup(userId, groupId);
    }

    public static LicenseCheckResult checkLicenseModules(String appId, String moduleId) {
        return LicenseServiceHelper.checkModule(appId, moduleId);
    }
}
