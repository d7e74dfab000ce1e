// Stand-in for the host platform's spreadsheet posted data (kd.bos), written from its callers.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();
    private LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
    private int oprtCount;
    private int selcIndex;
    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }

    public int getOprtCount() {
        return oprtCount;
    }

    public int getSelcIndex() {
        return selcIndex;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }
}
