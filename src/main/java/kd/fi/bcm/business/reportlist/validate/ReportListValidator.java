package kd.fi.bcm.business.reportlist.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A custom check on the reports selected in the report list before their status is changed:
 * implementations are registered as services (META-INF/services) and put, per report id they
 * reject, the message why.
 */
public abstract class ReportListValidator {

    private final Map<Long, String> result = new HashMap<>(16);

    /**
     * Checks the report rows, calling addError for each report rejected.
     */
    public abstract void validate(DynamicObject[] reports);

    protected void addError(long reportId, String message) {
        result.put(reportId, message);
    }

    /**
     * The rejected reports: report id to message.
     */
    public Map<Long, String> getResult() {
        return result;
    }
}
