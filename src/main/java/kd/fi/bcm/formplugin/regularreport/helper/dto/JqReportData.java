/*
 * Holds one report's data: the report code, the DBF file name, a single map of cell values, the
 * report's float areas as JqFloatAreaData, and its check hints. Reports are collected in
 * JqDownloadParam's reportDatas. Each collection starts empty, so the getters return non-null
 * values until a setter replaces them.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JqReportData {

    private String reportCode;

    private String dbfFileName;

    /**
     * Holds the report's values in one flat map, while float-area values live in floatAreaDatas.
     */
    private Map<String, Object> cellValues = new HashMap<>(0);

    private List<JqFloatAreaData> floatAreaDatas = new ArrayList<>(0);

    private List<JqCheckResultHint> checkResultHints = new ArrayList<>(0);

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getDbfFileName() {
        return dbfFileName;
    }

    public void setDbfFileName(String dbfFileName) {
        this.dbfFileName = dbfFileName;
    }

    public Map<String, Object> getCellValues() {
        return cellValues;
    }

    public void setCellValues(Map<String, Object> cellValues) {
        this.cellValues = cellValues;
    }

    public List<JqFloatAreaData> getFloatAreaDatas() {
        return floatAreaDatas;
    }

    public void setFloatAreaDatas(List<JqFloatAreaData> floatAreaDatas) {
        this.floatAreaDatas = floatAreaDatas;
    }

    public List<JqCheckResultHint> getCheckResultHints() {
        return checkResultHints;
    }

    public void setCheckResultHints(List<JqCheckResultHint> checkResultHints) {
        this.checkResultHints = checkResultHints;
    }
}
