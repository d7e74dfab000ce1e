package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * The conversion status of organisations (convertstatus of bcm_mergecontrolstatus).
 */
public class ConvertStatusHelper {

    /** Not converted since the data last changed. */
    private static final String NOT_CONVERTED = "A";

    private ConvertStatusHelper() {
    }

    /**
     * Marks the organisation as not converted at the scenario, year and period after its data
     * changed (source names what changed it, e.g. Rpt for a report save), so it is converted again.
     */
    public static void resetConvertStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, String source) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(McStatus.ENTITY, "id,convertstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("org", "=", orgId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)});
        for (DynamicObject row : rows) {
            row.set("convertstatus", NOT_CONVERTED);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
