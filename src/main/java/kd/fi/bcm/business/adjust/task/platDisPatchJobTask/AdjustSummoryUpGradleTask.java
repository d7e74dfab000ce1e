package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Background task: gives the adjustment data rows of the model in the years, periods and
 * scenarios (params "modelId", "yearIds", "periodIds", "scenarioIds") their signed amount
 * (summoney, debit less credit).
 */
public class AdjustSummoryUpGradleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0);
        Map<String, Object> result = new java.util.HashMap<>(4);
        try {
            result.put("count", upgrade(params));
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        feedbackProgress(100);
        // the caller's close back reads "success" (and "message")
        feedbackCustomdata(result);
    }

    /** Does the upgrade, giving the number of rows changed. */
    private int upgrade(Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("model", "=", LongUtil.toLong(params.get("modelId"))));
        addIn(filters, "year", params.get("yearIds"));
        addIn(filters, "period", params.get("periodIds"));
        addIn(filters, "scenario", params.get("scenarioIds"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,debit,credit,summoney", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            row.set("summoney", nvl(row.getBigDecimal("debit")).subtract(nvl(row.getBigDecimal("credit"))));
        }
        SaveServiceHelper.save(rows);
        return rows.length;
    }

    private static void addIn(List<QFilter> filters, String field, Object ids) {
        if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
