package kd.fi.bcm.business.formula.model;

/**
 * The V(...) cell formula: a value of the cube at the members its parameters name, each parameter
 * "dimShortNumber.memberNumber" (e.g. V("E.A01","A.1001")).
 */
public class VFormula {

    protected VFormula() {
    }

    /**
     * A parameter split into its dimension short number and member number; a parameter without a
     * dimension gives itself alone.
     */
    public static String[] splitDimAndMemb(String param) {
        int dot = param == null ? -1 : param.indexOf('.');
        if (dot <= 0) {
            return new String[]{param};
        }
        return new String[]{param.substring(0, dot), param.substring(dot + 1)};
    }
}
