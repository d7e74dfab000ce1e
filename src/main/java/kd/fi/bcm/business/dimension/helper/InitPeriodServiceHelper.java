package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Initial periods of organisations: the period an organisation's data starts from, marked on its
 * period management record (bcm_periodmanageentity.isinitperiod).
 */
public class InitPeriodServiceHelper {

    private InitPeriodServiceHelper() {
    }

    /**
     * True when the period of the year with the number is the organisation's initial period in
     * the scenario.
     */
    public static boolean isInitPeriod(long modelId, long orgId, long scenarioId, String fyNumber, long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", orgId)});
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", fyNumber)});
        if (org == null || fy == null) {
            return false;
        }
        DynamicObject record = QueryServiceHelper.queryOne("bcm_periodmanageentity", "isinitperiod", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", fy.getLong("id")),
                new QFilter("period", "=", periodId), new QFilter("orgnumber", "=", org.getString("number"))});
        return record != null && record.getBoolean("isinitperiod");
    }
}
