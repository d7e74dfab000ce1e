package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Float parameters ("@") of data collection formulas: in ACCT the source-system dimensions
 * written as "dim|@" (filled with the float member, through the member mappings), in other
 * functions the parameters written as @ (filled with the member of the model dimension the
 * parameter is mapped to).
 */
public class AnalysisFormulaUtil {

    private static final String KEY_JOIN = "_#-";

    private AnalysisFormulaUtil() {
    }

    /**
     * Function (lower case) and parameter name to the model dimension the parameter is mapped to,
     * from the model's dimension mappings that name a formula (bcm_dimensionmapnew: formula,
     * othernumber as the parameter).
     */
    public static Table<String, String, String> getParam2BcmDim(long modelId) {
        Table<String, String, String> table = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimensionmapnew", "formula,othernumber,dimension.number",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            String formula = row.getString("formula");
            String param = row.getString("othernumber");
            if (formula != null && !formula.isEmpty() && param != null && !param.isEmpty()) {
                table.put(formula.toLowerCase(Locale.ENGLISH), param, row.getString("dimension.number"));
            }
        }
        return table;
    }

    /**
     * Collects the float dimensions of the ACCT calls of the formula: each "dim|@" token into p1
     * and its dimension into p2, once per dimension.
     */
    public static void generateFloatAcctDy(String acct, Pair<List<String>, List<String>> pair) {
        Expression exp = ExcelFormulaPaserHelper.parse(acct);
        ExcelFormulaPaserHelper.walk(exp, e -> {
            if (!(e instanceof FunctionExpr) || !((FunctionExpr) e).getFuncionName().toUpperCase(Locale.ENGLISH).startsWith("ACCT")) {
                return;
            }
            String text = e.toString().replace("\"", "").replace("[", "").replace("]", "");
            for (String part : text.split(",")) {
                if (!part.contains("@")) {
                    continue;
                }
                String[] params = part.split("\\|");
                for (int i = 1; i < params.length; i++) {
                    if (params[i].contains("@") && !pair.p2.contains(params[i - 1])) {
                        pair.p1.add(params[i - 1] + "|" + params[i]);
                        pair.p2.add(params[i - 1]);
                    }
                }
            }
        });
    }

    /**
     * The float dimensions of a formula (cached per request): p1 the functions other than ACCT with
     * the names of their @ parameters, p2 the source-system dimensions of the ACCT "dim|@" tokens.
     */
    @SuppressWarnings("unchecked")
    public static Pair<Map<String, List<String>>, List<String>> getFormulaDimPairByCache(String formula) {
        return (Pair<Map<String, List<String>>, List<String>>) ThreadCache.get("formulaDimPair_" + formula, () -> {
            Pair<List<String>, List<String>> acct = Pair.onePair(new ArrayList<>(), new ArrayList<>());
            generateFloatAcctDy(formula, acct);
            Map<String, List<String>> funcParams = new LinkedHashMap<>(4);
            Map<String, List<String>> paramNames = FormulaConfig.getInstance().getFormulaParamMap();
            handleExpression(parseExpression(formula), e -> {
                FunctionExpr f = (FunctionExpr) e;
                String name = f.getFuncionName().toLowerCase(Locale.ENGLISH);
                List<String> names = paramNames.get(name);
                if (name.startsWith("acct") || names == null) {
                    return;
                }
                for (int i = 0; i < f.getParameters().size() && i < names.size(); i++) {
                    if (String.valueOf(f.getParameters().get(i)).contains("@")) {
                        funcParams.computeIfAbsent(name, k -> new ArrayList<>()).add(names.get(i));
                    }
                }
            });
            return Pair.onePair(funcParams, acct.p2);
        });
    }

    public static Expression parseExpression(String formula) {
        return ExcelFormulaPaserHelper.parse(formula);
    }

    /** Hands each function call of the expression to the handler. */
    public static void handleExpression(Expression expression, IExpressionHandler handler) {
        ExcelFormulaPaserHelper.walk(expression, e -> {
            if (e instanceof FunctionExpr) {
                handler.handle(e);
            }
        });
    }

    /** The key of the member mapping of a function parameter mapped to a model dimension. */
    public static String getIctMemberCacheId(String bcmDim, String funcionName, String paramNum) {
        return String.join(KEY_JOIN, bcmDim, funcionName, paramNum);
    }

    /**
     * For each source-system dimension and each model member given for it ("dim_#-member"), the
     * members of the source system it stands for: through the member mapping of the dimension
     * (memberMappings, by source-system dimension or by its model dimension) when one is given,
     * else the member itself.
     */
    public static HashMultimap<String, String> getAssgrpMapValue(Map<String, Set<String>> assgrpToDimvalueMap, Object orgId,
            Object schemeId, boolean onlyMapped, Map<String, String> glDimToBcmDim, Map<String, Map<String, String>> memberMappings) {
        HashMultimap<String, String> result = HashMultimap.create();
        for (Map.Entry<String, Set<String>> entry : assgrpToDimvalueMap.entrySet()) {
            String glDim = entry.getKey();
            Map<String, String> mapping = memberMappings == null ? null
                    : memberMappings.getOrDefault(glDim, memberMappings.get(glDimToBcmDim.get(glDim)));
            for (String member : entry.getValue()) {
                String mapped = mapping == null ? null : mapping.get(member);
                if (mapped != null) {
                    result.put(glDim + KEY_JOIN + member, mapped);
                } else if (!onlyMapped) {
                    result.put(glDim + KEY_JOIN + member, member);
                }
            }
        }
        return result;
    }

    /**
     * A data collection formula record (bcm_datacollect) for a cell formula of the template: its
     * text and the sheet's view point and page members as dimension and member keys.
     */
    public static DynamicObject getCellFormulaDyo(SpreadManager sm, String formula, long templateId, String floatArea,
            boolean isFloat) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
        StringBuilder dimKey = new StringBuilder();
        StringBuilder membKey = new StringBuilder();
        sm.getFilter().getCommonFilterDim2MembNums().forEach((dim, member) -> {
            dimKey.append(dim).append('|');
            membKey.append(member).append('|');
        });
        dy.set("datafrom", formula);
        dy.set("dimkey", dimKey.toString());
        dy.set("membkey", membKey.toString());
        dy.set("floatarea", isFloat ? floatArea : "");
        dy.set("template", templateId);
        return dy;
    }
}
