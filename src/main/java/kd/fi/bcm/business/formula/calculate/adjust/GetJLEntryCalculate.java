package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The GETJLENTRY formula of adjustment templates: GETJLENTRY(merge node number, merge scope,
 * "dimShortNumber.member,...", compute type).
 */
public class GetJLEntryCalculate {

    /** The position of each parameter of the formula by its name. */
    public static final Map<String, Integer> indexMap;

    static {
        Map<String, Integer> index = new HashMap<>(8);
        index.put("merge", 0);
        index.put("mergescope", 1);
        index.put("dimensionMem", 2);
        index.put("computetype", 3);
        indexMap = Collections.unmodifiableMap(index);
    }

    private GetJLEntryCalculate() {
    }
}
