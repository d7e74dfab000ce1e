// Stand-in for the application's analysis data fetch service (its formula engine is not in this tree): it evaluates
// the fetch formulas of VDataFormulaVo on the cube stand-in. A fixed cell gets the sum of the amounts (FMONEY) at its
// members; a floating line's formula gets one row per combination of its floating members that holds an amount, each
// row the floating members in the formula's order and FMONEY.
package kd.fi.bcm.spread.model.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.vo.VDataFormulaVo;

public class AnalyDataHandleService {

    private static final String MONEY = "FMONEY";

    private AnalyDataHandleService() {
    }

    /** Cell axis -> {"result": value (fixed) or list of rows (floating)}. */
    public static Map<String, Map<String, Object>> batchGetResult(Map<String, String> pos2formulas, boolean withName) {
        Map<String, Map<String, Object>> results = new HashMap<>(pos2formulas.size());
        pos2formulas.forEach((pos, fetch) -> {
            VDataFormulaVo vo = VDataFormulaVo.parse(fetch);
            SQLBuilder sql = new SQLBuilder(vo.getCube());
            vo.getMembers().forEach((dim, member) -> sql.addFilter(dim, member));
            List<String> floats = new ArrayList<>(vo.getFloatScopes().keySet());
            vo.getFloatScopes().forEach((dim, members) -> sql.addFilter(dim, members.toArray(new String[0])));
            sql.addSelectField(floats.toArray(new String[0]));
            sql.addMeasures(MONEY);
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            Map<String, Object> result = new HashMap<>(2);
            if (floats.isEmpty()) {
                result.put("result", rs.getRows().isEmpty() ? null : rs.getRows().get(0).getOriginalValue(MONEY));
            } else {
                List<LinkedHashMap<String, Object>> rows = new ArrayList<>(rs.getRows().size());
                for (Row row : rs.getRows()) {
                    LinkedHashMap<String, Object> line = new LinkedHashMap<>(floats.size() + 1);
                    for (String dim : floats) {
                        line.put(dim, row.getOriginalValue(dim));
                    }
                    line.put(MONEY, row.getOriginalValue(MONEY));
                    rows.add(line);
                }
                result.put("result", rows);
            }
            results.put(pos, result);
        });
        return results;
    }
}
