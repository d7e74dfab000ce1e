package kd.fi.bcm.business.adjust.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each user's own settings for adjustment entries of a model (bcm_adjustuserconfig: model, user,
 * the chosen export plan, ...).
 */
public class AdjustUserConfigHelper {

    private static final String USER_CONFIG = "bcm_adjustuserconfig";

    private AdjustUserConfigHelper() {
    }

    /**
     * The user's settings row with the selected fields, null when the user has none.
     */
    public static DynamicObject queryAdjustUserConfig(Long modelId, Long userId, String selectFields) {
        return QueryServiceHelper.queryOne(USER_CONFIG, selectFields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("user", "=", userId)});
    }
}
