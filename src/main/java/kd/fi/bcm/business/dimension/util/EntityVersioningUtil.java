package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;

/**
 * Organisation versions: an org's business change records (bcm_entitymembertree.bizchangerds,
 * with bizeffdate and bizexpdate) say from when and until when it belongs to the structure. An
 * org without records always belongs to it.
 */
public class EntityVersioningUtil {

    private EntityVersioningUtil() {
    }

    /**
     * Removes from orgs (rows with an "id") the orgs not in effect at the end of the param's
     * period.
     */
    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        Date day = getPeriodEndDate(param.getYearNumber(), param.getPeriodId());
        if (day == null) {
            return;
        }
        Set<Long> ids = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        Map<Long, Boolean> effective = new HashMap<>(ids.size());
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,bizchangerds,bizchangerds.bizeffdate,bizchangerds.bizexpdate", new QFilter[]{new QFilter("id", "in", ids)})) {
            DynamicObjectCollection records = org.getDynamicObjectCollection("bizchangerds");
            boolean inEffect = records == null || records.isEmpty();
            if (!inEffect) {
                for (DynamicObject record : records) {
                    Date eff = record.getDate("bizeffdate");
                    Date exp = record.getDate("bizexpdate");
                    if ((eff == null || !eff.after(day)) && (exp == null || exp.after(day))) {
                        inEffect = true;
                        break;
                    }
                }
            }
            effective.put(org.getLong("id"), inEffect);
        }
        orgs.removeIf(org -> !effective.getOrDefault(org.getLong("id"), Boolean.TRUE));
    }

    /**
     * The orgs among the ids in effect at the end of the param's period, with their names at
     * that day (name change records namechangerds: namerds from nameeffdate until nameexpdate).
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        Map<Long, String> result = new LinkedHashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        List<DynamicObject> orgs = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,name,namechangerds,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{new QFilter("id", "in", orgIds)})));
        filterOrgsByMergeStruct(param, orgs);
        Date day = getPeriodEndDate(param.getYearNumber(), param.getPeriodId());
        for (DynamicObject org : orgs) {
            String name = org.getString("name");
            DynamicObjectCollection names = org.getDynamicObjectCollection("namechangerds");
            if (day != null && names != null) {
                for (DynamicObject record : names) {
                    Date eff = record.getDate("nameeffdate");
                    Date exp = record.getDate("nameexpdate");
                    if ((eff == null || !eff.after(day)) && (exp == null || exp.after(day)) && record.getString("namerds") != null) {
                        name = record.getString("namerds");
                        break;
                    }
                }
            }
            result.put(org.getLong("id"), name);
        }
        return result;
    }

    /**
     * Removes from orgs the orgs not in effect at the end of the period.
     */
    public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long yearId, long periodId, long scenarioId) {
        filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearId, periodId), orgs);
    }

    /**
     * Whether the day lies in [begin, end) (an open end when null).
     */
    public static boolean isBetweenDateRange(Date day, Date begin, Date end) {
        return (begin == null || !begin.after(day)) && (end == null || end.after(day));
    }

    /**
     * The first day of the model's earliest fiscal year (FY number digits), null without years.
     */
    public static Date getModelBeginDate(Object modelId) {
        int first = Integer.MAX_VALUE;
        for (DynamicObject year : QueryServiceHelper.query("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("model", "=", Long.parseLong(String.valueOf(modelId)))})) {
            String digits = year.getString("number").replaceAll("\\D", "");
            if (digits.length() == 4) {
                first = Math.min(first, Integer.parseInt(digits));
            }
        }
        if (first == Integer.MAX_VALUE) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(first, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * The last day of a period: the year from the digits of the year number (FY2024), the month
     * from the period number (M06 month 6, Q2 quarter 2, HF1 half-year 1, others the year end).
     */
    public static Date getPeriodEndDate(long yearId, long periodId) {
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter[]{new QFilter("id", "=", yearId)});
        return year == null ? null : getPeriodEndDate(year.getString("number"), periodId);
    }

    public static Date getPeriodEndDate(String yearNumber, long periodId) {
        String yearDigits = yearNumber == null ? "" : yearNumber.replaceAll("\\D", "");
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (yearDigits.isEmpty() || period == null) {
            return null;
        }
        String periodNumber = period.getString("number").toUpperCase();
        String digits = periodNumber.replaceAll("\\D", "");
        int n = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        int month;
        if (periodNumber.startsWith("Q") && n >= 1 && n <= 4) {
            month = n * 3;
        } else if (periodNumber.startsWith("H") && n >= 1 && n <= 2) {
            month = n * 6;
        } else if (periodNumber.startsWith("M") && n >= 1 && n <= 12) {
            month = n;
        } else {
            month = 12;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(yearDigits), month - 1, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }
}
