/*
 * Holds one cell mapping between cm coordinates (int row and column) and jq coordinates (string
 * row and column), optionally widened to a row range and several columns. The helper sets the
 * range ends through setEnd and appends extra columns to the two column lists; toString then
 * renders the entry. Equality and hashing use only the row start and end fields, so models
 * covering the same rows match whatever their columns.
 */
package kd.fi.bcm.formplugin.report.export;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 报表映射
 */
public class JqExportModel {

    private int cmRow;
    private int cmColumn;
    private String jqRow;
    private String jqColumn;
    /**
     * A value of 0 means no range, and toString then leaves out the "~end" part.
     */
    private int cmRowEnd;
    private List<Integer> cmColumns = new ArrayList<>(16);
    private int jqRowEnd;
    private List<String> jqColumns = new ArrayList<>(16);

    public JqExportModel(int cmRow, int sourceColumn, String jqRow, String jqColumn) {
        this.cmRow = cmRow;
        this.cmColumn = sourceColumn;
        this.jqRow = jqRow;
        this.jqColumn = jqColumn;
        // Each list starts with the model's own column, so a merged entry lists that column first.
        cmColumns.add(cmColumn);
        jqColumns.add(jqColumn);
    }

    public void setEnd(JqExportModel endModel) {
        this.setCmRowEnd(endModel.getCmRow());
        // A non-numeric end jq row leaves jqRowEnd at 0, so the jq side prints as a single row.
        if (NumberUtils.isNumber(endModel.getJqRow())) {
            this.setJqRowEnd(Integer.parseInt(endModel.getJqRow()));
        }
    }

    public JqExportModel copy() {
        // Only the four start values are copied; the range ends and any extra columns start fresh.
        return new JqExportModel(this.cmRow, this.cmColumn, this.jqRow, this.jqColumn);
    }

    public int getCmRowEnd() {
        return cmRowEnd;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if (!(obj instanceof JqExportModel)) {
            return false;
        }
        JqExportModel other = (JqExportModel) obj;
        // Columns are not compared, which lets the helper treat two ranges with the same rows as
        // one entry.
        return new EqualsBuilder()
                .append(cmRow, other.getCmRow())
                .append(cmRowEnd, other.getCmRowEnd())
                .append(jqRow, other.getJqRow())
                .append(jqRowEnd, other.getJqRowEnd())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(cmRow)
                .append(cmRowEnd)
                .append(jqRow)
                .append(jqRowEnd)
                .toHashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(jqRow);
        if (jqRowEnd > 0) {
            sb.append("~").append(jqRowEnd);
        }
        sb.append("}");

        // Example: jqRow "10", jqRowEnd 11, jq columns ["3","5"], cmRow 5 and cmRowEnd 6 give
        // "{10~11}{3,5}={5~6}", followed by the cm columns converted by TurnSystem26Util in braces
        // and a closing semicolon.
        sb.append("{").append(String.join(",", jqColumns)).append("}");

        sb.append("={");
        sb.append(cmRow);
        if (cmRowEnd > 0) {
            sb.append("~").append(cmRowEnd);
        }
        sb.append("}");

        sb.append("{");
        for (int i = 0; i < cmColumns.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(TurnSystem26Util.ToNumberSystem26(cmColumns.get(i)));
        }
        sb.append("}");
        sb.append(";");
        return sb.toString();
    }

    public int getCmRow() {
        return cmRow;
    }

    public int getCmColumn() {
        return cmColumn;
    }

    public String getJqRow() {
        return jqRow;
    }

    public String getJqColumn() {
        return jqColumn;
    }

    public void setCmRowEnd(int cmRowEnd) {
        this.cmRowEnd = cmRowEnd;
    }

    public int getJqRowEnd() {
        return jqRowEnd;
    }

    public void setJqRowEnd(int jqRowEnd) {
        this.jqRowEnd = jqRowEnd;
    }

    public List<Integer> getCmColumns() {
        return cmColumns;
    }

    public List<String> getJqColumns() {
        return jqColumns;
    }
}
