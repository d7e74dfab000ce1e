package kd.fi.bcm.business.adjust.formula;

import java.util.function.UnaryOperator;

import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Reads the parameters of the formulas of adjustment templates (e.g. GETJLENTRY).
 */
public class AdjustFormulaParseHelper {

    private AdjustFormulaParseHelper() {
    }

    /**
     * Hands the expression and then, depth first, each function call in it to the visitor.
     */
    public static void walkExpress(Expression expression,
            UnaryOperator<Expression> visitor) {
        ExcelFormulaPaserHelper.walk(expression, visitor::apply);
    }

    /**
     * The text of a parameter without its quotes, and without the brackets that keep a member
     * number holding a dot in one piece ("[a.b]" gives "a.b").
     */
    public static String handelParam(Object param) {
        String text = InvestFormulaParseHelper.handelParam(param);
        if (text.length() >= 2 && text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']') {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }
}
