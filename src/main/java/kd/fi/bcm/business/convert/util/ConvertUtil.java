/*
 * Turns id values given as objects, strings, arrays or collections into longs, with null or blank
 * becoming 0. The list and set variants pass each element through convertObjToLong or
 * convertStrToLong, and the set variants keep first-seen order while dropping repeats.
 * checkFromReportAndNoExchange reads the model's exchange-rate orgs first, then asks the cube for
 * one rate on those orgs.
 */
package kd.fi.bcm.business.convert.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;

/**
 * Conversions of ids kept as objects or strings.
 */
public class ConvertUtil {

    private ConvertUtil() {
    }

    /**
     * The id as a long; null or blank is 0.
     */
    public static long convertObjToLong(Object value) {
        // Numbers are narrowed with longValue, so a Double 12.7 gives 12.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Anything else is converted through its text. "  42 " gives 42 and "" gives 0, while "4a"
        // throws NumberFormatException from Long.parseLong.
        return value == null ? 0L : convertStrToLong(value.toString());
    }

    public static List<Long> convertObjsToLongs(List<?> values) {
        List<Long> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(convertObjToLong(value));
        }
        return result;
    }

    public static Set<Long> convertArrayToLong(Object[] values) {
        // A LinkedHashSet keeps first-seen order and merges equal ids, so {"3", 3L, null, ""}
        // gives [3, 0].
        Set<Long> result = new LinkedHashSet<>(values.length);
        for (Object value : values) {
            result.add(convertObjToLong(value));
        }
        return result;
    }

    public static Set<Long> convertListToLong(Collection<String> values) {
        Set<Long> result = new LinkedHashSet<>(values.size());
        for (String value : values) {
            result.add(convertStrToLong(value));
        }
        return result;
    }

    /**
     * The result keeps first-seen order with duplicates merged, so [5, 5, 7] gives [5, 7].
     */
    public static Set<Long> convertObjsToLongArray(List<?> values) {
        return new LinkedHashSet<>(convertObjsToLongs(values));
    }

    public static long convertStrToLong(String value) {
        return value == null || value.trim().isEmpty() ? 0L : Long.parseLong(value.trim());
    }

    /**
     * Whether a conversion started from a report lacks exchange rates: the context's path converts
     * from one currency to another, and the cube holds no rate from the source currency (process)
     * to the target currency (currency) at the scenario, year and period on any of the model's
     * exchange-rate orgs (isexchangerate).
     */
    public static boolean checkFromReportAndNoExchange(ExecuteContext ctx) {
        List<?> path = ctx.getNowPaths();
        // A path with fewer than two steps changes no currency, so no rate can be missing.
        if (path == null || path.size() < 2) {
            return false;
        }
        // The p2 values of the first and last steps are compared. Equal ends mean no rate is
        // needed.
        String from = String.valueOf(((Pair<?, ?>) path.get(0)).p2);
        String to = String.valueOf(((Pair<?, ?>) path.get(path.size() - 1)).p2);
        if (from.equals(to)) {
            return false;
        }
        List<String> rateOrgs = new ArrayList<>(4);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number",
                new QFilter[]{new QFilter("model", "=", ctx.getModel().getId()),
                        new QFilter("isexchangerate", "=", Boolean.TRUE)})) {
            rateOrgs.add(org.getString("number"));
        }
        // With no exchange-rate org there is nowhere a rate could be held, so rates count as
        // lacking.
        if (rateOrgs.isEmpty()) {
            return true;
        }
        SQLBuilder sql = new SQLBuilder(ctx.getModel().getNumber());
        sql.addSelectField("Currency");
        sql.addMeasures("FMONEY");
        sql.addFilter("Scenario", ctx.getScenario().getNumber());
        sql.addFilter("Year", ctx.getFy().getNumber());
        sql.addFilter("Period", ctx.getPeriod().getNumber());
        sql.addFilter("Entity", rateOrgs.toArray(new String[0]));
        sql.addFilter("Process", from);
        sql.addFilter("Currency", to);
        // The query is narrowed to the context's scenario, year and period, the rate orgs, Process
        // as the source and Currency as the target. A single row means a rate exists.
        return OlapServiceHelper.queryData(sql).getCount() == 0;
    }
}
