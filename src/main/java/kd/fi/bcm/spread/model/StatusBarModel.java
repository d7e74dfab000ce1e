/*
 * Plain serializable holder of status-bar values: each field is read and written only through its
 * own getter and setter pair, with no validation, derived value or required order of calls between
 * them.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * What the status bar under a report sheet shows for the selected cell: its member names, formula
 * and formula lock, report status and stage, conversion and data-collect status, data source and
 * check status (with its colour). Sent to the client as is.
 */
public class StatusBarModel implements Serializable {

    /**
     * Fixed so serialized instances stay readable; changing it makes Java deserialization of
     * instances written with the old value fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every String field starts as null until its setter is called, so an unset value comes back
     * as null, not an empty string.
     */
    private String cellNameStr;
    private String cellFormulaStatus;
    /**
     * Primitive boolean, so an unset lock reads as false rather than null.
     */
    private boolean cellFormulaLock;
    private String status;
    private String stage;
    private String convertStatus;
    private String source;
    private String dataCollectStatus;
    private String chkStatus;
    /**
     * Stored apart from chkStatus; setting one never updates the other, so a change of check
     * status needs its colour set as well.
     */
    private String chkStatusColor;

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public void setCellFormulaStatus(String cellFormulaStatus) {
        this.cellFormulaStatus = cellFormulaStatus;
    }

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public void setCellFormulaLock(boolean cellFormulaLock) {
        this.cellFormulaLock = cellFormulaLock;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDataCollectStatus() {
        return dataCollectStatus;
    }

    public void setDataCollectStatus(String dataCollectStatus) {
        this.dataCollectStatus = dataCollectStatus;
    }

    public String getChkStatus() {
        return chkStatus;
    }

    public void setChkStatus(String chkStatus) {
        this.chkStatus = chkStatus;
    }

    public String getChkStatusColor() {
        return chkStatusColor;
    }

    public void setChkStatusColor(String chkStatusColor) {
        this.chkStatusColor = chkStatusColor;
    }
}
