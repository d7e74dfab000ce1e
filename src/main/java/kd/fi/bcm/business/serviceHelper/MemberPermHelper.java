package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Model administration: a user administers a model when bcm_modelperm of the model lists the user
 * or one of the user's groups (modelpermentry.eusers); a super user administers every model.
 * Administrators are not limited by member permissions ("limited model list").
 */
public class MemberPermHelper {

    private MemberPermHelper() {
    }

    /**
     * The models the current user administers.
     */
    public static Set<Long> getLimitedModelListByUser() {
        return getAdminModels(RequestContext.get().getCurrUserId(), null);
    }

    /**
     * The models of the application the current user administers.
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return getAdminModels(RequestContext.get().getCurrUserId(), application);
    }

    public static Set<Long> getLimitedModelListByUser(String parentFormId, ApplicationTypeEnum application) {
        return getAdminModels(RequestContext.get().getCurrUserId(), application);
    }

    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        return getAdminModels(userId, null).contains(Long.parseLong(modelId));
    }

    /**
     * Whether the current user administers the model.
     */
    public static boolean isModelAdmin(long modelId) {
        return getAdminModels(RequestContext.get().getCurrUserId(), null).contains(modelId);
    }

    public static boolean isModelManager(long modelId) {
        return isModelAdmin(modelId);
    }

    /**
     * Whether the current user manages the application: a super user, or an administrator of any
     * of its models.
     */
    public static boolean isManager(ApplicationTypeEnum application) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || !getAdminModels(userId, application).isEmpty();
    }

    /**
     * The user and the user groups the user belongs to.
     */
    public static Set<Long> getUserAndGroupIds(long userId) {
        Set<Long> ids = new HashSet<>(8);
        ids.add(userId);
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id",
                new QFilter[]{new QFilter("user.id", "=", userId)})) {
            ids.add(row.getLong("usergroup.id"));
        }
        return ids;
    }

    private static Set<Long> getAdminModels(long userId, ApplicationTypeEnum application) {
        Set<Long> models = new HashSet<>(16);
        QFilter modelFilter = application == null ? null : new QFilter("reporttype", "=", application.getOIndex());
        if (PermissionServiceHelper.isSuperUser(userId)) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id",
                    modelFilter == null ? new QFilter[0] : new QFilter[]{modelFilter})) {
                models.add(row.getLong("id"));
            }
            return models;
        }
        QFilter filter = new QFilter("modelpermentry.eusers", "in", getUserAndGroupIds(userId));
        if (application != null) {
            filter.and(new QFilter("model.reporttype", "=", application.getOIndex()));
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_modelperm", "model.id", new QFilter[]{filter})) {
            models.add(row.getLong("model.id"));
        }
        return models;
    }
}
