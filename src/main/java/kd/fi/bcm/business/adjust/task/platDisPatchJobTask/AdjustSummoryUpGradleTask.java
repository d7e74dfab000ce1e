/*
 * Recomputes summoney for every loaded data row of the model and saves all of them. Each loaded
 * row is counted, whether or not its value changed. Id lists that are absent or empty add no
 * filter, so that dimension is left unnarrowed.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Background task: gives the adjustment data rows of the model in the years, periods and
 * scenarios (params "modelId", "yearIds", "periodIds", "scenarioIds") their signed amount
 * (summoney, debit less credit).
 */
public class AdjustSummoryUpGradleTask extends AbstractAdjustUpgradeTask {

    @Override
    protected int upgrade(Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("model", "=", LongUtil.toLong(params.get("modelId"))));
        addIn(filters, "year", params.get("yearIds"));
        addIn(filters, "period", params.get("periodIds"));
        addIn(filters, "scenario", params.get("scenarioIds"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,debit,credit,summoney", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            // A missing debit or credit counts as zero. For example, debit 100 with a null credit
            // gives summoney 100, and a null debit with credit 30 gives -30.
            row.set("summoney", nvl(row.getBigDecimal("debit")).subtract(nvl(row.getBigDecimal("credit"))));
        }
        SaveServiceHelper.save(rows);
        return rows.length;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
