package kd.fi.bcm.formplugin.report.model;

import java.io.Serializable;

/**
 * An intercompany cell of a floating or extended area: its row and column, its offset inside the
 * floating line, the floating direction (2: up-down), the dynamic range it belongs to and the
 * intercompany member number it carries (null when none).
 */
public class FloatReportInternalCompanyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final int col;

    private final int offset;

    private final int direct;

    private final String dynamicRange;

    private final String memberNumber;

    public FloatReportInternalCompanyInfo(int row, int col, int offset, int direct, String dynamicRange, String memberNumber) {
        this.row = row;
        this.col = col;
        this.offset = offset;
        this.direct = direct;
        this.dynamicRange = dynamicRange;
        this.memberNumber = memberNumber;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getOffset() {
        return offset;
    }

    public int getDirect() {
        return direct;
    }

    public String getDynamicRange() {
        return dynamicRange;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
