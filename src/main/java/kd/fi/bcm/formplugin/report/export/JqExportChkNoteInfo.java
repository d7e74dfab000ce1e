package kd.fi.bcm.formplugin.report.export;

import java.util.List;

/**
 * Holds one check-note entry for export. The fields are public and can also be set directly,
 * bypassing the setters.
 */
public class JqExportChkNoteInfo {

    public String orgNumber ;
    public String tableNumber;
    public String formulaScheme;
    public String formulaNumber;
    /**
     * row and column start at 0 rather than null, so their getters return 0 until something else
     * is assigned.
     */
    public Integer row = 0;
    public Integer column = 0;
    public String floatDbfFileName;
    /**
     * This stays null until it is set. It is not initialised to an empty list.
     */
    public List<String> floatMembers;
    /**
     * This is null until it is set.
     */
    public String errorHint;


    /**
     * Get the value of orgNumber
     *
     * @return orgNumber - value of orgNumber
     */
    public String getOrgNumber() {
        return orgNumber;
    }

    /**
     * Set the orgNumber.
     *
     * @param orgNumber The value to assign to orgNumber
     */
    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    /**
     * Get the value of tableNumber
     *
     * @return tableNumber - value of tableNumber
     */
    public String getTableNumber() {
        return tableNumber;
    }

    /**
     * Set the tableNumber.
     *
     * @param tableNumber The value to assign to tableNumber
     */
    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    /**
     * Get the value of formulaScheme
     *
     * @return formulaScheme - value of formulaScheme
     */
    public String getFormulaScheme() {
        return formulaScheme;
    }

    /**
     * Set the formulaScheme.
     *
     * @param formulaScheme The value to assign to formulaScheme
     */
    public void setFormulaScheme(String formulaScheme) {
        this.formulaScheme = formulaScheme;
    }

    /**
     * Get the value of formulaNumber
     *
     * @return formulaNumber - value of formulaNumber
     */
    public String getFormulaNumber() {
        return formulaNumber;
    }

    /**
     * Set the formulaNumber.
     *
     * @param formulaNumber The value to assign to formulaNumber
     */
    public void setFormulaNumber(String formulaNumber) {
        this.formulaNumber = formulaNumber;
    }

    /**
     * Get the value of row
     *
     * @return row - value of row
     */
    public Integer getRow() {
        return row;
    }

    /**
     * Set the row.
     *
     * @param row The value to assign to row
     */
    public void setRow(Integer row) {
        // This accepts null, which replaces the default of 0.
        this.row = row;
    }

    /**
     * Get the value of column
     *
     * @return column - value of column
     */
    public Integer getColumn() {
        return column;
    }

    /**
     * Set the column.
     *
     * @param column The value to assign to column
     */
    public void setColumn(Integer column) {
        // This accepts null, which replaces the default of 0.
        this.column = column;
    }

    /**
     * Get the value of floatDbfFileName
     *
     * @return floatDbfFileName - value of floatDbfFileName
     */
    public String getFloatDbfFileName() {
        return floatDbfFileName;
    }

    /**
     * Set the floatDbfFileName.
     *
     * @param floatDbfFileName The value to assign to floatDbfFileName
     */
    public void setFloatDbfFileName(String floatDbfFileName) {
        this.floatDbfFileName = floatDbfFileName;
    }


    /**
     * Get the value of floatMembers
     *
     * @return floatMembers - value of floatMembers
     */
    public List<String> getFloatMembers() {
        return floatMembers;
    }

    /**
     * Set the floatMembers.
     *
     * @param floatMembers The value to assign to floatMembers
     */
    public void setFloatMembers(List<String> floatMembers) {
        // The list is stored as given, so the caller and this object share it.
        this.floatMembers = floatMembers;
    }

    /**
     * Get the value of errorHint
     *
     * @return errorHint - value of errorHint
     */
    public String getErrorHint() {
        return errorHint;
    }

    /**
     * Set the errorHint.
     *
     * @param errorHint The value to assign to errorHint
     */
    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }
}
