package kd.fi.bcm.business.permission.power;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * Power users of a model: the super users and the model's administrators, to whom the data status
 * checks apply.
 */
public class PowerUserServiceHelper {

    private PowerUserServiceHelper() {
    }

    /**
     * Whether the current user is a power user of the model, found once a request.
     */
    public static boolean isPowerUserThreadCache(long modelId) {
        long userId = RequestContext.get().getCurrUserId();
        Boolean power = ThreadCache.get("bcm_poweruser_" + userId + "_" + modelId,
                () -> PermissionServiceHelper.isSuperUser(userId) || MemberPermHelper.isModelAdmin(modelId));
        return power;
    }
}
