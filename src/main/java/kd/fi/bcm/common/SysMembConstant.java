package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Preset members of the system dimensions.
 */
public class SysMembConstant {

    private SysMembConstant() {
    }

    /**
     * Dimension number to the member a check runs on when the parent currency equals the entity
     * currency: the process runs on the entity-currency input layer.
     */
    public static final Map<String, String> transBPMap = Collections.singletonMap("Process", "EIRpt");

    /** System members of the year dimension that stand for no fiscal year: the root and the year variables. */
    public static final List<String> Years = Arrays.asList("Year", "AllYear", "CurrentYear", "LastYear");

    /** System members of the period dimension that stand for no period: the root and the dynamic periods. */
    public static final List<String> Periods = Arrays.asList("Period", "CurrentPeriod", "LastPeriod");

    /** Whether two member numbers name the same member (numbers are compared regardless of case). */
    public static boolean isEquals(String number, String other) {
        return number != null && number.equalsIgnoreCase(other);
    }
}
