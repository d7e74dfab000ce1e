// Stand-in for the host platform's user service (kd.bos): users are rows of entity bos_user.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import standin.DataStore;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The stored fields of each user found, in the order of the ids. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Long id : userIds) {
            Map<String, Object> row = DataStore.get().row("bos_user", id);
            if (row != null) {
                list.add(new LinkedHashMap<>(row));
            }
        }
        return list;
    }

    public static String getUsernameByUserid(Object userId) {
        Map<String, Object> row = DataStore.get().row("bos_user", DataStore.Values.plain(userId));
        return row == null || row.get("name") == null ? null : String.valueOf(row.get("name"));
    }
}
