package kd.fi.bcm.common.trace;

/**
 * Reads the parts of a cube write's trace id.
 */
public class OlapComTraceUtil {

    private OlapComTraceUtil() {
    }

    /**
     * The rule id carried by the numeric trace id of a write done by a business rule: the trace id's
     * digits, without sign, leading zeros or other characters. Empty when the trace id holds no digits.
     */
    public static String subRuleIdFromOlap(String olapTraceId) {
        if (olapTraceId == null) {
            return "";
        }
        return olapTraceId.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }
}
