/*
 * Carries a data trace result to the Excel add-in: a trace number, trace text, the list of source
 * items and a flag for when no trace information exists. Each field stays null or false until its
 * setter is called.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;

/**
 * DTO of the Excel add-in API.
 */
public class DataTraceResult {

    private String traceNum;
    private String tractInfo;
    /**
     * The list is stored and returned without copying, so changes made through the getter's result
     * show in this object.
     */
    private List<DataTraceFromItem> dataTraceFromList;
    private boolean noTraceInfo;

    public String getTraceNum() {
        return traceNum;
    }

    public void setTraceNum(String traceNum) {
        this.traceNum = traceNum;
    }

    public String getTractInfo() {
        return tractInfo;
    }

    public void setTractInfo(String tractInfo) {
        this.tractInfo = tractInfo;
    }

    public List<DataTraceFromItem> getDataTraceFromList() {
        return dataTraceFromList;
    }

    public void setDataTraceFromList(List<DataTraceFromItem> dataTraceFromList) {
        this.dataTraceFromList = dataTraceFromList;
    }

    public boolean getNoTraceInfo() {
        return noTraceInfo;
    }

    public void setNoTraceInfo(boolean noTraceInfo) {
        this.noTraceInfo = noTraceInfo;
    }
}
