package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.period.PeriodSettingHelper;

/**
 * Checks made before data is written to the cube.
 */
public class OlapDataVerifyServiceHelper {

    private OlapDataVerifyServiceHelper() {
    }

    /** Whether the org's data period is open for the scenario, year and period. */
    public static boolean checkPeriodOpenStatus(long modelId, String modelNum, String orgNumber, long scenarioId,
            long yearId, long periodId) {
        return PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus");
    }
}
