// Stand-in for the application's formula calculation engine as the spread calls it (kd.fi.bcm.spread.datacollect):
// it calculates the formula cells of a sheet in a calculation context. Each formula cell the filter accepts goes,
// right after the filter accepted it, to the formula engine stand-in (CalculateService) in the sheet's context: that
// engine computes the cube reference V("dim.member",...) alone, so such a cell takes the computed number and is
// listed; a cell the engine can't calculate (newrptinfo, get_dim_attr, getjlentry, the spreadsheet's own functions...)
// goes to the error handler with the engine's message (without an error handler, the cell holds the engine's
// exception and is listed). The cell's own members are not added: where a formula reads more than the context, the
// callers put it in the context's properties (cowRolnumbers, vdimmembers), of which the engine stand-in reads only
// vdimmembers (the members of the dimensions a V() doesn't name).
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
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
        CalculateService engine = new CalculateService(ctx);
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula() && filter.test(cell)) {
                Object value = engine.singleCalculate(cell.getFormula());
                if (value instanceof Exception) {
                    errorHandler.accept(new CalculateError(cell.getExcelAxis(), cell.getFormula(),
                            ((Exception) value).getMessage()));
                } else {
                    cell.setValue(value);
                    calculated.add(cell.getExcelAxis());
                }
            }
        });
        return calculated;
    }

    /**
     * Calculates the sheet's formula cells the filter accepts and gives their positions; a cell that could not be
     * calculated holds the exception as its value.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Predicate<Cell> filter) {
        List<String> calculated = new ArrayList<>(16);
        CalculateService engine = new CalculateService(ctx);
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula() && filter.test(cell)) {
                cell.setValue(engine.singleCalculate(cell.getFormula()));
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
