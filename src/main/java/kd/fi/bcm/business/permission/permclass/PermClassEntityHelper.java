package kd.fi.bcm.business.permission.permclass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;

/**
 * Permission classes of business objects. An object (template, catalog, document, scheme, ...)
 * belongs to at most one class (bcm_permclass_entity: model, entityname, entityid, permclass);
 * users and user groups are authorised on classes (bcm_auth_info: model, users, authclass,
 * data_auth 0 none / 1 read / 2 read-write). An object without a class is open to everyone;
 * model administrators may write every object.
 */
public class PermClassEntityHelper {

    private static final String ENTITY = "bcm_permclass_entity";

    /**
     * Permission an object gives a user, as stored in bcm_auth_info.data_auth.
     */
    public enum PermClassEnum {
        NOPERM("0"), READONLY("1"), READWRITE("2");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private PermClassEntityHelper() {
    }

    /**
     * The objects of entityName in the model that belong to a class, grouped by the permission
     * (PermClassEnum value) they give the user.
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        long model = Long.parseLong(modelId);
        long user = Long.parseLong(userId);
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(user, modelId);
        Map<Long, String> classPerms = admin ? null : getClassPerms(model, user);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entityid,permclass.id", new QFilter[]{
                new QFilter("model", "=", model), new QFilter("entityname", "=", entityName)})) {
            String perm = admin ? PermClassEnum.READWRITE.getValue()
                    : classPerms.getOrDefault(row.getLong("permclass.id"), PermClassEnum.NOPERM.getValue());
            result.put(perm, row.getLong("entityid"));
        }
        return result;
    }

    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
        return getPermissionMap(entityName, modelId, userId);
    }

    /** The permission map of the given objects only. */
    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId, Collection<Long> entityIds) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        getPermissionMap(entityName, modelId, userId).entries().stream().filter(e -> entityIds.contains(e.getValue()))
                .forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    /** Whether the current user may change the object: its class (if it has one) gives neither no nor read-only permission. */
    public static boolean isHasWritePerm(String entityName, long modelId, Long entityId) {
        ArrayListMultimap<String, Long> perms = getPermissionMap(entityName, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId()));
        return !perms.get(PermClassEnum.NOPERM.getValue()).contains(entityId) && !perms.get(PermClassEnum.READONLY.getValue()).contains(entityId);
    }

    /**
     * Whether the object's class gives the current user read-only access.
     */
    /** Whether the current user holds only read permission on any of the records. */
    public static boolean isHasReadPerm(String entityName, Long modelId, Collection<Long> entityIds) {
        Collection<Long> readOnly = getPermissionMap(entityName, String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()))
                .get(PermClassEnum.READONLY.getValue());
        return entityIds.stream().anyMatch(readOnly::contains);
    }

    public static boolean isHasReadPerm(String entityName, Long modelId, long entityId) {
        return getPermissionMap(entityName, String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()))
                .get(PermClassEnum.READONLY.getValue()).contains(entityId);
    }

    /**
     * Limits a permission-class field to the classes of the model.
     */
    public static void setPermClassFilter(BasedataEdit permClassField, Object modelId) {
        permClassField.setQFilter(new QFilter("model", "=", Long.parseLong(String.valueOf(modelId))));
    }

    /**
     * Shows the class of the edited object in its "permclass" field (a shared member shows its
     * base member's class).
     */
    public static void loadPermClass(IDataModel model, Object modelId, boolean isShare) {
        DynamicObject data = model.getDataEntity();
        long id = isShare && data.get("copyfrom") instanceof DynamicObject ? data.getDynamicObject("copyfrom").getLong("id") : data.getLong("id");
        DynamicObject row = getPermissionClassEntity(model.getDataEntityType().getName(), id, modelId);
        if (row != null) {
            model.setValue("permclass", row.get("permclass"));
            model.setDataChanged(false);
        }
    }

    /**
     * Keeps the "permclass" field of the edited object as its class.
     */
    public static void savePermClass(IDataModel model, Object modelId, OperationStatus status) {
        savePermClass(model.getDataEntity(), Long.parseLong(String.valueOf(modelId)));
    }

    /**
     * Keeps the "permclass" field of the edited form as the class of the object entityId of
     * entityName.
     */
    public static void savePermClass(IDataModel model, String entityName, Long entityId, Object modelId, OperationStatus status) {
        savePermClass(entityName, entityId, Long.parseLong(String.valueOf(modelId)), model.getValue("permclass"));
    }

    /**
     * Keeps the "permclass" value of the object as its class; no value removes its class.
     */
    /** savePermClass for a record that holds its model. */
    public static void savePermClass(DynamicObject dyn) {
        Object model = dyn.get("model");
        savePermClass(dyn, model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : Long.parseLong(String.valueOf(model)));
    }

    public static void savePermClass(DynamicObject dyn, Long modelId) {
        savePermClass(dyn.getDataEntityType().getName(), dyn.getLong("id"), modelId, dyn.get("permclass"));
    }

    /**
     * Keeps permClass (a class row or its id) as the class of the object entityId of entityName;
     * no value removes its class.
     */
    public static void savePermClass(String entityName, Object entityId, long modelId, Object permClass) {
        long id = Long.parseLong(String.valueOf(entityId));
        long permClassId = permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id")
                : permClass == null ? 0L : Long.parseLong(permClass.toString());
        DynamicObject row = getPermissionClassEntity(entityName, id, modelId);
        if (permClassId == 0L) {
            if (row != null) {
                DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", row.getLong("id"))});
            }
            return;
        }
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("entityname", entityName);
            row.set("entityid", id);
        }
        row.set("permclass", permClassId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The class row of the object, null when it has no class.
     */
    public static DynamicObject getPermissionClassEntity(DynamicObject dyn) {
        return getPermissionClassEntity(dyn.getDataEntityType().getName(), dyn.getLong("id"), null);
    }

    public static DynamicObject getPermissionClassEntity(String entityName, Long entityId, Object modelId) {
        QFilter filter = new QFilter("entityname", "=", entityName).and(new QFilter("entityid", "=", entityId));
        if (modelId != null) {
            filter.and(new QFilter("model", "=", Long.parseLong(String.valueOf(modelId))));
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,entityname,entityid,permclass", new QFilter[]{filter});
    }

    /**
     * Removes the class links of the objects.
     */
    public static void deleteEntities(List<Long> entityIds, long modelId) {
        if (!entityIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("entityid", "in", entityIds)});
        }
    }

    /**
     * The classes of the model the current user may at least read.
     */
    public static Set<Long> getHasDataPermission(long modelId) {
        return classesWith(modelId, RequestContext.get().getCurrUserId(), PermClassEnum.READONLY.getValue());
    }

    /**
     * The classes of the model the current user may write.
     */
    public static Set<Long> getWriteDataPermission(String modelId, String field, String entityName) {
        return classesWith(Long.parseLong(modelId), RequestContext.get().getCurrUserId(), PermClassEnum.READWRITE.getValue());
    }

    /**
     * The classes of the model the current user may write.
     */
    public static Set<Long> getWriteDataPermission(String modelId) {
        return classesWith(Long.parseLong(modelId), RequestContext.get().getCurrUserId(), PermClassEnum.READWRITE.getValue());
    }

    /**
     * The permission (PermClassEnum value) the user has on the class.
     */
    public static String getDataPermission(String userId, String userType, String permClassId, String modelId) {
        return getClassPerms(Long.parseLong(modelId), Long.parseLong(userId)).getOrDefault(Long.parseLong(permClassId),
                PermClassEnum.NOPERM.getValue());
    }

    /**
     * The class link of the object (permclass.id, permclass.number), null without one.
     */
    public static DynamicObject getPermissionClass(String entityName, long modelId, Long entityId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,entityid,permclass.id,permclass.number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entityname", "=", entityName), new QFilter("entityid", "=", entityId)});
    }

    /**
     * Object id to its class link, for the objects that have one.
     */
    public static Map<Long, DynamicObject> batchGetPermissionClassByEntityAndId(long modelId, String entityName, Set<Long> entityIds) {
        Map<Long, DynamicObject> result = new HashMap<>(entityIds.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,entityid,permclass.id,permclass.number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entityname", "=", entityName), new QFilter("entityid", "in", entityIds)})) {
            result.put(row.getLong("entityid"), row);
        }
        return result;
    }

    private static Set<Long> classesWith(long modelId, long userId, String minPerm) {
        Set<Long> ids = new HashSet<>(8);
        getClassPerms(modelId, userId).forEach((id, perm) -> {
            if (perm.compareTo(minPerm) >= 0) {
                ids.add(id);
            }
        });
        return ids;
    }

    /**
     * The permission of one object for the user: read-write without a class or for
     * administrators, else what the user's authorisations give its class.
     */
    public static String getPermission(String entityName, long modelId, long entityId, long userId) {
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return PermClassEnum.READWRITE.getValue();
        }
        DynamicObject row = getPermissionClassEntity(entityName, entityId, modelId);
        if (row == null) {
            return PermClassEnum.READWRITE.getValue();
        }
        return getClassPerms(modelId, userId).getOrDefault(row.getDynamicObject("permclass").getLong("id"), PermClassEnum.NOPERM.getValue());
    }

    /**
     * Class id to the highest permission the user's or the user's groups' authorisations give.
     */
    private static Map<Long, String> getClassPerms(long modelId, long userId) {
        Map<Long, String> perms = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_auth_info", "authclass.id,data_auth", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("users", "in", MemberPermHelper.getUserAndGroupIds(userId))})) {
            perms.merge(row.getLong("authclass.id"), String.valueOf(row.getInt("data_auth")),
                    (a, b) -> a.compareTo(b) >= 0 ? a : b);
        }
        return perms;
    }

    /**
     * A filter on rows of the model's orgs (field entity) leaving out the orgs whose permission class gives the
     * current user no permission.
     */
    public static QFilter getNoPermMemberFilter(long modelId) {
        List<Long> noPerm = getPermissionMap("bcm_entitymembertree", String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get(PermClassEnum.NOPERM.getValue());
        return new QFilter("entity", "not in", new ArrayList<>(noPerm));
    }

    /** getDataPermission for a user type given as its index. */
    public static String getDataPermission(String userId, int userType, String permClassId, String modelId) {
        return getDataPermission(userId, String.valueOf(userType), permClassId, modelId);
    }

    /**
     * Keeps the "permclass" field of the edited form as the class of the object entityId of
     * entityName (its model in modelField, of the application appNum).
     */
    public static void saveDiscPermClass(IDataModel model, String entityName, long entityId, long modelId, OperationStatus status,
            String modelField, String appNum) {
        savePermClass(model, entityName, entityId, modelId, status);
    }

    /**
     * savePermClass for the record, and a distribute log row of its class change (added, modified or deleted;
     * none when the class stays) with the record's number and name under the distributed object.
     */
    /**
     * savePermClassAndLog of a record that keeps its class under another field: the class is taken from
     * that field into permclass first.
     */
    public static void savePermClassAndLog(DynamicObject dyn, long modelId, String appId,
            DataPermLogMultiLangEnum distributeObject, String permClassField) {
        if (!"permclass".equals(permClassField) && dyn.getDataEntityType().getProperties().containsKey(permClassField)
                && dyn.getDataEntityType().getProperties().containsKey("permclass")) {
            dyn.set("permclass", dyn.get(permClassField));
        }
        savePermClassAndLog(dyn, modelId, appId, distributeObject);
    }

    public static void savePermClassAndLog(DynamicObject dyn, long modelId, String appId,
            DataPermLogMultiLangEnum distributeObject) {
        DynamicObject old = getPermissionClassEntity(dyn.getDataEntityType().getName(), dyn.getLong("id"), modelId);
        long oldClass = old == null ? 0L : old.getLong("permclass");
        Object value = dyn.get("permclass");
        long newClass = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
                : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
        savePermClass(dyn, modelId);
        if (oldClass == newClass) {
            return;
        }
        DataPermLogMultiLangEnum operation = oldClass == 0L
                ? DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew
                : newClass == 0L ? DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE
                : DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY;
        DynamicObject permClass = QueryServiceHelper.queryOne("bcm_permissionclass", "number",
                new QFilter[]{new QFilter("id", "=", newClass == 0L ? oldClass : newClass)});
        Object name = dyn.get("name");
        DataPermLogHelper.batchInsertDataPermLog(Collections.singletonList(
                DataPermLogHelper.newPermClassDistributeLog(modelId, "", dyn.getString("number"),
                        name == null ? "" : name.toString(), permClass == null ? "" : permClass.getString("number"),
                        distributeObject.getOperateName(), operation.getOperateName(), appId)));
    }
}
