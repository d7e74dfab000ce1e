package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;

/**
 * One sheet: a table of cells by row and column (from 0; a place without a cell holds null),
 * its row and column headers and facts kept for the whole sheet.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;

    private String language;

    private int maxCellId = -1;

    private final List<List<Cell>> table = new ArrayList<>(16);

    private final Header rowHeader = new Header();

    private final Header colHeader = new Header();

    private final Map<String, Object> userObject = new HashMap<>(8);

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The highest cell id handed out on the sheet, -1 before any.
     */
    public int getMaxCellId() {
        return maxCellId;
    }

    public void setMaxCellId(int maxCellId) {
        this.maxCellId = maxCellId;
    }

    public List<List<Cell>> getTable() {
        return table;
    }

    public Header getRowHeader() {
        return rowHeader;
    }

    public Header getColHeader() {
        return colHeader;
    }

    public Header getHeader(boolean row) {
        return row ? rowHeader : colHeader;
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public int getMaxRowCount() {
        return table.size();
    }

    public int getMaxColumnCount() {
        int max = 0;
        for (List<Cell> row : table) {
            max = Math.max(max, row.size());
        }
        return max;
    }

    /**
     * The cell at the place, made when there is none.
     */
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    /**
     * The cell at the place; without create, null where there is none.
     */
    public Cell getCell(int row, int col, boolean create) {
        if (!create && (row >= table.size() || col >= table.get(row).size())) {
            return null;
        }
        List<Cell> cells = getRow(row, true);
        while (cells.size() <= col) {
            cells.add(null);
        }
        Cell cell = cells.get(col);
        if (cell == null && create) {
            cell = new Cell(row, col);
            cells.set(col, cell);
        }
        return cell;
    }

    public List<Cell> getRow(int row) {
        return getRow(row, false);
    }

    /**
     * The cells of a row; with create the row is made when missing, else null then.
     */
    public List<Cell> getRow(int row, boolean create) {
        if (row >= table.size()) {
            if (!create) {
                return null;
            }
            while (table.size() <= row) {
                table.add(new ArrayList<>());
            }
        }
        return table.get(row);
    }

    public List<Cell> getCol(int col) {
        List<Cell> cells = new ArrayList<>(table.size());
        for (List<Cell> row : table) {
            cells.add(col < row.size() ? row.get(col) : null);
        }
        return cells;
    }

    /**
     * Every cell of the sheet, row by row.
     */
    public void iteratorCells(Consumer<Cell> action) {
        for (List<Cell> row : new ArrayList<>(table)) {
            for (Cell cell : new ArrayList<>(row)) {
                if (cell != null) {
                    action.accept(cell);
                }
            }
        }
    }

    /**
     * The existing cells of rows rowStart..rowEnd and columns colStart..colEnd.
     */
    public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<Cell> action) {
        iteratorRangeCells(rowStart, rowEnd, colStart, colEnd, false, action);
    }

    /**
     * The cells of rows rowStart..rowEnd and columns colStart..colEnd; with create, missing cells
     * are made first.
     */
    public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, boolean create, Consumer<Cell> action) {
        for (int r = rowStart; r <= rowEnd; r++) {
            for (int c = colStart; c <= colEnd; c++) {
                Cell cell = getCell(r, c, create);
                if (cell != null) {
                    action.accept(cell);
                }
            }
        }
    }

    public void iteratorRangeCells(RangeModel range, Consumer<Cell> action) {
        iteratorRangeCells(range, false, action);
    }

    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> action) {
        iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), create, action);
    }

    /**
     * Puts an empty row at the index; the rows below move down one.
     */
    public void insertRow(int row) {
        getRow(row - 1 < 0 ? 0 : row - 1, true);
        table.add(Math.min(row, table.size()), new ArrayList<>());
        renumber(row);
    }

    /**
     * Takes the row out; the rows below move up one.
     */
    public void delRow(int row) {
        if (row < table.size()) {
            table.remove(row);
            renumber(row);
        }
    }

    private void renumber(int fromRow) {
        for (int r = fromRow; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = 0; c < cells.size(); c++) {
                if (cells.get(c) != null) {
                    cells.get(c).setRowAndCol(r, c);
                }
            }
        }
    }

    public void clear() {
        table.clear();
        rowHeader.clear();
        colHeader.clear();
    }
}
