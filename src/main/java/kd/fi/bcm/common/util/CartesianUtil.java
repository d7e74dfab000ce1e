package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Cartesian products of lists.
 */
public class CartesianUtil {

    /**
     * Adds to result every combination that takes one element from each list of dims, from
     * position layer on, each combination starting with the elements of cur. Call it with layer 0
     * and an empty cur; 3 and 2 elements give 6 combinations.
     */
    public static <T> void descarteObjs(List<List<T>> dims, List<List<T>> result, int layer, List<T> cur) {
        if (layer >= dims.size()) {
            if (!cur.isEmpty()) {
                result.add(new ArrayList<>(cur));
            }
            return;
        }
        for (T item : dims.get(layer)) {
            List<T> next = new ArrayList<>(cur);
            next.add(item);
            descarteObjs(dims, result, layer + 1, next);
        }
    }
}
