package kd.fi.bcm.formplugin.database.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * The check result of one row of a report data import file: its line, its member numbers (as
 * read, joined by ";", and by dimension number), the organisation/scenario/year/period it falls
 * in (for the period status check) and the errors found. A row passes until an error is set.
 */
public class ImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** line number in the file */
    private int index;

    /** the row's values as read, joined by ";" */
    private String dims;

    /** member number by dimension number */
    private Map<String, String> dimNumMemberNumMap;

    /** "Entity,Scenario,Year,Period" member numbers of the row */
    private String periodCheckDimStr;

    /** the row's errors, joined by " | " */
    private String error;

    private boolean checkStatus = true;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDims() {
        return dims;
    }

    public void setDims(String dims) {
        this.dims = dims;
    }

    public Map<String, String> getDimNumMemberNumMap() {
        return dimNumMemberNumMap;
    }

    public void setDimNumMemberNumMap(Map<String, String> dimNumMemberNumMap) {
        this.dimNumMemberNumMap = dimNumMemberNumMap;
    }

    public String getPeriodCheckDimStr() {
        return periodCheckDimStr;
    }

    public void setPeriodCheckDimStr(String periodCheckDimStr) {
        this.periodCheckDimStr = periodCheckDimStr;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }
}
