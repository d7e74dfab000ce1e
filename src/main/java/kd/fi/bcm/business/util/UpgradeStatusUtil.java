package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Upgrade state of models: bcm_upgradecontent lists models with an upgrade status
 * (entryentity.model, entryentity.status, "1" done); a listed model whose status is not done is not
 * upgraded yet, every other model is.
 */
public class UpgradeStatusUtil {

    private UpgradeStatusUtil() {
    }

    public static Set<Long> getUnUpgradeModels() {
        Set<Long> ids = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_upgradecontent", "entryentity.model.id,entryentity.status",
                new QFilter[]{new QFilter("entryentity.status", "!=", "1")})) {
            if (row.getLong("entryentity.model.id") != 0L) {
                ids.add(row.getLong("entryentity.model.id"));
            }
        }
        return ids;
    }

    public static Set<Long> getUpgradesModelIds() {
        Set<Long> unUpgraded = getUnUpgradeModels();
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id", new QFilter[0])) {
            if (!unUpgraded.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
