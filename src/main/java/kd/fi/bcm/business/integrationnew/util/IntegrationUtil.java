package kd.fi.bcm.business.integrationnew.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;

/**
 * Helpers of the data integration schemes.
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    /**
     * Saves a copy of a scheme (with its entries) under a new number, name and description;
     * returns the copy's id.
     */
    public static Long copy(long schemeId, Object number, Object name, String description, String entity) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(schemeId, entity);
        DynamicObject copy = (DynamicObject) OrmUtils.clone(source, false, true);
        copy.set("number", number);
        copy.set("name", name);
        if (copy.containsProperty("description")) {
            copy.set("description", description);
        }
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy.getLong("id");
    }

    /**
     * The id of the org's currency at the end of the period, 0 when it has none.
     */
    public static kd.fi.bcm.common.Pair<Long, String> getRealCurrency(Long orgId, Long yearId, Long periodId, Long modelId) {
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        return currency == null ? kd.fi.bcm.common.Pair.onePair(0L, null)
                : kd.fi.bcm.common.Pair.onePair(currency.getLong("id"), currency.getString("number"));
    }
}
