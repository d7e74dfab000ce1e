/*
 * Each snippet leaves blank slots (empty quotes, empty arguments, empty bodies) for the user to
 * fill after insertion; \n breaks lines and four spaces indent each body.
 */
package kd.fi.bcm.common.bizrule;

/**
 * Script snippets the business-rule editor inserts for its quick-construct buttons.
 */
public class QuickConstructConstant {

    public static final String RUNS = "runs(function () {\n    \n});";

    public static final String USER_DEFINE_PARAM = "var param = \"\";";

    public static final String V_FUNCTION = "v(\"\")";

    public static final String SAVE_FUNCTION = "save(v(\"\"), );";

    public static final String FIX_FUNCTION = "fix(\"\", function () {\n    \n});";

    /**
     * The first argument is left empty, and 2 is preset as the second.
     */
    public static final String ROUND_FUNCTION = "round(, 2)";

    public static final String IF_EXPRE = "if () {\n    \n} else {\n    \n}";

    public static final String GET_RATE_FUNCTION = "getRate(\"\", \"\", \"\")";

    private QuickConstructConstant() {
    }
}
