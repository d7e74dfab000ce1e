package kd.fi.bcm.formplugin.check.sum;

/**
 * A column of the reconciliation summary report: its field number, header text, whether it holds
 * amounts (formatted as numbers), how its cells span the lines of a group (0 none, 1 the lines of
 * one side, 2 all lines of the record) and its position.
 */
public class CheckReportColumn {

    /** Width of a column on the sheet. */
    private static final int COL_WIDTH = 120;

    private final String number;

    private final String name;

    private final boolean digital;

    private final int mergeType;

    private Integer index;

    public CheckReportColumn(String number, String name, boolean digital, int mergeType) {
        this.number = number;
        this.name = name;
        this.digital = digital;
        this.mergeType = mergeType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isDigital() {
        return digital;
    }

    public int getMergeType() {
        return mergeType;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public int getColWidth() {
        return COL_WIDTH;
    }
}
