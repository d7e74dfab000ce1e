/*
 * Turns the ordered change member -> [(analysis member, amount)] map into chart series and table
 * rows for two kinds of analysis. Comparison walks the change members in map order and derives
 * differences and rates from each consecutive pair. Proportion divides each amount by its change
 * member's total. Both methods return a map with the chart data under CHARTDATA and the row list
 * under TABLEDATA; neither method reads isDisplayName.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;

/**
 * Calculates the analysis helper's chart and table data from the queried amounts: change member
 * -> [(analysis member, amount)]. The result holds "CHARTDATA" (series -> category -> value) and
 * "TABLEDATA" (the table rows).
 */
public class CalServiceHelper {

    public static final String CHARTDATA = "CHARTDATA";
    public static final String TABLEDATA = "TABLEDATA";
    public static final String MONEY = "money";
    public static final String BALANCE = "balance";
    /**
     * The spelling matches the alert data type key "varaibleproportion" that
     * AnalysisPageServiceHelper.getAlertNum uses, so the two must change together.
     */
    public static final String VARIABLEPROPORTION = "varaibleproportion";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private CalServiceHelper() {
    }

    /**
     * Comparison: the amounts per change member ("money"), and for each change member after the
     * first the balance against the one before ("balance", series "B-A") and that balance as a
     * percentage of the earlier amount ("varaibleproportion"; none when that amount is 0).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calComparedData(Object data, boolean isDisplayName) {
        // data must be the map that AnalysisPageServiceHelper.getMoneyData returns on success; its
        // String message instead fails this cast with ClassCastException.
        Map<String, List<Pair<String, BigDecimal>>> amounts = (Map<String, List<Pair<String, BigDecimal>>>) data;
        Map<String, LinkedHashMap<String, Number>> money = new LinkedHashMap<>(16);
        Map<String, LinkedHashMap<String, Number>> balance = new LinkedHashMap<>(16);
        Map<String, LinkedHashMap<String, Number>> proportion = new LinkedHashMap<>(16);
        List<ComparedDataTable> rows = new ArrayList<>(16);
        String previous = null;
        for (Map.Entry<String, List<Pair<String, BigDecimal>>> series : amounts.entrySet()) {
            LinkedHashMap<String, Number> values = new LinkedHashMap<>(16);
            for (Pair<String, BigDecimal> value : series.getValue()) {
                values.put(value.p1, value.p2);
            }
            money.put(series.getKey(), values);
            // The earlier series is looked up in money, which already holds every series before
            // this one; the first series has none, so its rows get no balance or rate.
            LinkedHashMap<String, Number> before = previous == null ? null : money.get(previous);
            // Difference series are named later minus earlier; for example, change members B then
            // C give "C-B".
            String diffName = previous == null ? null : series.getKey() + "-" + previous;
            for (Pair<String, BigDecimal> value : series.getValue()) {
                ComparedDataTable row = new ComparedDataTable();
                row.setMember(value.p1);
                row.setSeries(series.getKey());
                row.setMoney(value.p2);
                if (before != null) {
                    // An analysis member that is missing or null in the earlier series counts as
                    // 0.
                    BigDecimal earlier = toDecimal(before.get(value.p1));
                    BigDecimal diff = toDecimal(value.p2).subtract(earlier);
                    row.setBalance(diff);
                    balance.computeIfAbsent(diffName, k -> new LinkedHashMap<>(16)).put(value.p1, diff);
                    // A zero earlier amount skips the rate, which avoids division by zero; the row
                    // keeps a null rate and that category is absent from the rate series.
                    if (earlier.signum() != 0) {
                        // The rate is taken against the absolute earlier amount, rounded half up
                        // to 2 places; earlier -200 and now -150 give a difference of 50, so
                        // 50*100/200 = 25.00, while 200 then 150 give -25.00.
                        BigDecimal rate = diff.multiply(HUNDRED).divide(earlier.abs(), 2, RoundingMode.HALF_UP);
                        row.setVariableProportion(rate);
                        proportion.computeIfAbsent(diffName, k -> new LinkedHashMap<>(16)).put(value.p1, rate);
                    }
                }
                rows.add(row);
            }
            previous = series.getKey();
        }
        Map<String, Object> chartData = new LinkedHashMap<>(4);
        chartData.put(MONEY, money);
        chartData.put(BALANCE, balance);
        chartData.put(VARIABLEPROPORTION, proportion);
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put(CHARTDATA, chartData);
        result.put(TABLEDATA, rows);
        return result;
    }

    /**
     * Proportion: each analysis member's share (percent) of its change member's total; null when
     * a change member's total is 0.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calProportionData(Object data, boolean isDisplayName) {
        Map<String, List<Pair<String, BigDecimal>>> amounts = (Map<String, List<Pair<String, BigDecimal>>>) data;
        Map<String, LinkedHashMap<String, Number>> chartData = new LinkedHashMap<>(16);
        List<ProportionDataTable> rows = new ArrayList<>(16);
        for (Map.Entry<String, List<Pair<String, BigDecimal>>> series : amounts.entrySet()) {
            BigDecimal total = BigDecimal.ZERO;
            for (Pair<String, BigDecimal> value : series.getValue()) {
                total = total.add(toDecimal(value.p2));
            }
            // One change member that sums to 0 makes the whole result null, discarding the series
            // already done, so callers must handle null.
            if (total.signum() == 0) {
                return null;
            }
            LinkedHashMap<String, Number> shares = new LinkedHashMap<>(16);
            for (Pair<String, BigDecimal> value : series.getValue()) {
                // Example: amounts 1, 1, 1 give 33.33 each, so shares need not add up to exactly
                // 100; negative amounts can also give shares below 0 or above 100.
                BigDecimal share = toDecimal(value.p2).multiply(HUNDRED).divide(total, 2, RoundingMode.HALF_UP);
                shares.put(value.p1, share);
                ProportionDataTable row = new ProportionDataTable();
                row.setMember(value.p1);
                row.setSeries(series.getKey());
                row.setMoney(value.p2);
                row.setProportion(share);
                rows.add(row);
            }
            chartData.put(series.getKey(), shares);
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put(CHARTDATA, chartData);
        result.put(TABLEDATA, rows);
        return result;
    }

    private static BigDecimal toDecimal(Number value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other Number types are converted through their string form, so a Double 0.1 becomes 0.1
        // and not its binary expansion.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
