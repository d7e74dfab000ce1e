/*
 * Looks up a user's name in bos_user by id; the long overload converts the id to text and calls
 * the string one.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users (bos_user).
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /**
     * The user's name, empty when there is no such user.
     */
    public static String getUsernameByUserid(String userId) {
        // userId must be numeric; an unknown id gives an empty string, not null.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", Long.parseLong(userId))});
        return user == null ? "" : user.getString("name");
    }

    public static String getUsernameByUserid(long userId) {
        return getUsernameByUserid(String.valueOf(userId));
    }
}
