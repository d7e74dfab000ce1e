package kd.fi.bcm.business.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission on a model (bcm_model) as a whole: the model exists and the current user administers
 * it or holds data permission on it.
 */
public class ModelPermHelper {

    private ModelPermHelper() {
    }

    public static boolean hasModelPerm(long modelId) {
        if (!QueryServiceHelper.exists("bcm_model", new QFilter[]{new QFilter("id", "=", modelId)})) {
            return false;
        }
        if (MemberPermHelper.isModelAdmin(modelId)) {
            return true;
        }
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "bcm_model");
        return result.hasAllDimObjPerm() || result.getHasPermDimObjs().contains(modelId);
    }
}
