/*
 * A serializable holder for one exported sheet's layout: its index, names, file name, org and
 * template ids, size, flags, and its row and column JSON with free row and column counts.
 * initMsgFromJsModel exchanges values with a SpreadJSExportModel in both directions.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.view.Sheet;

public class SheetInfo implements Serializable {


    private static final long serialVersionUID = -3292772764101234793L;
    private int index;
    private String sheetName;
    private String real_sheetName;
    private String fileName;
    private int maxRow;
    private int maxCol;
    private long orgId;
    private long tmpId;
    private boolean isExportFormula = false;  //是否导出返回公式
    private Sheet sheet;
    private boolean hasMDArea; //是否有多维命名域
    private boolean hasExtArea; //是否有扩展区域

    private boolean isSaveByDim; //多维度报表每个维度单独存储

    /**
     * Start as empty arrays and zero counts until a setter or initMsgFromJsModel replaces them.
     */
    JSONArray columns = new JSONArray();
    JSONArray rows = new JSONArray();
    int freeRow = 0;
    int freecol = 0;

    /**
     * Sizes, ids and flags keep Java defaults (0, false, null) until they are set.
     */
    public SheetInfo(int index, String sheetName, String fileName) {
        this.index = index;
        this.sheetName = sheetName;
        // real_sheetName starts equal to sheetName, but setSheetName changes only sheetName, so
        // the two can differ afterwards.
        this.real_sheetName = sheetName;
        this.fileName = fileName;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getReal_sheetName() {
        return real_sheetName;
    }

    public void setReal_sheetName(String real_sheetName) {
        this.real_sheetName = real_sheetName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getTmpId() {
        return tmpId;
    }

    public void setTmpId(long tmpId) {
        this.tmpId = tmpId;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public boolean isHasMDArea() {
        return hasMDArea;
    }

    public void setHasMDArea(boolean hasMDArea) {
        this.hasMDArea = hasMDArea;
    }

    public boolean isHasExtArea() {
        return hasExtArea;
    }

    public void setHasExtArea(boolean hasExtArea) {
        this.hasExtArea = hasExtArea;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        isSaveByDim = saveByDim;
    }

    public JSONArray getColumns() {
        return columns;
    }

    public void setColumns(JSONArray columns) {
        this.columns = columns;
    }

    public JSONArray getRows() {
        return rows;
    }

    public void setRows(JSONArray rows) {
        this.rows = rows;
    }

    public int getFreeRow() {
        return freeRow;
    }

    public void setFreeRow(int freeRow) {
        this.freeRow = freeRow;
    }

    public int getFreecol() {
        return freecol;
    }

    public void setFreecol(int freecol) {
        this.freecol = freecol;
    }

    /**
     * Values move in both directions: maxRow and maxCol go from this object into the model, while
     * rows, columns, free row and free column come from the model into this object. maxRow and
     * maxCol must therefore be set before this call, or the model receives zeros.
     */
    public void initMsgFromJsModel(SpreadJSExportModel jsExportModel) {
        jsExportModel.setMaxRow(getMaxRow());
        jsExportModel.setMaxCol(getMaxCol());
        setRows(jsExportModel.getRows());
        setColumns(jsExportModel.getColumns());
        setFreeRow(jsExportModel.getFreeRow());
        setFreecol(jsExportModel.getFreecol());
    }

    public boolean isExportFormula() {
        return isExportFormula;
    }

    public void setExportFormula(boolean exportFormula) {
        isExportFormula = exportFormula;
    }
}
