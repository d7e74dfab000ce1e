// Stand-in for the application's formula calculation engine (kd.fi.bcm.business.formula): its registry of formula
// functions. The engine and its function definitions are not in this tree; this stand-in registers the functions the
// application's own code calls by name, and only the parameters of the ledger functions ACCT and ACCTCF, which the
// application writes in that order (ExcelSerivce) and reads back by name (LinkQueryShowForm).
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormulaConfig {

    private static final List<String> FUNCTIONS = Arrays.asList("ACCT", "ACCTCF", "V", "rptinfo", "newrptinfo", "rptdate",
            "get_dim_attr", "getjlentry", "xgetcolsum");

    private static final Map<String, List<String>> LEDGER_PARAMS = Map.of(
            "ACCT", Arrays.asList("org", "accountbookstype", "account", "fetchtype", "year", "period", "currency"),
            "ACCTCF", Arrays.asList("org", "accountbookstype", "cashflow", "fetchtype", "year", "period", "currency"));

    private static final FormulaConfig INSTANCE = new FormulaConfig();

    private final Map<String, List<String>> formulaParamMap = new LinkedHashMap<>(16);

    private FormulaConfig() {
        for (String number : FUNCTIONS) {
            formulaParamMap.put(number, new ArrayList<>(LEDGER_PARAMS.getOrDefault(number, List.of())));
        }
    }

    public static FormulaConfig getInstance() {
        return INSTANCE;
    }

    /** The numbers (names) of the registered functions. */
    public Set<String> getFormulaNumberSet() {
        return new LinkedHashSet<>(formulaParamMap.keySet());
    }

    /** The parameter names of each registered function. */
    public Map<String, List<String>> getFormulaParamMap() {
        return formulaParamMap;
    }

    /**
     * The registered functions, each as number, name, catalog and description (a new list each call). The stand-in
     * registers its functions under the one catalog "all".
     */
    public List<Map<String, String>> getFormulaList() {
        List<Map<String, String>> list = new ArrayList<>(formulaParamMap.size());
        for (String number : formulaParamMap.keySet()) {
            Map<String, String> formula = new LinkedHashMap<>(8);
            formula.put("number", number);
            formula.put("name", number);
            formula.put("catalog", ALL_CATALOG);
            formula.put("description", number);
            list.add(formula);
        }
        return list;
    }

    /** The catalogs of the registered functions, each as number and name. */
    public List<Map<String, String>> getCatalogList() {
        Map<String, String> all = new LinkedHashMap<>(4);
        all.put("number", ALL_CATALOG);
        all.put("name", "全部");
        List<Map<String, String>> list = new ArrayList<>(1);
        list.add(all);
        return list;
    }

    private static final String ALL_CATALOG = "all";
}
