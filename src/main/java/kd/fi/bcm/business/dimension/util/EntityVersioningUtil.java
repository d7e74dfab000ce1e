package kd.fi.bcm.business.dimension.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;

/**
 * Organisation versions: an org's business change records (bcm_entitymembertree.bizchangerds,
 * with bizeffdate and bizexpdate) say from when and until when it belongs to the structure. An
 * org without records always belongs to it.
 */
public class EntityVersioningUtil {

    private static final String NUM2SIMPLE_KEY = "bcm_entityversion_num2simple";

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
                "id,number,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate", new QFilter[]{new QFilter("id", "in", ids)})) {
            DynamicObjectCollection records = org.getDynamicObjectCollection("bizchangerds");
            boolean inEffect = records == null || records.isEmpty();
            if (!inEffect) {
                for (DynamicObject record : records) {
                    Date eff = record.getDate("bizeffdate");
                    Date exp = record.getDate("bizexpdate");
                    if ((eff == null || !eff.after(day)) && (exp == null || exp.after(day))) {
                        inEffect = true;
                        param.getEffRecordDictionary().put(org.getString("number"), org.getLong("id"),
                                new EntityBizRecord(record.getLong("id"), record.getString("changetype"), eff, exp));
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
    /**
     * The orgs in effect for any of the params (scenario, year, period), each row (id, number,
     * name) carrying the org's name at that period; the later param wins for an org in several.
     */
    public static Map<Long, DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> params, List<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (FilterOrgStructParam param : params) {
            Map<Long, String> names = filterEffectiveOrgByMergeStruct(param, orgIds);
            if (names.isEmpty()) {
                continue;
            }
            for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,number,name",
                    new QFilter[]{new QFilter("id", "in", names.keySet())})) {
                org.set("name", names.get(org.getLong("id")));
                result.put(org.getLong("id"), org);
            }
        }
        return result;
    }

    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        Map<Long, String> result = new LinkedHashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        List<DynamicObject> orgs = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,number,name,simplename,namechangerds,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{new QFilter("id", "in", orgIds)})));
        filterOrgsByMergeStruct(param, orgs);
        Map<String, String> num2Simple = getNum2SimpleOnThread();
        orgs.forEach(org -> num2Simple.put(org.getString("number"), org.getString("simplename")));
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
     * Organisation number to simple name of the orgs found in effect on this thread (request) by
     * filterEffectiveOrgByMergeStruct.
     */
    public static Map<String, String> getNum2SimpleOnThread() {
        return ThreadCache.get(NUM2SIMPLE_KEY, () -> new HashMap<String, String>(16));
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
     * The check of an org's effective date against the model: a message when the date is missing or lies before
     * the model's first day, else null.
     */
    public static String checkModelDate(String modelId, Date effDate) {
        if (effDate == null) {
            return ResManager.loadKDString("请填写生效日期。", "EntityVersioningUtil_0", "fi-bcm-business");
        }
        Date begin = getModelBeginDate(modelId);
        if (begin != null && effDate.before(begin)) {
            return String.format(ResManager.loadKDString("生效日期不能早于模型的开始日期%s。",
                    "EntityVersioningUtil_1", "fi-bcm-business"), new SimpleDateFormat("yyyy-MM-dd").format(begin));
        }
        return null;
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

    /** The model row (id, number, name). */
    public static DynamicObject getModelFilter(Object modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,name", new QFilter[]{
                new QFilter("id", "=", Long.parseLong(String.valueOf(modelId)))});
    }

    /** The period member row (id, number, name). */
    public static DynamicObject getPeriodFilter(long periodId) {
        return QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number,name", new QFilter[]{new QFilter("id", "=", periodId)});
    }

    /** The model's period members by id. */
    public static Map<Long, DynamicObject> mapIdPeriod2Entity(long modelId) {
        Map<Long, DynamicObject> result = new HashMap<>(32);
        for (DynamicObject row : QueryServiceHelper.query("bcm_periodmembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    /**
     * The first (isFirst) or last day of the period of the year (FY number); null when the
     * period has no dates (no year digits or no period).
     */
    public static Date getFilterDay(boolean isFirst, DynamicObject model, String yearNumber, DynamicObject period) {
        if (period == null) {
            return null;
        }
        Date end = getPeriodEndDate(yearNumber, period.getLong("id"));
        if (end == null || !isFirst) {
            return end;
        }
        String periodNumber = period.getString("number") == null ? "" : period.getString("number").toUpperCase();
        String digits = periodNumber.replaceAll("\\D", "");
        int n = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        int months;
        if (periodNumber.startsWith("Q") && n >= 1 && n <= 4) {
            months = 3;
        } else if (periodNumber.startsWith("H") && n >= 1 && n <= 2) {
            months = 6;
        } else if (periodNumber.startsWith("M") && n >= 1 && n <= 12) {
            months = 1;
        } else {
            months = 12;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1 - months);
        return calendar.getTime();
    }

    public static Date getFilterDayNew(boolean isFirst, DynamicObject model, String yearNumber, DynamicObject period) {
        return getFilterDay(isFirst, model, yearNumber, period);
    }

    public static Date getFilterDayNew(boolean isFirst, long modelId, String yearNumber, DynamicObject period) {
        return getFilterDay(isFirst, getModelFilter(modelId), yearNumber, period);
    }

    /** The name of the organisation member in effect at the end of the period (its name change records). */
    public static String getEffOrgNameByOrgId(Long orgId, long modelId, Long yearId, Long periodId) {
        DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne("bcm_entitymembertree", "name",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : getNameAtDay(orgId, org.getString("name"),
                yearId == null || periodId == null ? null : getPeriodEndDate(yearId, periodId));
    }

    public static String getEffOrgName(DynamicObject org, long modelId, long yearId, long periodId) {
        return org == null ? null : getNameAtDay(org.getPkValue(), org.getString("name"), getPeriodEndDate(yearId, periodId));
    }

    private static String getNameAtDay(Object orgId, String name, Date day) {
        if (orgId == null || day == null) {
            return name;
        }
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,namechangerds,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{new QFilter("id", "=", orgId)})) {
            DynamicObjectCollection records = org.getDynamicObjectCollection("namechangerds");
            if (records != null) {
                for (DynamicObject record : records) {
                    if (isBetweenDateRange(day, record.getDate("nameeffdate"), record.getDate("nameexpdate"))
                            && record.getString("namerds") != null) {
                        return record.getString("namerds");
                    }
                }
            }
        }
        return name;
    }

    /** Organisation number to name, for the organisations of the model (number) in effect in the period. */
    public static Map<String, String> getOrgNameByFYAndPeriod(String modelNumber, List<String> orgNumbers, String yearNumber,
            String periodNumber, long scenarioId) {
        Map<String, String> result = new HashMap<>(orgNumbers.size());
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        Map<Long, String> id2Number = new HashMap<>(orgNumbers.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            id2Number.put(row.getLong("id"), row.getString("number"));
        }
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", periodNumber)});
        long periodId = period == null ? 0L : period.getLong("id");
        filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId), id2Number.keySet())
                .forEach((id, name) -> result.put(id2Number.get(id), name));
        return result;
    }

    /** Organisation id to name, for the organisation (id) of the model (number), as getOrgNameByFYAndPeriod names it. */
    public static Map<Long, String> getOrgNameByFYAndPeriodById(String modelNumber, long orgId, String yearNumber,
            String periodNumber, long scenarioId) {
        Map<Long, String> result = new HashMap<>(2);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org != null) {
            String name = getOrgNameByFYAndPeriod(modelNumber, Collections.singletonList(org.getString("number")), yearNumber,
                    periodNumber, scenarioId).get(org.getString("number"));
            result.put(orgId, name);
        }
        return result;
    }

    /**
     * Whether a change record in effect from effDate to expDate (open when null) is in effect at some day
     * of the window [first, last].
     */
    public static boolean isSuitableRecord(Date effDate, Date expDate, Date first, Date last) {
        return effDate != null && !effDate.after(last) && (expDate == null || !expDate.before(first));
    }

    /** The organisations among orgIds that are not in effect at the period of the year (number). */
    public static List<Long> getOrgsByVersion(long modelId, long scenarioId, String yearNumber, long periodId, Collection<Long> orgIds) {
        Set<Long> out = new LinkedHashSet<>(orgIds);
        out.removeAll(filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearNumber, periodId), orgIds).keySet());
        return new ArrayList<>(out);
    }
}
