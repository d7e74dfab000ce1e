package kd.fi.bcm.business.permission.permclass;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * Lookups of objects by the permission their classes give the current user.
 */
public class PermClassCache {

    private static final String KEY_PREFIX = "bcm_permclasscache_";

    private PermClassCache() {
    }

    /**
     * Keeps the current user's permissions on the entity's objects in the page cache (object id
     * to PermClassEnum value).
     */
    public static void cachePermission(IPageCache pageCache, String entityName, String modelId) {
        Map<String, String> perms = new HashMap<>(16);
        PermClassEntityHelper.getPermissionMap(entityName, modelId, String.valueOf(RequestContext.get().getCurrUserId()))
                .forEach((perm, id) -> perms.put(String.valueOf(id), perm));
        pageCache.put(KEY_PREFIX + entityName, JSON.toJSONString(perms));
    }

    public static void removePermissionCache(IPageCache pageCache, String entityName) {
        pageCache.remove(KEY_PREFIX + entityName);
    }

    /**
     * The objects of the entity in the model whose class gives the current user one of the
     * permissions.
     */
    public static Set<Long> getPermClassIds(long modelId, String entityName, DataTypeEnum... types) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId()));
        Set<Long> ids = new HashSet<>(16);
        for (DataTypeEnum type : types) {
            ids.addAll(map.get(type.getIndex()));
        }
        return ids;
    }

    /**
     * The ids of the rows (objects of one entity) the current user may see: those whose class
     * gives at least read access, or that have no class. The user's permissions are taken from
     * the page cache (kept by cachePermission), else read for the page's model (KEY_MODEL_ID).
     */
    public static Set<Long> getPermissionIds(IPageCache pageCache, Collection<DynamicObject> rows) {
        Set<Long> ids = new HashSet<>(16);
        if (rows == null || rows.isEmpty()) {
            return ids;
        }
        String entityName = rows.iterator().next().getDataEntityType().getName();
        String cached = pageCache.get(KEY_PREFIX + entityName);
        if (cached == null) {
            String modelId = pageCache.get("KEY_MODEL_ID");
            if (modelId == null) {
                rows.forEach(row -> ids.add(row.getLong("id")));
                return ids;
            }
            cachePermission(pageCache, entityName, modelId);
            cached = pageCache.get(KEY_PREFIX + entityName);
        }
        Map<?, ?> perms = JSON.parseObject(cached, Map.class);
        for (DynamicObject row : rows) {
            Object perm = perms.get(String.valueOf(row.getLong("id")));
            if (perm == null || !PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(String.valueOf(perm))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
