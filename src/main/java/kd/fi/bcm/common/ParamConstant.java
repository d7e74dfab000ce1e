package kd.fi.bcm.common;

/**
 * Member numbers that the calculations take as parameters.
 */
public class ParamConstant {

    /** The process member of the consolidated (merged) data. */
    public static final String MergeProcess = "CS";

    private ParamConstant() {
    }
}
