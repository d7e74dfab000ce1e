package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which version of a versioned object (template or integration scheme, with effectivedate and
 * expiringdate) serves a period. A template version that becomes effective inside a period serves
 * that period only when the period is its start period (bcm_temp_startperiod).
 */
public class TemplateStartPeriodUtil {

    /**
     * Whether the version serves the period whose first and last days are given. startPeriodId,
     * when not null, is the version's start period; otherwise it is read from
     * bcm_temp_startperiod.
     */
    public static boolean isRangeForStartPeriod(long modelId, Date periodStart, Date periodEnd, DynamicObject version,
                                                DynamicObject period, Long startPeriodId) {
        Date effective = version.getDate("effectivedate");
        Date expiring = version.getDate("expiringdate");
        if (effective != null && periodEnd != null && effective.after(periodEnd)) {
            return false;
        }
        if (expiring != null && periodStart != null && !expiring.after(periodStart)) {
            return false;
        }
        if (effective != null && periodStart != null && effective.after(periodStart)) {
            Long start = startPeriodId;
            if (start == null) {
                DynamicObject row = QueryServiceHelper.queryOne("bcm_temp_startperiod", "startperiod", new QFilter[]{
                        new QFilter("model", "=", modelId), new QFilter("template", "=", version.getLong("id"))});
                start = row == null ? null : row.getLong("startperiod");
            }
            return start != null && period != null && start == period.getLong("id");
        }
        return true;
    }
}
