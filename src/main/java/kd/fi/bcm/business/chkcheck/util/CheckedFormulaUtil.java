package kd.fi.bcm.business.chkcheck.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of the validation formulas (bcm_chkformulasetting).
 */
public final class CheckedFormulaUtil {

    private CheckedFormulaUtil() {
    }

    /** Refuses a value of the field that another formula of the model (not the one of the id) already has. */
    public static void existsFormula(String field, Object value, String fieldName, long id, long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter(field, "=", value)).and(new QFilter("id", "!=", id));
        if (QueryServiceHelper.exists("bcm_chkformulasetting", new QFilter[]{filter})) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s“%2$s”已存在。", "CheckedFormulaUtil_0", "fi-bcm-business"),
                    fieldName, value));
        }
    }
}
