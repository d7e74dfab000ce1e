package kd.fi.bcm.business.linkquery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Opens the formula-list dialog that shows where a cube value came from.
 */
public class LinkFormulaUtil {

    public static final String FORMULA_LIST_FORM = "bcm_formulalist";

    private LinkFormulaUtil() {
    }

    /** The dialog for a data trace (DataTraceFrom as JSON) of the cell at the org, year and period. */
    public static FormShowParameter getLinkQueryParameter(String dataTraceJson, String org, String year,
            String period, Map<String, Object> commonParam, String traceInfo) {
        return getLinkQueryParameter(false, dataTraceJson, org, year, period, commonParam, traceInfo);
    }

    /** As above; isEntityTab tells whether the report was opened on the org tab. */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String dataTraceJson, String org,
            String year, String period, Map<String, Object> commonParam, String traceInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMULA_LIST_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.setCustomParam("datatrace", dataTraceJson);
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", commonParam);
        parameter.setCustomParam("traceinfo", traceInfo);
        return parameter;
    }

    /**
     * The dialog for a cell's formula at the org, year and period: the formula text as "formulas" and the
     * cell's value as text as "cellValue", the parameters the formula list reads.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String formula, Object value, String org,
            String year, String period, Map<String, Object> commonParam) {
        FormShowParameter parameter = getLinkQueryParameter(isEntityTab, null, org, year, period, commonParam, null);
        parameter.setCustomParam("formulas", formula);
        parameter.setCustomParam("cellValue", value == null ? null : value.toString());
        return parameter;
    }

    /**
     * The pages a group of fetch formulas of one function links to, one per formula: an ACCT formula opens the
     * general ledger (the assist-item totals when a parameter carries assist pairs "account|type|value"), an ACCTCF
     * formula the cash flow report; other functions link to no page. Each page's custom parameter
     * "reportQueryParam" is the JSON of the formula, its function, its parameters in order and the common parameters.
     */
    public static List<FormShowParameter> getLinkPageParam(String type, PairList<String, Long> formulas,
            Map<String, Object> commonParam) {
        List<FormShowParameter> result = new ArrayList<>(formulas.size());
        for (int i = 0; i < formulas.size(); i++) {
            String formula = formulas.getPair(i).p1;
            List<FunctionExpr> calls = FormulaAnalyze.analyticFun(formula);
            if (calls.isEmpty()) {
                continue;
            }
            List<String> params = new ArrayList<>();
            for (Object param : calls.get(0).getParameters()) {
                params.add(param == null ? null : param.toString().replace("\"", ""));
            }
            String formId;
            if ("ACCTCF".equalsIgnoreCase(type)) {
                formId = "gl_rpt_cashflow";
            } else if ("ACCT".equalsIgnoreCase(type)) {
                formId = params.stream().anyMatch(p -> p != null && FormulaAnalyze.getAccountOrAsstactTypeNumbers(p).length > 1)
                        ? "gl_assisttotal" : "gl_rpt_generalledger";
            } else {
                continue;
            }
            com.alibaba.fastjson.JSONObject query = new com.alibaba.fastjson.JSONObject(new LinkedHashMap<>());
            query.put("formula", formula);
            query.put("type", type);
            query.put("params", params);
            query.put("commonParam", commonParam);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("reportQueryParam", query.toJSONString());
            result.add(parameter);
        }
        return result;
    }
}
