package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * The cells selected on the sheet: the active range (start and end row and column) and all
 * selected ranges, each a map of "row", "col", "rowCount", "colCount".
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;

    private final int startCol;

    private final int endRow;

    private final int endCol;

    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    /**
     * True when the other selector covers the same rectangle.
     */
    public boolean isEqual(SpreadSelector other) {
        return other != null && startRow == other.startRow && startCol == other.startCol
                && endRow == other.endRow && endCol == other.endCol;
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

    /**
     * The active cell written the Excel way ("B3").
     */
    public String getStartPosition() {
        return ExcelUtils.xy2Pos(startCol, startRow);
    }

    /**
     * Every row of the selected ranges (of the active range when there are none), in order.
     */
    public List<Integer> getAllRows() {
        return collect("row", "rowCount", startRow, endRow);
    }

    public List<Integer> getAllCols() {
        return collect("col", "colCount", startCol, endCol);
    }

    private List<Integer> collect(String startKey, String countKey, int start, int end) {
        TreeSet<Integer> all = new TreeSet<>();
        if (selections == null || selections.isEmpty()) {
            for (int i = start; i <= end; i++) {
                all.add(i);
            }
        } else {
            for (Map<String, Integer> selection : selections) {
                int from = selection.get(startKey);
                for (int i = 0; i < selection.get(countKey); i++) {
                    all.add(from + i);
                }
            }
        }
        return new ArrayList<>(all);
    }

    /**
     * Whether whole rows are selected: each selected range (the active range when there are none)
     * has no column (the client gives -1 for a whole row).
     */
    public boolean isSelectAllRow() {
        if (selections == null || selections.isEmpty()) {
            return startCol < 0;
        }
        for (Map<String, Integer> selection : selections) {
            Integer col = selection.get("col");
            if (col == null || col >= 0) {
                return false;
            }
        }
        return true;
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

    /**
     * The active range as "start:end" ("A1:B3"), the form the template areas use.
     */
    public String getRect() {
        return getRangePosition();
    }
}
