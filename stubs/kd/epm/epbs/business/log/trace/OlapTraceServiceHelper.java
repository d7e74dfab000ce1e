// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.trace;

public class OlapTraceServiceHelper {
    private static final ThreadLocal<String[]> TRACE = new ThreadLocal<>();

    /** What the cube writes of this thread are traced as. */
    public static void setTraceOpInfo(String desc) {
        TRACE.set(new String[] {null, null, desc});
    }

    public static void setTraceOpInfo(BaseOlapOpType type, BaseOlapOpTarget target, String desc) {
        TRACE.set(new String[] {type == null ? null : type.getCode(), target == null ? null : target.getCode(), desc});
    }
}
