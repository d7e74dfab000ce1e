package kd.fi.bcm.business.integration.model;

import java.io.Serializable;

/**
 * A row of an import file that was not imported: its sheet, row number (1-based) and the reason.
 */
public class ImportFailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;
    private final int rowNumber;
    private final String reason;

    public ImportFailData(String sheetName, int rowNumber, String reason) {
        this.sheetName = sheetName;
        this.rowNumber = rowNumber;
        this.reason = reason;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public String getReason() {
        return reason;
    }

    /** The failure as one line of the import result: "sheet, row n: reason". */
    public String toMappingSetString() {
        return (sheetName == null ? "" : sheetName + ", ") + "row " + rowNumber + ": " + reason + "\n";
    }

    @Override
    public String toString() {
        return toMappingSetString();
    }
}
