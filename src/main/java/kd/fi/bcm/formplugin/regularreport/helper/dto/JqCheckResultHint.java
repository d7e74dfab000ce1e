/*
 * Holds one check-formula hint: the formula's number and expression, the row and column it refers
 * to, the float members involved, and the error text to show. Hints are collected in the
 * checkResultHints lists of JqReportData and JqFloatAreaData.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

import java.util.ArrayList;
import java.util.List;

public class JqCheckResultHint {

    private String formulaNumber;

    private String formulaExpression;

    /**
     * Row and column default to 0 until they are set.
     */
    private int row;

    private int column;

    /**
     * Starts as an empty list, so a new hint has a non-null list until a setter replaces it,
     * possibly with null.
     */
    private List<String> floatMembers = new ArrayList<>(0);

    private String errorHint;

    public String getFormulaNumber() {
        return formulaNumber;
    }

    public void setFormulaNumber(String formulaNumber) {
        this.formulaNumber = formulaNumber;
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }

    public void setFormulaExpression(String formulaExpression) {
        this.formulaExpression = formulaExpression;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public List<String> getFloatMembers() {
        return floatMembers;
    }

    public void setFloatMembers(List<String> floatMembers) {
        this.floatMembers = floatMembers;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }
}
