package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Services of report records.
 */
public final class ReportServiceHelper {

    private static final String CURRENCY_MEMBER = "bcm_currencymembertree";

    private ReportServiceHelper() {
    }

    /**
     * The currency member of the model standing for a base-data currency (bd_currency, matched
     * by number); when the id is already one of the model's currency members, that member.
     */
    public static DynamicObject loadCurrencyMemberByDBCurrency(Object currencyId, Object modelId) {
        return loadCurrencyMemberByDBCurrency(currencyId, modelId, "id,number,name,dimension");
    }

    public static DynamicObject loadCurrencyMemberByDBCurrency(Object currencyId, Object modelId, String selectFields) {
        if (currencyId == null || modelId == null) {
            return null;
        }
        Object model = modelId instanceof DynamicObject ? ((DynamicObject) modelId).getPkValue() : modelId;
        long id = Long.parseLong(String.valueOf(currencyId instanceof DynamicObject ? ((DynamicObject) currencyId).getPkValue() : currencyId));
        long mid = Long.parseLong(String.valueOf(model));
        DynamicObject[] own = BusinessDataServiceHelper.load(CURRENCY_MEMBER, selectFields,
                new QFilter[]{new QFilter("id", "=", id), new QFilter("model", "=", mid)});
        if (own.length > 0) {
            return own[0];
        }
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "number", new QFilter[]{new QFilter("id", "=", id)});
        if (currency == null) {
            return null;
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(CURRENCY_MEMBER, selectFields,
                new QFilter[]{new QFilter("number", "=", currency.getString("number")), new QFilter("model", "=", mid)});
        return members.length == 0 ? null : members[0];
    }
}
