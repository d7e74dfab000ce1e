package kd.fi.bcm.business.invest.sheet.formula;

import java.util.Arrays;

import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Reads and writes the function calls of cell formulas of templates.
 */
public class InvestFormulaParseHelper {

    private InvestFormulaParseHelper() {
    }

    /**
     * The text of a parsed parameter: a text constant without its quotes, anything else as written.
     */
    public static String handelParam(Object param) {
        if (param instanceof StringExpr) {
            return ((StringExpr) param).getValue();
        }
        String text = String.valueOf(param).trim();
        if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** The call of the function with the parameters. */
    public static FunctionExpr createFunctionExpr(String functionName, Object[] params) {
        return new FunctionExpr(functionName, Arrays.asList(params));
    }
}
