package kd.fi.bcm.spread.formula;

import java.util.List;

import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Parsing of cell formulas into their function calls, and walking the parts of a parsed formula.
 */
public class ExcelFormulaPaserHelper {

    private ExcelFormulaPaserHelper() {
    }

    /**
     * The parsed formula (a leading "=" is dropped): the call itself when the formula is a single
     * function call, else the whole formula holding the calls written in it.
     */
    public static Expression parse(String formula) {
        String text = formula == null ? "" : formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1).trim();
        }
        List<FunctionExpr> calls = FormulaAnalyze.analyticFun(text);
        if (calls.size() == 1 && text.endsWith(")") && text.startsWith(calls.get(0).getFuncionName() + "(")) {
            return calls.get(0);
        }
        return new FormulaExpr(text, calls);
    }

    /**
     * Hands the expression and then, depth first, each function call in it to the handler.
     */
    public static void walk(Expression expression, IExpressionHandler handler) {
        handler.handle(expression);
        if (expression instanceof FunctionExpr) {
            for (Object param : ((FunctionExpr) expression).getParameters()) {
                if (param instanceof Expression) {
                    walk((Expression) param, handler);
                }
            }
        } else if (expression instanceof FormulaExpr) {
            for (FunctionExpr call : ((FormulaExpr) expression).calls) {
                walk(call, handler);
            }
        }
    }

    /**
     * A formula that is more than one function call: its text and the calls written in it.
     */
    public static class FormulaExpr implements Expression {

        private final String text;

        private final List<FunctionExpr> calls;

        public FormulaExpr(String text, List<FunctionExpr> calls) {
            this.text = text;
            this.calls = calls;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
