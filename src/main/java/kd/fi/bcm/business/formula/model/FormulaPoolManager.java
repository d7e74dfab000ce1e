package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * The function calls of a formula, the ones nested in another call's parameters too, in the order written,
 * pulled by function name.
 */
public class FormulaPoolManager implements Iterable<IFormula> {

    private final List<IFormula> formulas = new ArrayList<>(8);
    private final Map<String, List<IFormula>> byName = new LinkedHashMap<>(8);

    public FormulaPoolManager(String formula) {
        for (FunctionExpr call : FormulaAnalyze.analyticFun(formula == null ? "" : formula)) {
            add(call);
        }
    }

    private void add(FunctionExpr call) {
        IFormula formula = new ExpressParser.FunctionFormula(call.toString());
        formulas.add(formula);
        byName.computeIfAbsent(call.getFuncionName().toUpperCase(Locale.ENGLISH), k -> new ArrayList<>(4)).add(formula);
        for (Object param : call.getParameters()) {
            if (param instanceof FunctionExpr) {
                add((FunctionExpr) param);
            } else {
                FormulaAnalyze.analyticFun(String.valueOf(param)).forEach(this::add);
            }
        }
    }

    /** The calls of the function (name in any case), in order; null when the formula has none. */
    public List<IFormula> pull(String name) {
        return byName.get(name.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public Iterator<IFormula> iterator() {
        return formulas.iterator();
    }
}
