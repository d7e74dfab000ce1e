package kd.fi.bcm.formplugin.analysishelper.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;

/**
 * The data unit of the analysed cells: 10 to the unit, as the query's unit buttons
 * ("btn_unitN") set it.
 */
public class NumberDecimalUtils {

    private static final int SCALE = 2;

    private NumberDecimalUtils() {
    }

    /**
     * Shows each value in the unit: moved left by the unit's digits, at two decimals.
     */
    public static void valDecimalFormatter(Map<String, List<Pair<String, BigDecimal>>> data, String unit) {
        int digits = toDigits(unit);
        for (List<Pair<String, BigDecimal>> values : data.values()) {
            ListIterator<Pair<String, BigDecimal>> it = values.listIterator();
            while (it.hasNext()) {
                Pair<String, BigDecimal> value = it.next();
                if (value.p2 != null) {
                    it.set(Pair.onePair(value.p1, value.p2.movePointLeft(digits).setScale(SCALE, RoundingMode.HALF_UP)));
                }
            }
        }
    }

    /**
     * The name of the unit shown beside the chart's value axis.
     */
    public static String getDisplayUnit(String unit) {
        return MultiDimQAStyleService.getUnitName(toDigits(unit));
    }

    private static int toDigits(String unit) {
        if (unit == null || unit.trim().isEmpty() || "null".equals(unit)) {
            return 0;
        }
        return Integer.parseInt(unit.trim());
    }
}
