/*
 * Holds one float area of a report: its area code, its DBF file name, its cell values, and the
 * check hints raised for it. Instances are listed in JqReportData's floatAreaDatas.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JqFloatAreaData {

    private String areaCode;

    private String dbfFileName;

    /**
     * JqReportData keeps a single value map, but an area holds a list of maps. Both lists start
     * empty.
     */
    private List<Map<String, Object>> cellValues = new ArrayList<>(0);

    private List<JqCheckResultHint> checkResultHints = new ArrayList<>(0);

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getDbfFileName() {
        return dbfFileName;
    }

    public void setDbfFileName(String dbfFileName) {
        this.dbfFileName = dbfFileName;
    }

    public List<Map<String, Object>> getCellValues() {
        return cellValues;
    }

    public void setCellValues(List<Map<String, Object>> cellValues) {
        this.cellValues = cellValues;
    }

    public List<JqCheckResultHint> getCheckResultHints() {
        return checkResultHints;
    }

    public void setCheckResultHints(List<JqCheckResultHint> checkResultHints) {
        this.checkResultHints = checkResultHints;
    }
}
