package kd.fi.bcm.formplugin.perm;

import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Permission rules of the model administration screens.
 */
public class ModelPermCommon {

    private ModelPermCommon() {
    }

    /**
     * Whether the current user administers models of the application: a super user, or the administrator of a
     * model of the application.
     */
    public static boolean isSysAdmin(ApplicationTypeEnum application) {
        return MemberPermHelper.isManager(application);
    }
}
