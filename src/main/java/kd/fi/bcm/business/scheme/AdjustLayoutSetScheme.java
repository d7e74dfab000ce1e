package kd.fi.bcm.business.scheme;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The fixed places of dimensions in the layout of an adjustment entry: the dimensions the entry's
 * header decides (scenario, year, period, process) stay common, the account and the entity (each
 * line's org; the header's merge node is no layout dimension) stay on the spread, and a dimension no
 * layout places is common when it is one of the header's or the currency, else on the spread.
 */
public class AdjustLayoutSetScheme {

    /** Dimensions (numbers in lower case, as the layout's elements are signed) that cannot leave the common panel. */
    public static final Set<String> COMMON_DIM_REGULAR_SET = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("scenario", "year", "period", "process")));

    /** Dimensions (numbers in lower case) that cannot leave the spread. */
    public static final Set<String> SPREAD_DIM_REGULAR_SET = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("account", "entity")));

    /** Dimensions (numbers in lower case) placed in the common panel when a layout does not place them. */
    public static final Set<String> DEFALUT_COMMON_DIM_SET = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("scenario", "year", "period", "process", "currency")));

    private AdjustLayoutSetScheme() {
    }
}
