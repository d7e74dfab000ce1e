package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.business.invest.function.HexaConsumer;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Walks the value cells of an equity elimination paper with the cells that name them. The paper's
 * table begins at the sheet's user objects "startRow"/"startCol". On a row-floating paper that row
 * holds the accounts (one a column) and each investment relation is a row below it whose first four
 * cells from that column name the unit org, the shareholder, the investee and the relation; the values
 * lie to their right. A column-floating paper is the same turned over: accounts down the start column,
 * a relation a column with its four naming cells from the start row, the values below them.
 */
public class InvPaperSheetIteratorService {

    public static final String START_ROW = "startRow";

    public static final String START_COL = "startCol";

    /** Naming cells of a relation: unit org, shareholder, investee, relation. */
    private static final int AXIS_CELLS = 4;

    private final Sheet sheet;

    private final boolean floatRow;

    public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
        this.sheet = sheet;
        this.floatRow = !InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType);
    }

    public boolean isFloatRow() {
        return floatRow;
    }

    /**
     * Hands each value cell that holds a cell to the action, as (relation, unit org, shareholder,
     * investee, account, value) cells; nothing on a sheet without a table.
     */
    public void iterationValueCellAxis(
            HexaConsumer<? super Cell, ? super Cell, ? super Cell, ? super Cell, ? super Cell, ? super Cell> action) {
        Object startRowObj = sheet.getUserObject(START_ROW);
        Object startColObj = sheet.getUserObject(START_COL);
        if (startRowObj == null || startColObj == null) {
            return;
        }
        int startRow = ((Number) startRowObj).intValue();
        int startCol = ((Number) startColObj).intValue();
        int maxRow = sheet.getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();
        if (floatRow) {
            for (int r = startRow + 1; r < maxRow; r++) {
                for (int c = startCol + AXIS_CELLS; c < maxCol; c++) {
                    Cell value = sheet.getCell(r, c, false);
                    if (value != null) {
                        action.accept(cell(r, startCol + 3), cell(r, startCol), cell(r, startCol + 1),
                                cell(r, startCol + 2), cell(startRow, c), value);
                    }
                }
            }
        } else {
            for (int c = startCol + 1; c < maxCol; c++) {
                for (int r = startRow + AXIS_CELLS; r < maxRow; r++) {
                    Cell value = sheet.getCell(r, c, false);
                    if (value != null) {
                        action.accept(cell(startRow + 3, c), cell(startRow, c), cell(startRow + 1, c),
                                cell(startRow + 2, c), cell(r, startCol), value);
                    }
                }
            }
        }
    }

    /** The cell at the place, an empty one (not put into the sheet) where the sheet holds none. */
    private Cell cell(int row, int col) {
        Cell cell = sheet.getCell(row, col, false);
        return cell == null ? new Cell(row, col) : cell;
    }
}
