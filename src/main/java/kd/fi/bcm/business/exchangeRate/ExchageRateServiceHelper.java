package kd.fi.bcm.business.exchangeRate;

import kd.bos.orm.query.QFilter;

/**
 * Exchange-rate plans: the organisations of the exchange-rate view (isexchangerate) that only the
 * exchange-rate pages show.
 */
public final class ExchageRateServiceHelper {

    private static final String ENTITY = "bcm_entitymembertree";

    private ExchageRateServiceHelper() {
    }

    /**
     * Leaves the exchange-rate organisations out of an organisation member query.
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String entityName) {
        if (ENTITY.equals(entityName)) {
            filter.and(new QFilter("isexchangerate", "!=", Boolean.TRUE));
        }
    }
}
