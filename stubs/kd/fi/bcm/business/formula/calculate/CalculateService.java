// Stand-in for the application's formula calculation engine (kd.fi.bcm.business.formula): the least in-memory engine
// its callers need. It holds no function rules but the cube value reference V("dim.member",...), which it reads from the
// cube stand-in (FMONEY summed over the members named, the context's org, year, period, scenario and currency filling
// the dimensions not named); any other function (excrate, esp, ACCT, ...) comes back as an error naming it, as the
// other formula stand-ins report a formula cell.
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class CalculateService {

    private final ICalContext context;

    private final Map<String, IFormula> uuid2Formula = new LinkedHashMap<>(16);

    private final Map<String, Object> resultMap = new LinkedHashMap<>(16);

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
    public kd.fi.bcm.business.formula.express.ExpressStatus addCalculateExpress(String express) {
        String uuid = UUID.randomUUID().toString();
        uuid2Formula.put(uuid, new TextFormula(uuid, express));
        return new kd.fi.bcm.business.formula.express.ExpressStatus(uuid, express);
    }

    /** The value (or the exception that tells why it has none) batchCalculate gave the formula of the status. */
    public Object evalExpress(kd.fi.bcm.business.formula.express.ExpressStatus status) {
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

    private Object calculate(String express) {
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
        put(members, "Currency", context.getCurrency());
        for (Object param : call.getParameters()) {
            String text = String.valueOf(param).trim().replace("\"", "");
            int dot = text.indexOf('.');
            if (dot > 0) {
                members.put(DimTypesEnum.getDimNumber(text.substring(0, dot), modelId), text.substring(dot + 1));
            }
        }
        SQLBuilder sql = new SQLBuilder(model);
        sql.addMeasures("FMONEY");
        members.forEach(sql::addFilter);
        MDResultSet result = OlapCube.query(sql);
        Object value = result.getRows().isEmpty() ? null : result.getRows().get(0).getOriginalValue("FMONEY");
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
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
