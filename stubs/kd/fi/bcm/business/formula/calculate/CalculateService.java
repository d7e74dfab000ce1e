// Stand-in for the application's formula calculation engine (kd.fi.bcm.business.formula): the least in-memory engine
// its callers need. It holds no function rules but the cube value reference V("dim.member",...), which it reads from the
// cube stand-in (FMONEY summed over the members named, the context's org, year, period, scenario and currency (when the
// model has a Currency dimension) filling the dimensions not named, then the members the caller gives as "vdimmembers"; org and currency keyed as the cube keeps
// them, see MDDataHandleService.storedOrgAndCurrency), and a formula's arithmetic over such calls; any other function (excrate, esp, ACCT, ...)
// comes back as an error naming it, as the other formula stand-ins report a formula cell.
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class CalculateService {

    private final ICalContext context;

    private final Map<String, IFormula> uuid2Formula = new LinkedHashMap<>(16);

    private final Map<String, Object> resultMap = new LinkedHashMap<>(16);

    /** The model's dimensions (number, short number), read at the first V(). */
    private DynamicObjectCollection dimensions;

    public CalculateService(ICalContext context) {
        this.context = context;
    }

    /** The value of one formula, or the exception that tells why it has none. */
    public Object singleCalculate(String express) {
        try {
            return calculate(express);
        } catch (RuntimeException e) {
            return e;
        }
    }

    /** Adds a formula to the batch under a fresh id; its status names it for evalExpress. */
    public ExpressStatus addCalculateExpress(String express) {
        String uuid = UUID.randomUUID().toString();
        uuid2Formula.put(uuid, new TextFormula(uuid, express));
        return new ExpressStatus(uuid, express);
    }

    /** The value (or the exception that tells why it has none) batchCalculate gave the formula of the status. */
    public Object evalExpress(ExpressStatus status) {
        return resultMap.get(status.getUuid());
    }

    public Map<String, IFormula> getUUID2Formula() {
        return uuid2Formula;
    }

    /** Calculates every formula of the batch; each id's value (or exception) goes to the result map. */
    public void batchCalculate() {
        uuid2Formula.forEach((uuid, formula) -> resultMap.put(uuid, singleCalculate(formula.toString())));
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    /**
     * The formula's value: each function call is calculated (see call), then the formula's arithmetic over their
     * values (+ - * / and brackets).
     */
    private Object calculate(String express) {
        String text = express.trim().startsWith("=") ? express.trim().substring(1) : express;
        Map<String, Object> values = new LinkedHashMap<>(4);
        StringBuilder arithmetic = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int name = i;
            while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                i++;
            }
            if (i > name && Character.isLetter(text.charAt(name)) && i < text.length() && text.charAt(i) == '(') {
                int end = closing(text, i);
                if (end < 0) {
                    throw new IllegalArgumentException("no closing bracket in " + text);
                }
                String key = "f" + values.size();
                values.put(key, call(text.substring(name, end + 1)));
                arithmetic.append(key);
                i = end + 1;
            } else if (i > name) {
                arithmetic.append(text, name, i);
            } else {
                arithmetic.append(text.charAt(i++));
            }
        }
        if (values.isEmpty()) {
            throw new IllegalArgumentException("not a formula: " + express);
        }
        Object value = standin.Expr.eval(arithmetic.toString(), values::get);
        return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
    }

    /** The index of the bracket that closes the one at open (brackets inside quotes ' or " don't count); -1 when none. */
    public static int closing(String text, int open) {
        int depth = 0;
        char quote = 0;
        for (int k = open; k < text.length(); k++) {
            char c = text.charAt(k);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return k;
            }
        }
        return -1;
    }

    /** The value of one function call: V("dim.member",...) from the cube; any other function is an error. */
    private BigDecimal call(String express) {
        List<FunctionExpr> calls = FormulaAnalyze.analyticFun(express);
        if (calls.isEmpty()) {
            throw new IllegalArgumentException("not a formula: " + express);
        }
        FunctionExpr call = calls.get(0);
        if (!"V".equalsIgnoreCase(call.getFuncionName())) {
            throw new UnsupportedOperationException("the stand-in formula engine holds no rule for " + call.getFuncionName());
        }
        String model = context.getModelNumber();
        long modelId = MemberReader.findModelIdByNum(model);
        Map<String, String> members = new LinkedHashMap<>(8);
        put(members, "Entity", context.getOrgNumber());
        put(members, "Year", context.getYear());
        put(members, "Period", context.getPeriod());
        put(members, "Scenario", context.getScenario());
        if (dimensions == null) {
            dimensions = QueryServiceHelper.query(
                    "bcm_dimension", "number,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)});
        }
        if (dimensions.stream().anyMatch(d -> "Currency".equals(d.getString("number")))) {
            put(members, "Currency", context.getCurrency());
        }
        Object pageMembers = context.getProperty("vdimmembers");
        if (pageMembers instanceof Map) {
            // the members a caller gives for the dimensions the formula doesn't name (by number or short number)
            ((Map<?, ?>) pageMembers).forEach((key, member) -> dimensions.stream()
                    .filter(d -> String.valueOf(key).equalsIgnoreCase(d.getString("number"))
                            || String.valueOf(key).equalsIgnoreCase(d.getString("shortnumber")))
                    .findFirst().ifPresent(d -> members.putIfAbsent(d.getString("number"), String.valueOf(member))));
        }
        for (Object param : call.getParameters()) {
            putMember(members, String.valueOf(param).trim().replace("\"", ""), modelId);
        }
        MDDataHandleService.storedOrgAndCurrency(model, members, null);
        SQLBuilder sql = new SQLBuilder(model);
        sql.addMeasures("FMONEY");
        members.forEach(sql::addFilter);
        MDResultSet result = OlapCube.query(sql);
        Object value = result.getRows().isEmpty() ? null : result.getRows().get(0).getOriginalValue("FMONEY");
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** Puts the member a "dim.member" text (quotes taken off) names under the dimension's number; no dot, nothing. */
    public static void putMember(Map<String, String> members, String text, long modelId) {
        int dot = text.indexOf('.');
        if (dot > 0) {
            members.put(DimTypesEnum.getDimNumber(text.substring(0, dot), modelId), text.substring(dot + 1));
        }
    }

    private static void put(Map<String, String> members, String dimension, String member) {
        if (member != null && !member.isEmpty()) {
            members.put(dimension, member);
        }
    }

    private static final class TextFormula implements IFormula {

        private final String uuid;

        private final String text;

        TextFormula(String uuid, String text) {
            this.uuid = uuid;
            this.text = text;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
