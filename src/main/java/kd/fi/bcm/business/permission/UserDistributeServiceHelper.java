package kd.fi.bcm.business.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The users that permissions and messages given to user groups reach.
 */
public class UserDistributeServiceHelper {

    private UserDistributeServiceHelper() {
    }

    /**
     * The members of the user groups (bos_usergroupstaff rows: usergroup, user), one row per
     * membership.
     */
    public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> groupIds) {
        return QueryServiceHelper.query("bos_usergroupstaff", "usergroup,user", new QFilter[]{new QFilter("usergroup", "in", groupIds)});
    }

    /**
     * The ids of the user groups the user is a member of (bos_usergroupstaff), as a set the
     * caller may add to.
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        Set<Long> groups = new HashSet<>(8);
        QueryServiceHelper.query("bos_usergroupstaff", "usergroup", new QFilter[]{new QFilter("user", "=", userId)})
                .forEach(row -> groups.add(row.getLong("usergroup")));
        return groups;
    }
}
