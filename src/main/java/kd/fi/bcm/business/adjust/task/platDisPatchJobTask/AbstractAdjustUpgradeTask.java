package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Background task of an adjustment data upgrade: runs the upgrade and hands the caller's close back
 * "success", "count" (rows changed) or "message".
 */
public abstract class AbstractAdjustUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0);
        Map<String, Object> result = new HashMap<>(4);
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
    protected abstract int upgrade(Map<String, Object> params);

    /** Adds "field in ids" when the ids are a non-empty collection. */
    protected static void addIn(List<QFilter> filters, String field, Object ids) {
        if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }
}
