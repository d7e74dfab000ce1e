package kd.fi.bcm.business.innertrade.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The extension reports the inner trade data comes from.
 */
public class IntrReportHelper {

    private IntrReportHelper() {
    }

    /** The org's report of the template in the scenario, year and period, with its last modifier; null if none. */
    public static DynamicObject getExtReport(long modelId, long templateId, long orgId, long scenarioId, long yearId,
            long periodId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "=", templateId);
        filter.and("entity", "=", orgId);
        filter.and("scene", "=", scenarioId);
        filter.and("fyear", "=", yearId);
        filter.and("period", "=", periodId);
        return QueryServiceHelper.queryOne("bcm_reportentity", "id,modifier.id,modifytime", new QFilter[]{filter});
    }
}
