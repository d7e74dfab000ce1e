/*
 * Gathers in ActionName the action names exchanged with the spreadsheet control; getByAction maps
 * a name string received from the control back to its constant.
 */
package kd.fi.bcm.spread.domain.view.event;

/**
 * Names of the events the spreadsheet control sends.
 */
public class EventConstant {

    private EventConstant() {
    }

    /**
     * The actions a user takes on the sheet; action is the name the control sends.
     */
    public enum ActionName {
        UPDATE_VALUE("updateValue"),
        UPDATE_MULVALUE("updateMulValue"),
        UPDATE_FORMULA("updateFormula"),
        UPDATE_MULFORMULA("updateMulFormula"),
        ADD_ROW("addRow"),
        REMOVE_ROW("removeRow"),
        ADD_COL("addCol"),
        REMOVE_COL("removeCol"),
        CELL_SELECT("cellSelect"),
        INSERT_COPIED_CELL("insertCopiedCell"),
        CELL_SELECT_4BIG("cellSelect4Big"),
        CELL_SELECT_4REDIRECT("cellSelect4Redirect"),
        DOUBLECLICK_CELL_4REDIRECT("doubleClickCell4Redirect"),
        UPDATE_VALUE_4BIG("updateValue4Big");

        private final String action;

        ActionName(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        /**
         * Scans values() in declaration order and compares case-sensitively, so an unknown string
         * or null returns null rather than throwing, and callers must check the result. Example:
         * "addRow" gives ADD_ROW, while "AddRow" gives null.
         */
        public static ActionName getByAction(String action) {
            for (ActionName name : values()) {
                if (name.action.equals(action)) {
                    return name;
                }
            }
            return null;
        }
    }
}
