package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Data trace for the Excel add-in: the children of a cell's member with their cube values, and the
 * parts of a cell's formula with their values.
 */
public class DataTraceApiHelper {

    private static final String MONEY = "FMONEY";

    /**
     * The children of the member of clickDimNumber in memberMap (dimension number -> member number), each with the
     * cube value at the other members; with isContainSon the non-leaf children too, with unfoldAllRow the children
     * without a value too. fMoney names the measure read when given, else FMONEY.
     */
    public List<Map<String, Object>> getDataTraceChilds(long modelId, String clickDimNumber, Map<String, Object> memberMap,
            Object fMoney, boolean isContainSon, boolean unfoldAllRow) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String measure = fMoney == null || fMoney.toString().isEmpty() ? MONEY : fMoney.toString();
        List<Map<String, Object>> result = new ArrayList<>(16);
        IDNumberTreeNode clicked = MemberReader.findMemberByNumber(modelNumber, clickDimNumber, String.valueOf(memberMap.get(clickDimNumber)));
        if (clicked == null) {
            return result;
        }
        for (IDNumberTreeNode child : clicked.getChildren()) {
            if (!isContainSon && !child.isLeaf()) {
                continue;
            }
            SQLBuilder sql = new SQLBuilder(modelNumber);
            sql.addMeasures(measure);
            memberMap.forEach((dim, member) -> {
                if (!dim.equals(clickDimNumber) && member != null) {
                    sql.addFilter(dim, member.toString());
                }
            });
            sql.addFilter(clickDimNumber, child.getNumber());
            MDResultSet cells = OlapCube.query(sql);
            Object value = cells.getRows().isEmpty() ? null : cells.getRows().get(0).getOriginalValue(measure);
            if (value == null && !unfoldAllRow) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(memberMap);
            row.put(clickDimNumber, child.getNumber());
            row.put("name", child.getName());
            row.put("isLeaf", child.isLeaf());
            row.put(measure, value);
            result.add(row);
        }
        return result;
    }

    /**
     * The function calls of a cell's formula, in order: each with its text (d), the operator before it (oprt), its
     * sequence (s) and its value (v) as the formula engine calculates it at the cell's members (Entity, Year, Period,
     * Scenario, Currency of memberMap); an error's message stands in the value.
     */
    public List<DataTraceFromItem> getDataTraceResult(long modelId, String formula, Map<String, String> memberMap) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        CalculateService service = new CalculateService(new CalContext(modelNumber, memberMap.get("Entity"), memberMap.get("Year"),
                memberMap.get("Period"), memberMap.get("Scenario"), memberMap.get("Currency")));
        List<DataTraceFromItem> items = new ArrayList<>(8);
        int from = 0;
        for (FunctionExpr call : FormulaAnalyze.analyticFun(formula)) {
            String text = call.toString();
            int at = formula.indexOf(text, from);
            DataTraceFromItem item = new DataTraceFromItem();
            item.setD(text);
            item.setS(items.size());
            if (at > from) {
                String oprt = formula.substring(from, at).trim();
                item.setOprt(oprt.isEmpty() ? null : oprt);
            }
            Object value = service.singleCalculate(text);
            item.setV(value instanceof Exception ? ((Exception) value).getMessage() : String.valueOf(value));
            items.add(item);
            from = at < 0 ? from : at + text.length();
        }
        return items;
    }
}
