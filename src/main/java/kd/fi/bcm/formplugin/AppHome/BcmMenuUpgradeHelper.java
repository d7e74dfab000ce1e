package kd.fi.bcm.formplugin.AppHome;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The menu-upgrade descriptions of an app (bcm_menuupgrade: appnum, description) that a user has
 * not seen yet; bcm_menuupgradeuser (user, menuupgrade) records the ones shown to each user.
 */
public class BcmMenuUpgradeHelper {

    private static final String UPGRADE = "bcm_menuupgrade";

    private static final String SEEN = "bcm_menuupgradeuser";

    private BcmMenuUpgradeHelper() {
    }

    /**
     * The descriptions of the app's menu upgrades the user has not seen, oldest first, one per
     * line ("" when none). They are recorded as seen by the user, so each is shown once.
     */
    public static String getMenuUpgradeDescription(long userId, String appNum) {
        Set<Long> seen = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(SEEN, "menuupgrade", new QFilter[]{new QFilter("user", "=", userId)})) {
            seen.add(row.getLong("menuupgrade"));
        }
        StringBuilder text = new StringBuilder();
        List<DynamicObject> records = new ArrayList<>(4);
        for (DynamicObject upgrade : QueryServiceHelper.query(UPGRADE, "id,description",
                new QFilter[]{new QFilter("appnum", "=", appNum)}, "id")) {
            if (seen.contains(upgrade.getLong("id"))) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(upgrade.getString("description"));
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SEEN);
            record.set("user", userId);
            record.set("menuupgrade", upgrade.getLong("id"));
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        return text.toString();
    }
}
