package kd.fi.bcm.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Checks of what a model already holds, for settings that an earlier version of the model set otherwise.
 */
public class UpgradeUtil {

    private UpgradeUtil() {
    }

    /**
     * Whether the model's period dimension already holds dynamically calculated periods (summary periods whose
     * storage type is dynamic calculation), so that dynamic calculation of periods is on by another way.
     */
    public static boolean existPeriodInfoForModel(long modelId) {
        return QueryServiceHelper.exists("bcm_periodmembertree", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("storagetype", "=", StorageTypeEnum.DYNAMIC.index)});
    }
}
