package kd.fi.bcm.business.dimension.datalock;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lock scopes (bcm_lockscope: model, scene, year, period member numbers, type "0" a lock range,
 * "1" the mark that the scopes of the scenario, year and period are archived).
 */
public class LockScopeServiceHelper {

    private LockScopeServiceHelper() {
    }

    /**
     * Whether the lock scopes of the scenario, year and period are archived.
     */
    public static boolean isExistArchiving(long modelId, String sceneNum, String yearNum, String periodNum) {
        return QueryServiceHelper.exists("bcm_lockscope", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scene", "=", sceneNum), new QFilter("year", "=", yearNum), new QFilter("period", "=", periodNum),
                new QFilter("type", "=", "1")});
    }

    /**
     * Whether the model has lock ranges.
     */
    public static boolean isExistLockDim(long modelId) {
        return QueryServiceHelper.exists("bcm_lockscope", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("type", "=", "0")});
    }
}
