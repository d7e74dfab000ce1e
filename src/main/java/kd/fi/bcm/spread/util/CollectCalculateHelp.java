package kd.fi.bcm.spread.util;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Helpers of the formula collection (fetch formulas written into report cells).
 */
public class CollectCalculateHelp {

    /** The member placeholder of a floating formula, replaced by each member of the floating line. */
    private static final String FLOAT_MEMBER = "@";

    private CollectCalculateHelp() {
    }

    /**
     * Whether the formula floats: a parameter of one of its calls (or of a call nested in one) takes the member
     * placeholder "@" in place of a member, as in ACCT("x|A|d1|@"), V("E.@") or a V-data column "Period|dim=@|P".
     */
    public static boolean isFloatFormula(String formula) {
        if (formula == null || !formula.contains(FLOAT_MEMBER)) {
            return false;
        }
        return hasFloatParam(FormulaAnalyze.analyticFun(formula));
    }

    private static boolean hasFloatParam(List<FunctionExpr> calls) {
        for (FunctionExpr call : calls) {
            for (Object param : call.getParameters()) {
                if (param instanceof FunctionExpr) {
                    if (hasFloatParam(Collections.singletonList((FunctionExpr) param))) {
                        return true;
                    }
                    continue;
                }
                for (String token : String.valueOf(param).replace("\"", "").split("[|,.;=\\[\\]]")) {
                    if (FLOAT_MEMBER.equals(token.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
