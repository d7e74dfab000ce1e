/*
 * Holds one float entry of a ParamTemplateData: mapping and range strings, the jqDbfFile string, a
 * list of value maps, check hints and a flat cell mapping. cellValues and checkResultHints are
 * created empty on first access, so callers can append in place. cellMapped stays null until it is
 * set.
 */
package kd.fi.bcm.formplugin.regularreport.helper.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.regularreport.helper.dto.JqCheckResultHint;

public class ParamTemplateFloatData {

    private String floatMapping;
    private String jqRange;
    private String jqDbfFile;

    /**
     * Holds one map per list element, unlike the single map in ParamTemplateData, and the list
     * keeps insertion order.
     */
    private List<Map<String, Object>> cellValues;
    private List<JqCheckResultHint> checkResultHints;

    private Map<String, String> cellMapped;

    public String getFloatMapping() {
        return floatMapping;
    }

    public void setFloatMapping(String floatMapping) {
        this.floatMapping = floatMapping;
    }

    public String getJqRange() {
        return jqRange;
    }

    public void setJqRange(String jqRange) {
        this.jqRange = jqRange;
    }

    public String getJqDbfFile() {
        return jqDbfFile;
    }

    public void setJqDbfFile(String jqDbfFile) {
        this.jqDbfFile = jqDbfFile;
    }

    public List<Map<String, Object>> getCellValues() {
        if (cellValues == null) {
            cellValues = new ArrayList<>(16);
        }
        return cellValues;
    }

    public void setCellValues(List<Map<String, Object>> cellValues) {
        this.cellValues = cellValues;
    }

    public List<JqCheckResultHint> getCheckResultHints() {
        if (checkResultHints == null) {
            checkResultHints = new ArrayList<>(16);
        }
        return checkResultHints;
    }

    public void setCheckResultHints(List<JqCheckResultHint> checkResultHints) {
        this.checkResultHints = checkResultHints;
    }

    /**
     * Returns null until setCellMapped runs, because nothing creates this map lazily.
     */
    public Map<String, String> getCellMapped() {
        return cellMapped;
    }

    public void setCellMapped(Map<String, String> cellMapped) {
        this.cellMapped = cellMapped;
    }
}
