package kd.fi.bcm.formplugin.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Checks on the roles of an application.
 */
public class RolePermUtils {

    private RolePermUtils() {
    }

    /**
     * The application's built-in admin role may not be disabled.
     */
    public static void throwAdQryProhibitDisable(ApplicationTypeEnum app) {
        throw new KDBizException(String.format(ResManager.loadKDString("%s的预置管理员角色不允许禁用。",
                "RolePermUtils_0", "fi-bcm-formplugin"), app.getName()));
    }
}
