package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.fi.bcm.common.util.RangeModel;

/**
 * One float area of an exported sheet: its range after the float rows were filled in and its
 * range in the template. Areas sort top to bottom, then left to right, by their template range,
 * which is the order the JQ cell mappings number them in.
 */
public class FloatAreaInfo implements Serializable, Comparable<FloatAreaInfo> {

    private static final long serialVersionUID = 1L;

    private final String dynRange;

    private final String orgDynRange;

    public FloatAreaInfo(String dynRange, String orgDynRange) {
        this.dynRange = dynRange;
        this.orgDynRange = orgDynRange;
    }

    public String getDynRange() {
        return dynRange;
    }

    public String getOrginDynRange() {
        return orgDynRange;
    }

    /** Rows the area has in the exported sheet. */
    public int getFloatRowCount() {
        return new RangeModel(dynRange).getRowSize();
    }

    /** Rows the area has in the template. */
    public int getOrgFloatRowCount() {
        return new RangeModel(orgDynRange).getRowSize();
    }

    @Override
    public int compareTo(FloatAreaInfo o) {
        RangeModel self = new RangeModel(orgDynRange);
        RangeModel other = new RangeModel(o.orgDynRange);
        if (self.getY_start() != other.getY_start()) {
            return Integer.compare(self.getY_start(), other.getY_start());
        }
        return Integer.compare(self.getX_start(), other.getX_start());
    }
}
