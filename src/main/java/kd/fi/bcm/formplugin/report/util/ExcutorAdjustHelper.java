package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for row and column insert/delete operations on a report.
 */
public class ExcutorAdjustHelper {

    /**
     * Groups the indexes into runs of consecutive values: each run's first index maps to its
     * length, in ascending order. For example 3,4,5,9 gives {3=3, 9=1}.
     */
    public static Map<Integer, Integer> getContinuousRow2Sum(List<Integer> indexes) {
        List<Integer> sorted = new ArrayList<>(indexes);
        sorted.sort(Integer::compareTo);
        Map<Integer, Integer> result = new LinkedHashMap<>(16);
        Integer start = null;
        int last = 0;
        for (Integer index : sorted) {
            if (start != null && index == last + 1) {
                result.put(start, result.get(start) + 1);
            } else if (start == null || index != last) {
                start = index;
                result.put(start, 1);
            }
            last = index;
        }
        return result;
    }
}
