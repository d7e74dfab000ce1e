package kd.fi.bcm.formplugin.analysishelper.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reshapes chart data (series name -> category -> value).
 */
public class ChartDataServiceHelper {

    /** The most series a chart draws (as the helper's analysis members). */
    public static final int MAX_SERIES = 12;

    private ChartDataServiceHelper() {
    }

    /**
     * Swaps the axes: each category becomes a series holding the value of every former series.
     */
    public static Map<String, LinkedHashMap<String, Number>> transformAxisData(Map<String, LinkedHashMap<String, Number>> data) {
        Map<String, LinkedHashMap<String, Number>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, ? extends Map<String, Number>> series : data.entrySet()) {
            for (Map.Entry<String, Number> value : series.getValue().entrySet()) {
                result.computeIfAbsent(value.getKey(), k -> new LinkedHashMap<>(16)).put(series.getKey(), value.getValue());
            }
        }
        return result;
    }

    /**
     * The first MAX_SERIES series.
     */
    public static Map<String, LinkedHashMap<String, Number>> buildLimitedSeriesData(Map<String, LinkedHashMap<String, Number>> data) {
        Map<String, LinkedHashMap<String, Number>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, LinkedHashMap<String, Number>> series : data.entrySet()) {
            if (result.size() >= MAX_SERIES) {
                break;
            }
            result.put(series.getKey(), series.getValue());
        }
        return result;
    }
}
