package kd.fi.bcm.business.invest.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The static share relations (bcm_invsharerela) in force in a period.
 */
public class InvStaticStockRatioHelper {

    private InvStaticStockRatioHelper() {
    }

    /**
     * The ids of the relations in force at the end of the year and period: of those the filter finds invested up
     * to that day, per shareholder and investee the one with the latest invest date.
     */
    public static Set<Long> queryLatestInvestRelations(long modelId, long yearId, long periodId, QFBuilder filter) {
        Date end = EntityVersioningUtil.getPeriodEndDate(yearId, periodId);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.and(filter);
        if (end != null) {
            qf.and("investdate", "<=", end);
        }
        Map<String, DynamicObject> latest = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharerela", "id,shareholder,investeecompany,investdate",
                qf.toArray())) {
            String key = row.getLong("shareholder") + "|" + row.getLong("investeecompany");
            DynamicObject held = latest.get(key);
            if (held == null || row.getDate("investdate").after(held.getDate("investdate"))) {
                latest.put(key, row);
            }
        }
        Set<Long> ids = new HashSet<>(16);
        latest.values().forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
