package kd.fi.bcm.business.invest.sheet.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The logs of formula calculations on investment sheet cells (bcm_invformulalog: id, resformula = the formula
 * with its operands resolved, pformulalog = the log of the calculation steps).
 */
public class InvSheetEntryFormulaLog {

    private static final String LOG_ENTITY = "bcm_invformulalog";

    private InvSheetEntryFormulaLog() {
    }

    /** The log with the id; null when the id is null or there is no such log. */
    public static DynamicObject queryLogByLogId(Object logId) {
        if (logId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(LOG_ENTITY, "id,resformula,pformulalog",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(logId.toString()))});
    }
}
