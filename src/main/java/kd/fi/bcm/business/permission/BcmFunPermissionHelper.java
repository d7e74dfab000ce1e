package kd.fi.bcm.business.permission;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Function permissions granted per model: which models a user may use a page (entity) on, asked
 * of the host permission service with the model as the isolation object.
 */
public class BcmFunPermissionHelper {

    /**
     * The permission item of viewing a page.
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * The built-in admin role id of each application, read from the setting "bcm.adminrole.<app
     * number>" on each use; an application without the setting has none.
     */
    public static final Map<ApplicationTypeEnum, String> APP2ADMINROLEID = new AbstractMap<ApplicationTypeEnum, String>() {
        @Override
        public Set<Entry<ApplicationTypeEnum, String>> entrySet() {
            Set<Entry<ApplicationTypeEnum, String>> entries = new LinkedHashSet<>(8);
            for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
                String roleId = ConfigurationUtil.getString("bcm.adminrole." + app.getAppnum());
                if (roleId != null && !roleId.isEmpty()) {
                    entries.add(new SimpleImmutableEntry<>(app, roleId));
                }
            }
            return entries;
        }
    };

    private BcmFunPermissionHelper() {
    }

    /**
     * The models, by application, on which the current user may view the page.
     */
    public static Map<ApplicationTypeEnum, Set<Long>> getEffectiveByPermModel(String entityId) {
        Map<ApplicationTypeEnum, Set<Long>> result = new EnumMap<>(ApplicationTypeEnum.class);
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id,reporttype", new QFilter[0])) {
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
            if (hasPerm(userId, model.getLong("id"), app, entityId, VIEW_PERM_ITEM)) {
                result.computeIfAbsent(app, k -> new HashSet<>(8)).add(model.getLong("id"));
            }
        }
        return result;
    }

    public static Set<Long> getEffectiveByPermModel(String entityId, ApplicationTypeEnum application) {
        return getRoleModel(RequestContext.get().getCurrUserId(), "bcm_model", application, entityId, VIEW_PERM_ITEM);
    }

    /**
     * The models of the application on which the user's roles grant permItem of the page.
     */
    public static Set<Long> getRoleModel(long userId, String isolationEntity, ApplicationTypeEnum application, String entityId,
                                         String permItem) {
        Set<Long> result = new HashSet<>(8);
        for (DynamicObject model : QueryServiceHelper.query(isolationEntity, "id", new QFilter[]{
                new QFilter("reporttype", "=", application.getOIndex())})) {
            if (hasPerm(userId, model.getLong("id"), application, entityId, permItem)) {
                result.add(model.getLong("id"));
            }
        }
        return result;
    }

    /**
     * The models of the isolation entity on which the user's roles grant permItem of the page, as getRoleModel; the
     * two flags are taken but not read (the tree tells nothing of them).
     */
    public static Set<Long> getFuncAuthModel(long userId, String isolationEntity, ApplicationTypeEnum application,
                                             String entityId, String permItem, Boolean flag1, Boolean flag2) {
        return getRoleModel(userId, isolationEntity, application, entityId, permItem);
    }

    /**
     * Whether the current user may view the page on the model.
     */
    public static boolean isHasModelFuncPermToPage(long modelId, String entityId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        return model != null && hasPerm(RequestContext.get().getCurrUserId(), modelId,
                ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype")), entityId, VIEW_PERM_ITEM);
    }

    /**
     * Makes the user an administrator of the model (all of its permissions): the user is added to
     * the model's bcm_modelperm administrators.
     */
    public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum application) {
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("bcm_modelperm", "id,model,username,modelpermentry,modelpermentry.eusers",
                new QFilter[]{new QFilter("model", "=", Long.parseLong(modelId))});
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
            modelPerm.set("model", Long.parseLong(modelId));
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", Long.parseLong(userId))});
            modelPerm.set("username", user == null ? null : user.getString("name"));
        }
        DynamicObjectCollection admins = modelPerm.getDynamicObjectCollection("modelpermentry");
        for (DynamicObject admin : admins) {
            Object eusers = admin.get("eusers");
            long id = eusers instanceof DynamicObject ? ((DynamicObject) eusers).getLong("id") : admin.getLong("eusers");
            if (id == Long.parseLong(userId)) {
                return;
            }
        }
        admins.addNew().set("eusers", Long.parseLong(userId));
        SaveServiceHelper.save(new DynamicObject[]{modelPerm});
    }

    /**
     * Checks the function permission of an operation (key) of the page (entityNum) on the model:
     * the operation's permission item comes from BcmPermSingleModel ("entity@item"); an operation
     * without one needs no permission. Throws when the user lacks it.
     */
    public static void checkPerm(String key, String entityNum, Long modelId, Long userId, String bizAppId) {
        Map<String, String> items = BcmPermSingleModel.getInstance().getPermitem().get(entityNum);
        String item = items == null ? null : items.get(key);
        if (item == null) {
            return;
        }
        String[] perm = item.split("@");
        if (PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId == null ? 0L : modelId,
                AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0], perm[1]) == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "BcmFunPermissionHelper_0", "fi-bcm-business", new Object[0]));
        }
    }

    /** The user field of the function permission rows (perm_userperm) getAllHasPermModel reads. */
    public static final String USERFIELD = "user.id";

    /**
     * The models on which permissions are granted directly (perm_userperm rows on DIM_BCM_MODEL)
     * matching the filters, e.g. those of a user.
     */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {
        QFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = new QFilter("dimtype", "=", "DIM_BCM_MODEL");
        Set<Long> models = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org.id", all)) {
            models.add(row.getLong("org.id"));
        }
        return models;
    }

    /**
     * The models a report-management administrator works on: report and public models.
     */
    public static QFilter getRptAdminModelQFilter() {
        return new QFilter("reporttype", "in", Arrays.asList(ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()));
    }

    private static boolean hasPerm(long userId, long modelId, ApplicationTypeEnum app, String entityId, String permItem) {
        return PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId,
                AppMetadataCache.getAppInfo(app.getAppnum()).getId(), entityId, permItem) != 0;
    }

    /**
     * Whether the user's view of a report is held to the management (submit) status of the
     * organisations: every user but those with root permission on the model.
     */
    public static boolean needCheckMGStatus(long userId, long modelId) {
        return !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }
}
