package kd.fi.bcm.business.integration.di.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Services of the data integration (DI) runs.
 */
public class DIIntegrateServiceHelper {

    private DIIntegrateServiceHelper() {
    }

    /**
     * The collect status of the execution records (bcm_isschemeexecuterec) of the orgs and schemes for the members,
     * keyed "schemeId_orgId"; pairs without a record are absent.
     */
    public static Map<String, String> collectRecordStatus(Long modelId, List<Long> entityIds, Long scenarioId,
            long yearId, long periodId, long currencyId, List<Long> schemeIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId).and("fy", "=", yearId).and("period", "=", periodId)
                .and("currency", "=", currencyId).and("org", "in", entityIds).and("scheme", "in", schemeIds);
        Map<String, String> status = new HashMap<>(16);
        for (DynamicObject rec : QueryServiceHelper.query("bcm_isschemeexecuterec", "scheme,org,collectstatus",
                new QFilter[]{filter})) {
            status.put(rec.getLong("scheme") + "_" + rec.getLong("org"), rec.getString("collectstatus"));
        }
        return status;
    }
}
