package kd.fi.bcm.business.formula.model;

import java.util.List;

import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * A part of a formula (e.g. one value reference) with an id that names it within the formula; its
 * text is its toString.
 */
public interface IFormula {

    String getUUID();

    /** The function name of the call the part's text is (the text before its bracket); the whole text when it is no call. */
    default String getName() {
        String text = String.valueOf(this).trim();
        int bracket = text.indexOf('(');
        return bracket < 0 ? text : text.substring(0, bracket).trim();
    }

    /**
     * The parameters of the function call the part's text is (quotes of text parameters left off); none when
     * the text is no call.
     */
    default ParamList getParamList() {
        ParamList params = new ParamList();
        List<FunctionExpr> calls =
                FormulaAnalyze.analyticFun(String.valueOf(this));
        if (!calls.isEmpty()) {
            for (Object param : calls.get(0).getParameters()) {
                String text = String.valueOf(param).trim();
                if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                    text = text.substring(1, text.length() - 1);
                }
                params.add(new ParamItem(text));
            }
        }
        return params;
    }
}
