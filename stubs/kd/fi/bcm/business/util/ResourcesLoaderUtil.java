// Stand-in for the loader of the formula calculation engine's function definitions (the engine and its definitions are
// not in this tree): a function is looked up among the functions registered in FormulaConfig, by number in any case.
package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;

public class ResourcesLoaderUtil {

    private ResourcesLoaderUtil() {
    }

    public static Formula getFormulaByNumber(String number) {
        for (Map.Entry<String, List<String>> entry : FormulaConfig.getInstance().getFormulaParamMap().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(number)) {
                return new Formula(entry.getKey(), entry.getKey(), entry.getValue());
            }
        }
        return null;
    }
}
