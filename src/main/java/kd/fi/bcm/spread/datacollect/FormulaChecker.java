package kd.fi.bcm.spread.datacollect;

/**
 * A checker of cell formulas for one pass over a sheet (the checks of FormulaCheckModel).
 */
public class FormulaChecker extends FormulaCheckModel {

    /**
     * True when the formula uses only the spreadsheet's own functions.
     */
    public boolean checkIsOnlyExcel(String formula) {
        return isOnlyExcel(formula);
    }
}
