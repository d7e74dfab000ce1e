package kd.fi.bcm.business.permission;

import java.util.List;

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
}
