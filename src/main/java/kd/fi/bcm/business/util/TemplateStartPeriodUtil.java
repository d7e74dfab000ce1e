package kd.fi.bcm.business.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

    /** The start period of the template version (bcm_temp_startperiod), 0 when it has none. */
    public static long getTempStartPeriod(long templateId) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_temp_startperiod", "startperiod", new QFilter[]{
                new QFilter("template", "=", templateId)});
        return row == null ? 0L : row.getLong("startperiod");
    }

    public static LocalDateTime dateToLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * The month periods of the model (M_M01 ... M_M13: id, number, name, dseq, expmonth, expday), in
     * their order.
     */
    public static List<DynamicObject> getPeriodForMRpt(long modelId) {
        return new ArrayList<>(QueryServiceHelper.query("bcm_periodmembertree", "id,number,name,dseq,expmonth,expday",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "like", "M_M%")}, "dseq"));
    }

    /**
     * Whether the month period can be the start period of a version effective from effectDate (until
     * expiringDate, or open): it ends in the month the version becomes effective in, and the version does
     * not expire before that month.
     */
    public static boolean isEffectStartPeriod(LocalDateTime effectDate, LocalDateTime expiringDate,
            DynamicObject period) {
        if (period.getInt("expmonth") != effectDate.getMonthValue()) {
            return false;
        }
        return expiringDate == null || !expiringDate.toLocalDate().withDayOfMonth(1).isBefore(effectDate.toLocalDate().withDayOfMonth(1));
    }
}
