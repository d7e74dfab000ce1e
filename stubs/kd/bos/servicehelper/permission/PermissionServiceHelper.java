// Stand-in for the host platform's permission service (kd.bos): checks against _context.permissions of the data file (see DataStore).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermDimObjResult;
import standin.DataStore;
import standin.DataStore.Values;

public class PermissionServiceHelper {

    private static Map<?, ?> permissions() {
        Object p = DataStore.get().context().get("permissions");
        return p instanceof Map ? (Map<?, ?>) p : Map.of();
    }

    private static List<Map<?, ?>> grants() {
        List<Map<?, ?>> list = new ArrayList<>();
        Object g = permissions().get("grants");
        if (g instanceof List) {
            for (Object o : (List<?>) g) {
                if (o instanceof Map) {
                    list.add((Map<?, ?>) o);
                }
            }
        }
        return list;
    }

    private static boolean fits(Map<?, ?> grant, String key, Object value) {
        Object g = grant.get(key);
        return g == null || "*".equals(g) || Values.equal(g, value);
    }

    public static boolean isSuperUser(long userId) {
        Object su = permissions().get("superUsers");
        return su instanceof List && ((List<?>) su).stream().anyMatch(u -> Values.equal(u, userId));
    }

    /** 1 when the user is a super user or a grant fits every given fact, else 0. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return 1;
        }
        for (Map<?, ?> g : grants()) {
            if (fits(g, "userId", userId) && fits(g, "dimType", dimType) && fits(g, "dimId", dimId) && fits(g, "app", appId)
                    && fits(g, "entity", entityNum) && fits(g, "perm", permItemId)) {
                return 1;
            }
        }
        return 0;
    }

    /** Whether the user holds the permission item of the entity in the app (on any dimension object). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return true;
        }
        for (Map<?, ?> g : grants()) {
            if (fits(g, "userId", userId) && fits(g, "app", appId) && fits(g, "entity", entityNum) && fits(g, "perm", permItemId)) {
                return true;
            }
        }
        return false;
    }

    /** All objects when a grant of that dimension type leaves out dimId (or the user is a super user), else the granted ids. */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return dimObjs(userId, dimType, null, null, null);
    }

    /** The dimension objects on which the user holds the permission item of the entity in the app. */
    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return dimObjs(userId, null, appId, entityNum, permItemId);
    }

    private static HasPermDimObjResult dimObjs(long userId, String dimType, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermDimObjResult(true, null);
        }
        List<Long> ids = new ArrayList<>();
        for (Map<?, ?> g : grants()) {
            if (fits(g, "userId", userId) && (dimType == null || fits(g, "dimType", dimType)) && (appId == null || fits(g, "app", appId))
                    && (entityNum == null || fits(g, "entity", entityNum)) && (permItemId == null || fits(g, "perm", permItemId))) {
                if (g.get("dimId") == null) {
                    return new HasPermDimObjResult(true, null);
                }
                long id = Values.toNumber(g.get("dimId")).longValue();
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return new HasPermDimObjResult(false, ids);
    }
}
