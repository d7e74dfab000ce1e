package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.Locale;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Helpers for the extended-data sum formulas xgetcolsum (sums a column of data cells) and
 * xgetrowsum (sums a row of data cells).
 */
public class EDFormulaUtil {

    private static final String XGETCOLSUM = "xgetcolsum";

    private static final String XGETROWSUM = "xgetrowsum";

    /**
     * Calculates the xgetcolsum and xgetrowsum cells of the spread's first sheet: each takes the
     * sum of the numbers held by the data cells of its column or row.
     */
    public static void calExtFormula(String modelNumber, SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            String formula = cell.getFormula().toLowerCase(Locale.ENGLISH);
            boolean colSum = formula.startsWith(XGETCOLSUM);
            if (!colSum && !formula.startsWith(XGETROWSUM)) {
                return;
            }
            BigDecimal[] sum = {BigDecimal.ZERO};
            sheet.iteratorCells(c -> {
                if (c.isMdDataDomain() && (colSum ? c.getCol() == cell.getCol() : c.getRow() == cell.getRow())
                        && c.getValue() instanceof Number) {
                    sum[0] = sum[0].add(new BigDecimal(c.getValue().toString()));
                }
            });
            cell.setValue(sum[0]);
        });
    }

    /**
     * For a cell holding xgetcolsum or xgetrowsum, the first data cell of the column or row it
     * sums, whose data type and unit the sum shares; null for any other cell or when that column
     * or row has no data cell.
     */
    public static Cell getXSumCellUnitCell(SpreadManager sm, Cell cell) {
        if (cell == null || !cell.hasFormula()) {
            return null;
        }
        String formula = cell.getFormula().toLowerCase(Locale.ENGLISH);
        boolean colSum = formula.startsWith(XGETCOLSUM);
        if (!colSum && !formula.startsWith(XGETROWSUM)) {
            return null;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        Cell[] found = new Cell[1];
        sheet.iteratorCells(c -> {
            if (found[0] == null && c.isMdDataDomain()
                    && (colSum ? c.getCol() == cell.getCol() : c.getRow() == cell.getRow())) {
                found[0] = c;
            }
        });
        return found[0];
    }
}
