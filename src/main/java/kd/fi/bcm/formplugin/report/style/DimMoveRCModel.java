package kd.fi.bcm.formplugin.report.style;

import java.util.HashMap;
import java.util.Map;

/**
 * Status query helper for a sheet whose row or column dimensions show last year's data (a
 * "LastYear" year member) while the period is set on the page or view: the period then moves
 * into the row/column members of the query. Keeps the query dimensions before (all) and after the
 * move, and the fixed row/column members it took.
 */
public class DimMoveRCModel {

    private boolean needPutPeriodInRC;

    private final Map<String, String> allDim2Membs = new HashMap<>(16);

    private final Map<String, String> dim2Membs = new HashMap<>(16);

    private final Map<String, String> fixDim2RCMembs = new HashMap<>(4);

    public boolean isNeedPutPeriodInRC() {
        return needPutPeriodInRC;
    }

    public void setNeedPutPeriodInRC(boolean needPutPeriodInRC) {
        this.needPutPeriodInRC = needPutPeriodInRC;
    }

    public Map<String, String> getAllDim2Membs() {
        return allDim2Membs;
    }

    public void putAllDim2Membs(Map<String, String> members) {
        allDim2Membs.putAll(members);
    }

    public Map<String, String> getDim2Membs() {
        return dim2Membs;
    }

    public void putDim2Membs(Map<String, String> members) {
        dim2Membs.putAll(members);
    }

    public Map<String, String> getFixDim2RCMembs() {
        return fixDim2RCMembs;
    }

    public void putFixDim2RCMembs(Map<String, String> members) {
        fixDim2RCMembs.putAll(members);
    }
}
