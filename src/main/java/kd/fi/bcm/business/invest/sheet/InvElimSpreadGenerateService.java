package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.spread.domain.Cell;

/**
 * What the generation of an equity elimination paper's spreadsheet leaves on its cells: the relation
 * cell of a row or column carries the category of the investment relation it stands for.
 */
public class InvElimSpreadGenerateService {

    /** User object of a relation cell holding the relation's category. */
    public static final String CATEGORIZED = "categorized";

    private InvElimSpreadGenerateService() {
    }

    /**
     * The category of the investment relation a relation cell stands for; empty when it has none.
     */
    public static String getCategorized(Cell relationCell) {
        Object categorized = relationCell == null ? null : relationCell.getUserObject(CATEGORIZED);
        return categorized == null ? "" : categorized.toString();
    }
}
