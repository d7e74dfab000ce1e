package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.Cell;

/**
 * Formula calculation on investment sheets.
 */
public class InvestSpreadFormulaService {

    /** The user object of a cell holding the id of its last formula calculation log. */
    public static final String LOG_ID = "logid";

    private InvestSpreadFormulaService() {
    }

    /** The id of the cell's last formula calculation log; null when it has none. */
    public static Object getLogId(Cell cell) {
        return cell.getUserObject(LOG_ID);
    }
}
