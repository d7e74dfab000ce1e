package kd.fi.bcm.business.invest.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Share cases (bcm_invsharecase) for the current user.
 */
public class InvShareCaseHelper {

    private InvShareCaseHelper() {
    }

    /**
     * Whether the current user may only read the case: the case is gone, or the user is neither its creator nor a
     * super user.
     */
    public static boolean isReadOnly(InvShareCase shareCase) {
        if (!QueryServiceHelper.exists("bcm_invsharecase", new QFBuilder("id", "=", shareCase.getId()).toArray())) {
            return true;
        }
        long userId = RequestContext.get().getCurrUserId();
        return shareCase.getCreatorId() != userId && !PermissionServiceHelper.isSuperUser(userId);
    }
}
