// Stand-in for the host platform's user settings service (kd.bos): rows {id, user, key, setting} of entity bos_usersetting.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.DataStore;
import standin.DataStore.Values;

public class UserConfigServiceHelper {

    private static Map<String, Object> find(long userId, String key) {
        if (!DataStore.get().hasEntity("bos_usersetting")) {
            return null;
        }
        for (Map<String, Object> r : DataStore.get().rows("bos_usersetting")) {
            if (Values.equal(r.get("user"), userId) && key.equals(r.get("key"))) {
                return r;
            }
        }
        return null;
    }

    public static String getSetting(long userId, String key) {
        Map<String, Object> r = find(userId, key);
        return r == null || r.get("setting") == null ? null : r.get("setting").toString();
    }

    public static void setSetting(long userId, String key, String setting) {
        Map<String, Object> r = find(userId, key);
        Map<String, Object> row = r == null ? new LinkedHashMap<>() : new LinkedHashMap<>(r);
        if (r == null) {
            row.put("id", DataStore.get().newId());
            row.put("user", userId);
            row.put("key", key);
        }
        row.put("setting", setting);
        DataStore.get().put("bos_usersetting", new com.alibaba.fastjson.JSONObject(row));
    }

    public static void clearSetting(long userId, String key) {
        Map<String, Object> r = find(userId, key);
        if (r != null) {
            DataStore.get().remove("bos_usersetting", r.get("id"));
        }
    }
}
