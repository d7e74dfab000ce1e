package kd.fi.bcm.business.linkquery;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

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
     * The dialog for a cell's formula (the formula text and the cell's value) at the org, year and
     * period.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String formula, Object value, String org,
            String year, String period, Map<String, Object> commonParam) {
        FormShowParameter parameter = getLinkQueryParameter(isEntityTab, null, org, year, period, commonParam, null);
        parameter.setCustomParam("formula", formula);
        parameter.setCustomParam("value", value);
        return parameter;
    }
}
