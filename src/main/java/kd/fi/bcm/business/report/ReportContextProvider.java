package kd.fi.bcm.business.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The audit-trail and process members of a model with the data sources they take data from
 * ("datasource": the codes of DataSourceEnum, several joined in one text).
 */
public class ReportContextProvider {

    private ReportContextProvider() {
    }

    public static DynamicObjectCollection getDataSourceAT(long modelId) {
        return QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    public static DynamicObjectCollection getDataSourceBp(long modelId) {
        return QueryServiceHelper.query("bcm_processmembertree", "number,datasource",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }
}
