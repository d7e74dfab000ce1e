/*
 * Gathers, as nested enums, the string keys used to call the spreadsheet control; the class has no
 * state and no instances. In all but three enums each constant wraps one literal, which k()
 * returns. Several enums put the control method's own name, such as "lockCell" or "setCellStyle",
 * first, beside the keys of its arguments. Nothing here ties a key to a call or checks which keys
 * go together, so each enum is read on its own.
 */
package kd.fi.bcm.spread.domain.view.js;

/**
 * The methods the server calls on the spreadsheet control and the keys of their arguments;
 * k() is the key as the control reads it.
 */
public class SpreadProperties {

    /**
     * Private so the class serves only as a namespace for the enums below; it holds no fields or
     * methods of its own.
     */
    private SpreadProperties() {
    }

    public enum ExportExcelFileMethod {
        FILENAME("fileName");

        private final String k;

        ExportExcelFileMethod(String k) {
            this.k = k;
        }

        /**
         * Returns the literal given at declaration, which differs from name(): FILENAME.name() is
         * "FILENAME" while k() is "fileName", so k() is the text to use as the key.
         */
        public String k() {
            return k;
        }
    }

    public enum FieldInsertMethod {
        /**
         * The keys "r", "c", "rc" and "cc" recur in LockCellMethod, setHyperLinkCellMethod,
         * SetCellStyleMethod, SetF7TypeCellMethod and UnlockCellMethod; each enum declares its own
         * copy, so editing a literal here leaves the others unchanged.
         */
        R("r"),
        C("c"),
        RC("rc"),
        CC("cc");

        private final String k;

        FieldInsertMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum InsertMethod {
        /**
         * Holds two method names and no argument keys.
         */
        INSERTROW("insertRow"),
        INSERTCOL("insertCol");

        private final String k;

        InsertMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum HideContextMenuItemsMethod {
        NAME("name"),
        ISHIDE("isHide"),
        SUBMENU("subMenu"),
        WORKAREA("workArea");

        private final String k;

        HideContextMenuItemsMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /** The arguments of the client's toolbar-item lock: the item and whether to lock it. */
    public enum LockToolbarItemsMethod {
        NAME("name"),
        ISLOCK("isLock");

        private final String k;

        LockToolbarItemsMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum LockCellMethod {
        /**
         * Mixes the method name "lockCell" with argument keys, so values() returns both kinds, and
         * code that loops over all constants to build arguments would pick up the method name too.
         */
        LOACKCELL("lockCell"),
        R("r"),
        C("c"),
        RC("rc"),
        CC("cc");

        private final String k;

        LockCellMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum ResetCellMethod {
        RESETCELL("resetCell");

        private final String k;

        ResetCellMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /** The hyperlink cells of a sheet: the method and the keys of a cell range. */
    public enum setHyperLinkCellMethod {
        SETHYPERLINKCELL("setHyperLinkCell"),
        R("r"),
        C("c"),
        RC("rc"),
        CC("cc");

        private final String k;

        setHyperLinkCellMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetCellStyleMethod {
        /**
         * Seventeen constants, with the method name "setCellStyle" first; ordinal() shifts if
         * constants are inserted or reordered, so k() or name() is the stable handle.
         */
        SETCELLSTYLE("setCellStyle"),
        AREA("area"),
        RANGE("range"),
        STYLE("style"),
        R("r"),
        C("c"),
        RC("rc"),
        CC("cc"),
        BACKCOLOR("backColor"),
        FORECOLOR("foreColor"),
        BORDER("border"),
        BORDERCOLOR("borderColor"),
        BORDERSTYLE("borderStyle"),
        DIRECTIONALIGN("directionAlign"),
        HORIZONTALALIGN("horizontalAlign"),
        FORMAT("format"),
        WW("ww");

        private final String k;

        SetCellStyleMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetColumnsVisible {
        /**
         * Lacks the Method suffix of its neighbours but follows the same layout: the method name
         * first, then the keys "cols" and "value".
         */
        SETCOLUMNSVISIBLE("setColumnsVisible"),
        COLS("cols"),
        VALUE("value");

        private final String k;

        SetColumnsVisible(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetColumnsWidthMethod {
        SETCOLUMNSWIDTH("setColumnsWidth");

        private final String k;

        SetColumnsWidthMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetF7TypeCellMethod {
        SETF7TYPECELL("setF7TypeCell"),
        CELL("cell"),
        RANGE("range"),
        R("r"),
        C("c"),
        RC("rc"),
        CC("cc"),
        DISPLAYSTYLE("displayStyle"),
        LOCKCLICKABLE("lockClickable"),
        SELECTTYPE("selectType");

        private final String k;

        SetF7TypeCellMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetFrozenSheetMethod {
        /**
         * The method name is "frozenSheet"; the key "si" also appears, as a separate constant, in
         * SetUpdateFrontFormula, CopyCellsToMethod and SetSheetDefaultsMethod.
         */
        FROZENSHEET("frozenSheet"),
        SI("si"),
        R("r"),
        C("c"),
        TR("tr"),
        TC("tc"),
        FLC("flc");

        private final String k;

        SetFrozenSheetMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetWorkSheetOptions {
        CLIPBOARDOPTIONS("clipBoardOptions");

        private final String k;

        SetWorkSheetOptions(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetWorkbookOptions {
        /**
         * The constant names do not all match their keys. AllowCopyPasteExcelStyle.name() starts
         * with a capital A while its k() is "allowCopyPasteExcelStyle", so valueOf on that key
         * throws IllegalArgumentException; the other two names equal their keys exactly.
         */
        AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle"),
        allowExtendPasteRange("allowExtendPasteRange"),
        defaultDragFillType("defaultDragFillType");

        private final String k;

        SetWorkbookOptions(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /**
     * The items of the control's context menu, by the names the control knows them by.
     */
    public enum UpdataValueMethod {
        /**
         * Holds the three keys "r", "c" and "v" and no method-name constant.
         */
        R("r"),
        C("c"),
        V("v");

        private final String k;

        UpdataValueMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum UnlockCellMethod {
        /**
         * k() returns "unLockCell" with a capital L, so any case-sensitive match on the key must
         * use that exact form.
         */
        UNLOCKCELL("unLockCell"),
        R("r"),
        C("c"),
        RC("rc"),
        CC("cc");

        private final String k;

        UnlockCellMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetFormulaMethod {
        /**
         * Keys only; isUndo is the one lower-camel constant, so its name() equals its k(), while
         * the uppercase constants differ from their lowercase keys.
         */
        R("r"),
        C("c"),
        F("f"),
        isUndo("isUndo");

        private final String k;

        SetFormulaMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetSpanMethod {
        SETSPAN("setSpan");

        private final String k;

        SetSpanMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum AutoFitRows {
        /**
         * AutoFitRows and AutoFitColumns each carry a single key, "r" and "c" respectively, and no
         * method name.
         */
        R("r");

        private final String k;

        AutoFitRows(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum AutoFitColumns {
        C("c");

        private final String k;

        AutoFitColumns(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetUpdateFrontFormula {
        /**
         * Repeats "callback" and "invokemethod", the two keys of CallBackActionMethod. The enums
         * are distinct types, so their constants are never equal to each other even though k()
         * returns the same string.
         */
        SI("si"),
        OPTIONS("options"),
        CALLBACK("callback"),
        INVOKEMETHOD("invokemethod"),
        R("r"),
        C("c"),
        F("f");

        private final String k;

        SetUpdateFrontFormula(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum CallBackActionMethod {
        CALLBACK("callback"),
        INVOKEMETHOD("invokemethod");

        private final String k;

        CallBackActionMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum ContextMenuItemNamesEnum {
        /**
         * These constants carry no k(); their declared names, in mixed case and with underscores
         * such as cols_insertColsLeft, are the only text they hold. Renaming one changes its
         * name() and makes valueOf fail on the old spelling.
         */
        cellHistoryDataTrace, cellsFormat, clearContents, colHeaderinsertCopiedCells, colHeaderinsertCutCells, cols_insertColsLeft, cols_insertColsRight, copy, cut, deleteColumns, deleteRowOrColumns, deleteRows, filter, hideColumns, hideRows, insertColMany, insertColsLeft, insertColsRight, insertColumns, insertComment, insertCopiedCells, insertCopiedCol, insertCopiedRow, insertCutCells, insertRowMany, insertRowOrColumns, insertRows, insertRowsBottom, insertRowsTop, pasteAll, pasteFormatting, pasteFormula, pasteFormulaFormatting, pasteOptions, pasteValues, pasteValuesFormatting, richText, rowHeaderinsertCopiedCells, rowHeaderinsertCutCells, rows_insertRowsBottom, rows_insertRowsTop, sort, unhideColumns, unhideRows
    }

    /**
     * The items of the control's toolbar.
     */
    public enum ToolbarItemNamesEnum {
        /**
         * Keyless like ContextMenuItemNamesEnum, so valueOf needs the exact case: "LockCells"
         * resolves and "lockCells" throws IllegalArgumentException.
         */
        DeleteRowAndCol, ForeAndBackColor, InsertRowAndCol, LockCells, SwitchView
    }

    /**
     * A custom function registered with the client sheet: its name, argument count, return type
     * and the description (text and parameters) the sheet shows.
     */
    public enum RegisterCustomFormulaMethod {
        /**
         * FORMULANAME and NAME share the key "name", so the key alone cannot tell which constant
         * it came from; unlike ActionName, this enum has no lookup from key back to constant.
         */
        FORMULANAME("name"),
        ARGSNUM("argsNum"),
        RETURENTYPE("returnType"),
        DESCRIPTIONIFNO("descriptionInfo"),
        DESCRIPTION("description"),
        PARAMETERS("parameters"),
        /** the name of a parameter */
        NAME("name");

        private final String k;

        RegisterCustomFormulaMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /**
     * copyCellsTo: copies cells (the ranges, each from fromRow/fromCol over rowCount/colCount to
     * toRow/toCol) on sheet si; type 0 copies all.
     */
    public enum CopyCellsToMethod {
        /**
         * Five keys: "range", "si", "type", "fromRow" and "fromCol"; the enum holds no method-name
         * constant.
         */
        RANGE("range"),
        SI("si"),
        TYPE("type"),
        FROMROW("fromRow"),
        FROMCOL("fromCol");

        private final String k;

        CopyCellsToMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /**
     * setSheetDefaults: the defaults (setting: rowHeight, ...) of sheet si.
     */
    public enum SetSheetDefaultsMethod {
        /**
         * Keys only, with no constant for the method name; "rowHeight" is the one setting key
         * given a constant.
         */
        SI("si"),
        SETTING("setting"),
        ROWHEIGHT("rowHeight");

        private final String k;

        SetSheetDefaultsMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /**
     * The parts of the sheet a context menu belongs to.
     */
    public enum WorkAreaEnum {
        /**
         * Keyless constants: name() gives "rowHeader" or "colHeader" exactly as written, case
         * included.
         */
        rowHeader, colHeader
    }
}
