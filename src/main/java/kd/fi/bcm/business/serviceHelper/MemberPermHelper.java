package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;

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

    public static boolean isManager(ApplicationTypeEnum application, String parentFormId) {
        return isManager(application);
    }

    /**
     * Refuses unless the current user may write the org, or (with a parent given) its parent.
     */
    public static void checkEntityMemberPerm(long parentId, long entityId, long modelId, long dimensionId, Integer entityPerm,
                                             Integer parentPerm) {
        int write = PermEnum.READWRITE.getValue();
        boolean ok = entityPerm != null && entityPerm == write || parentId != 0L && parentPerm != null && parentPerm == write;
        if (!ok) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", entityId)});
            throw new KDBizException(String.format(ResManager.loadKDString("没有组织“%s”的写入权限。", "MemberPermHelper_0",
                    "fi-bcm-business"), org == null ? String.valueOf(entityId) : org.getString("number")));
        }
    }

    /**
     * Member number to the current user's permission (PermEnum value) on the dimension's members.
     */
    public static Map<String, Integer> getMemberPermission(String memberEntity, long dimensionId, Object modelId) {
        return memberPermission(memberEntity, dimensionId, Long.parseLong(String.valueOf(modelId)), false);
    }

    /**
     * Like getMemberPermission, only the members without write permission.
     */
    public static Map<String, Integer> getNoPermAndReadPermission(String memberEntity, long dimensionId, Object modelId) {
        return memberPermission(memberEntity, dimensionId, Long.parseLong(String.valueOf(modelId)), true);
    }

    /**
     * A filter on field (a model) keeping the models of the application the current user
     * administers or may open the page on.
     */
    public static QFilter getModelPermFilter(String field, String entityNumber, ApplicationTypeEnum application) {
        Set<Long> models = getLimitedModelListByUser(application);
        models.addAll(BcmFunPermissionHelper.getEffectiveByPermModel(entityNumber, application));
        return new QFilter(field, "in", models);
    }

    /**
     * Parent id to the ids of its children, over rows with id and parent.
     */
    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection rows) {
        Map<Long, List<Long>> relation = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            Object parent = row.get("parent");
            long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : row.getLong("parent");
            relation.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row.getLong("id"));
        }
        return relation;
    }

    private static Map<String, Integer> memberPermission(String memberEntity, long dimensionId, long modelId, boolean onlyNotWritable) {
        QFilter filter = new QFilter("model", "=", modelId);
        if ("bcm_userdefinedmembertree".equals(memberEntity)) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        PermPackageList perms = PermissionServiceImpl.getInstance(modelId).getDimPermSet(dimensionId);
        Map<String, Integer> result = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,number", new QFilter[]{filter})) {
            int perm = perms.getPermEnum(row.getLong("id")).getValue();
            if (!onlyNotWritable || perm != PermEnum.READWRITE.getValue()) {
                result.put(row.getString("number"), perm);
            }
        }
        return result;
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
