package kd.fi.bcm.business.export;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the dimension member exports.
 */
public class ExportUtil {

    private ExportUtil() {
    }

    /**
     * The model's rate accounts (id, number, name) in member order: ClosingRate, AverageRate, UserdefinedRate and
     * the user-defined rates under it (UserdefinedRate01, ...).
     */
    public static DynamicObjectCollection getAllRates(long modelId) {
        QFilter rates = new QFilter("number", "in", new String[]{"ClosingRate", "AverageRate"});
        rates.or(new QFilter("number", "like", "UserdefinedRate%"));
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(rates);
        return QueryServiceHelper.query("bcm_accountmembertree", "id,number,name", new QFilter[]{filter}, "dseq");
    }
}
