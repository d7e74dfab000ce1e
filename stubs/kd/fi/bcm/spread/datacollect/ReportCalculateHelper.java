// Stand-in for the application's formula calculation engine as the spread calls it (kd.fi.bcm.spread.datacollect):
// it calculates the formula cells of a sheet in a calculation context. The formula functions (rpt info, dimension
// attributes, cube reads...) are not in this tree, so this stand-in calculates no cell: each formula cell the filter
// selects is reported to the error handler and the list of calculated cells is empty
// (without an error handler, the cell holds the error and is listed).
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class ReportCalculateHelper {

    /**
     * Calculates the sheet's formula cells the filter accepts and gives their positions (e.g. "B3"); cells that could
     * not be calculated go to the error handler.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Predicate<Cell> filter,
            Consumer<CalculateError> errorHandler) {
        List<String> calculated = new ArrayList<>(16);
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula() && filter.test(cell)) {
                errorHandler.accept(new CalculateError(cell.getExcelAxis(), cell.getFormula(),
                        "no calculation engine for " + ctx.getModelNumber()));
            }
        });
        return calculated;
    }

    /**
     * Calculates the sheet's formula cells the filter accepts and gives their positions; a cell that could not be
     * calculated holds the exception as its value. This stand-in leaves such an exception in every accepted cell.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Predicate<Cell> filter) {
        List<String> calculated = new ArrayList<>(16);
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula() && filter.test(cell)) {
                cell.setValue(new kd.bos.exception.KDBizException("no calculation engine for " + ctx.getModelNumber()));
                calculated.add(cell.getExcelAxis());
            }
        });
        return calculated;
    }

    /** A formula cell that could not be calculated. */
    public static class CalculateError {

        private final String dims;
        private final String formula;
        private final String error;

        public CalculateError(String dims, String formula, String error) {
            this.dims = dims;
            this.formula = formula;
            this.error = error;
        }

        public String getDims() {
            return dims;
        }

        public String getFormula() {
            return formula;
        }

        public String getError() {
            return error;
        }
    }
}
