package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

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

    /** The most cells the sheet may hold (0: no limit set). */
    private int maxSize;

    /** Whether header texts are shown as for an export (no expand marks). */
    private boolean exportMode;

    private int maxCellSize;

    private boolean unCheckSize;

    /** the rows holding changed cells, gathered on first use; callers may take rows out */
    private transient List<Integer> changedRows;

    /** A sheet without a name yet. */
    public Sheet() {
        this(null);
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setSheetName(String sheetName) {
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
     * Tests every cell of the sheet, row by row, and stops at the first the test accepts.
     */
    public void iteratorCellsByPredicateBreak(Predicate<Cell> test) {
        for (List<Cell> row : new ArrayList<>(table)) {
            for (Cell cell : new ArrayList<>(row)) {
                if (cell != null && test.test(cell)) {
                    return;
                }
            }
        }
    }

    /**
     * The rows that hold changed cells (isChangeVal), in order; the same list on every call, so
     * rows a caller takes out stay out.
     */
    public List<Integer> getChangedRows() {
        if (changedRows == null) {
            changedRows = new ArrayList<>(16);
            for (int r = 0; r < table.size(); r++) {
                for (Cell cell : table.get(r)) {
                    if (cell != null && cell.isChangeVal()) {
                        changedRows.add(r);
                        break;
                    }
                }
            }
        }
        return changedRows;
    }

    /**
     * Drops the trailing rows (and, with shrinkCols, the trailing columns) that hold no cell with
     * a value, a formula or user data.
     */
    public void shrinkSheetModel(boolean shrinkCols) {
        while (!table.isEmpty() && table.get(table.size() - 1).stream().allMatch(Sheet::isBlank)) {
            table.remove(table.size() - 1);
        }
        if (shrinkCols) {
            for (List<Cell> row : table) {
                while (!row.isEmpty() && isBlank(row.get(row.size() - 1))) {
                    row.remove(row.size() - 1);
                }
            }
        }
    }

    private static boolean isBlank(Cell cell) {
        return cell == null || (cell.getValue() == null && !cell.hasFormula() && cell.getUserObject().isEmpty());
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
    /**
     * As above, row by row when byRow, else column by column.
     */
    public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, boolean create, boolean byRow,
            Consumer<Cell> action) {
        if (byRow) {
            iteratorRangeCells(rowStart, rowEnd, colStart, colEnd, create, action);
            return;
        }
        for (int c = colStart; c <= colEnd; c++) {
            for (int r = rowStart; r <= rowEnd; r++) {
                Cell cell = getCell(r, c, create);
                if (cell != null) {
                    action.accept(cell);
                }
            }
        }
    }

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

    /**
     * Tests the existing cells of rows rowStart..rowEnd and columns colStart..colEnd in order and
     * stops at the first the test accepts.
     */
    public void iteratorRangeByPredicateBreak(int rowStart, int rowEnd, int colStart, int colEnd, Predicate<Cell> test) {
        for (int r = rowStart; r <= rowEnd; r++) {
            for (int c = colStart; c <= colEnd; c++) {
                Cell cell = getCell(r, c, false);
                if (cell != null && test.test(cell)) {
                    return;
                }
            }
        }
    }

    public void iteratorRangeCells(RangeModel range, Consumer<Cell> action) {
        iteratorRangeCells(range, false, action);
    }

    /**
     * The cells of the range; no range is the whole sheet (the report's status control passes none when it
     * styles a report just opened).
     */
    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> action) {
        if (range == null) {
            iteratorCells(action);
            return;
        }
        iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), create, action);
    }

    /**
     * Puts an empty row at the index; the rows below move down one, and so do their row header entries
     * (the inserted row gets an empty entry).
     */
    public void insertRow(int row) {
        getRow(row - 1 < 0 ? 0 : row - 1, true);
        table.add(Math.min(row, table.size()), new ArrayList<>());
        renumber(row);
        if (row < rowHeader.getObjects().size()) {
            rowHeader.insert(row, 1);
        }
    }

    /**
     * Takes the row out with its row header entry; the rows below move up one.
     */
    public void delRow(int row) {
        if (row < table.size()) {
            table.remove(row);
            renumber(row);
        }
        rowHeader.remove(row);
    }

    /**
     * Puts an empty row below the given one.
     */
    public void insertRowToBottom(int row) {
        insertRow(row + 1);
    }

    /**
     * Whether the sheet already reaches the column.
     */
    public boolean ensureMaxCol(int col) {
        return col < getMaxColumnCount();
    }

    /**
     * Widens every row with empty cells so that it reaches the column.
     */
    public void addColumns(int col) {
        for (List<Cell> cells : table) {
            while (cells.size() <= col) {
                cells.add(null);
            }
        }
    }

    /**
     * Puts an empty column at the index; the columns to the right move right one, and so do their column header entries.
     */
    public void insertColumn(int col) {
        for (List<Cell> cells : table) {
            if (col < cells.size()) {
                cells.add(col, null);
            }
        }
        renumber(0);
        if (col < colHeader.getObjects().size()) {
            colHeader.insert(col, 1);
        }
    }

    /**
     * Puts an empty column right of the given one.
     */
    public void insertColumnToRight(int col) {
        insertColumn(col + 1);
    }

    /**
     * Takes the column out with its column header entry; the columns to the right move left one.
     */
    public void delColumn(int col) {
        for (List<Cell> cells : table) {
            if (col < cells.size()) {
                cells.remove(col);
            }
        }
        renumber(0);
        colHeader.remove(col);
    }

    /**
     * In columns fromCol..toCol only, moves the cells from row selRow down by count rows.
     */
    public void insertRangeRows(int fromCol, int toCol, int selRow, int count) {
        int last = table.size() - 1;
        for (int c = fromCol; c <= toCol; c++) {
            for (int r = last; r >= selRow; r--) {
                place(r + count, c, take(r, c));
            }
            for (int r = selRow; r < selRow + count; r++) {
                place(r, c, null);
            }
        }
    }

    /**
     * In rows fromRow..toRow only, moves the cells from column selCol right by count columns.
     */
    public void insertRangeCols(int fromRow, int toRow, int selCol, int count) {
        for (int r = fromRow; r <= toRow && r < table.size(); r++) {
            for (int c = table.get(r).size() - 1; c >= selCol; c--) {
                place(r, c + count, take(r, c));
            }
            for (int c = selCol; c < selCol + count; c++) {
                place(r, c, null);
            }
        }
    }

    /**
     * In columns fromCol..toCol only, takes out count rows from selRow; the cells below move up.
     */
    public void delRangeRows(int fromCol, int toCol, int selRow, int count) {
        int last = table.size() - 1;
        for (int c = fromCol; c <= toCol; c++) {
            for (int r = selRow; r <= last; r++) {
                place(r, c, r + count <= last ? take(r + count, c) : null);
            }
        }
    }

    /**
     * In rows fromRow..toRow only, takes out count columns from selCol; the cells to the right
     * move left.
     */
    public void delRangeCols(int fromRow, int toRow, int selCol, int count) {
        for (int r = fromRow; r <= toRow && r < table.size(); r++) {
            int last = table.get(r).size() - 1;
            for (int c = selCol; c <= last; c++) {
                place(r, c, c + count <= last ? take(r, c + count) : null);
            }
        }
    }

    private Cell take(int row, int col) {
        return getCell(row, col, false);
    }

    private void place(int row, int col, Cell cell) {
        if (cell == null && (row >= table.size() || col >= table.get(row).size())) {
            return;
        }
        List<Cell> cells = getRow(row, true);
        while (cells.size() <= col) {
            cells.add(null);
        }
        cells.set(col, cell);
        if (cell != null) {
            cell.setRowAndCol(row, col);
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

    /**
     * The rows reached by the row header (its entries are kept by sheet row).
     */
    public int getMaxRowHeaderSize() {
        return rowHeader.getObjects().size();
    }

    /**
     * The columns reached by the column header (its entries are kept by sheet column).
     */
    public int getMaxColHeaderSize() {
        return colHeader.getObjects().size();
    }

    public void initMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /** The most cells the sheet may hold; without a limit set, any number (Integer.MAX_VALUE). */
    public int getMaxSize() {
        return maxSize > 0 ? maxSize : Integer.MAX_VALUE;
    }

    public boolean getExportMode() {
        return exportMode;
    }

    public void setExportMode(boolean exportMode) {
        this.exportMode = exportMode;
    }

    /**
     * The client's value commands ({r, c, v}) for the changed cells of the sheet.
     */
    public List<Map<String, Object>> createClientValuesConfig() {
        return clientValues(Cell::isChangeVal);
    }

    /**
     * The client's value commands ({r, c, v}) for every cube cell of the sheet and, with
     * withOtherCells, for every other cell holding a value.
     */
    public List<Map<String, Object>> createClientValues_All(boolean withOtherCells) {
        return clientValues(cell -> cell.isMdDataDomain() || (withOtherCells && cell.getValue() != null));
    }

    /**
     * The value commands ({r, c, v}) of the sheet's formula cells outside the cube area, whose
     * values the template's formulas gave (working paper exports).
     */
    public List<Map<String, Object>> getCellValuesForWp() {
        return clientValues(cell -> !cell.isMdDataDomain() && cell.hasFormula());
    }

    /** The value commands ({r, c, v}) of the sheet's cells that pass the filter. */
    private List<Map<String, Object>> clientValues(Predicate<Cell> filter) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        iteratorCells(cell -> {
            if (filter.test(cell)) {
                Map<String, Object> e = new HashMap<>(4);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", cell.getValue());
                values.add(e);
            }
        });
        return values;
    }

    /** The cells of a row as the sheet keeps them; null for a row past the sheet's end. */
    public List<Cell> getTableRow(int row) {
        return getRow(row, false);
    }

    public int getMaxCellSize() {
        return maxCellSize;
    }

    /** The most cells the sheet may grow to (0: no limit of its own). */
    public void setMaxCellSize(int maxCellSize) {
        this.maxCellSize = maxCellSize;
    }

    public boolean isUnCheckSize() {
        return unCheckSize;
    }

    /** Whether growing past the cell limit is let through (exports) rather than refused. */
    public void setUnCheckSize(boolean unCheckSize) {
        this.unCheckSize = unCheckSize;
    }

    public void clear() {
        table.clear();
        rowHeader.clear();
        colHeader.clear();
    }

    /** Clears every cell of the row (value, formula, members and marks); the row stays. */
    public void resetRow(Integer row) {
        List<Cell> cells = getRow(row, false);
        if (cells != null) {
            cells.forEach(c -> {
                if (c != null) {
                    c.clear();
                }
            });
        }
    }

    /** Clears every cell of the column (value, formula, members and marks); the column stays. */
    public void resetColumn(Integer col) {
        getCol(col).forEach(c -> {
            if (c != null) {
                c.clear();
            }
        });
    }
}
