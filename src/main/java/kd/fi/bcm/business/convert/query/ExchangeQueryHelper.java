package kd.fi.bcm.business.convert.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;

/**
 * Reads the currency conversion settings of the orgs.
 */
public class ExchangeQueryHelper {

    private static final String CONVERT_SETTING = "bcm_convertsetting";

    private ExchangeQueryHelper() {
    }

    /**
     * Whether the org's data is converted automatically in the scenario, year and period: a setting row
     * (bcm_convertsetting: model, entity, scenario, year, period, autoconvert) of the org with autoconvert on,
     * whose scenario, year and period are the given ones or empty (0, any).
     */
    public static boolean getAutoConvert(long modelId, Long scenarioId, Long yearId, Long periodId, SimpleVo org) {
        return QueryServiceHelper.exists(CONVERT_SETTING, new QFilter[]{autoConvertFilter(modelId, scenarioId, yearId, periodId, org)});
    }

    private static QFilter autoConvertFilter(long modelId, Long scenarioId, Long yearId, Long periodId, SimpleVo org) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("entity", "=", org.getId());
        filter.and("autoconvert", "=", Boolean.TRUE);
        filter.and(new QFilter("scenario", "=", scenarioId).or("scenario", "=", 0L));
        filter.and(new QFilter("year", "=", yearId).or("year", "=", 0L));
        filter.and(new QFilter("period", "=", periodId).or("period", "=", 0L));
        return filter;
    }

    /**
     * For each org: whether its data is converted automatically in the scenario, year and period
     * (see getAutoConvert), with the id of the conversion setting row that says so (0 when none).
     */
    public static Map<Long, Pair<Boolean, Long>> queryOrgRate(long modelId, Long scenarioId, Long yearId,
            Long periodId, Set<SimpleVo> orgs) {
        Map<Long, Pair<Boolean, Long>> result = new HashMap<>(orgs.size());
        for (SimpleVo org : orgs) {
            DynamicObject setting = QueryServiceHelper.queryOne(CONVERT_SETTING, "id",
                    new QFilter[]{autoConvertFilter(modelId, scenarioId, yearId, periodId, org)});
            result.put(org.getId(), Pair.onePair(setting != null, setting == null ? 0L : setting.getLong("id")));
        }
        return result;
    }
}
