package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * The cells selected on the sheet: the active range (start row and column, row and column count)
 * and all selected ranges, each a map of "row", "col", "rowCount", "colCount".
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;

    private final int startCol;

    private final int rowCount;

    private final int colCount;

    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int rowCount, int colCount) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return startRow + rowCount - 1;
    }

    public int getEndCol() {
        return startCol + colCount - 1;
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections == null ? null : new ArrayList<>(selections);
    }

    /**
     * The active range written the Excel way ("A1:B3").
     */
    public String getRangePosition() {
        return ExcelUtils.xy2Pos(startCol, startRow) + ":" + ExcelUtils.xy2Pos(getEndCol(), getEndRow());
    }
}
