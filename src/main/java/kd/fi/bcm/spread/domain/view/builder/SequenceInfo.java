package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

import kd.fi.bcm.common.util.RangeModel;

/**
 * A sequence-number area of a template: the cells numbered, the data area they count, the start
 * value, prefix and suffix, the sequence it continues from, or a fixed value.
 */
public class SequenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String seqArea;

    private String dataArea;

    private int initvalue = 1;

    private String prefix;

    private String suffix;

    private SequenceInfo fromarea;

    private boolean fixValue;

    public String getSeqArea() {
        return seqArea;
    }

    public void setSeqArea(String seqArea) {
        this.seqArea = seqArea;
    }

    /**
     * The direction of the line numbers: 1 across (the sequence range lies on one row over several
     * columns), 0 down.
     */
    public int getDirect() {
        if (seqArea == null || seqArea.isEmpty()) {
            return 0;
        }
        RangeModel range = new RangeModel(seqArea);
        return range.getY_start() == range.getY_end() && range.getX_end() > range.getX_start() ? 1 : 0;
    }

    public String getDataArea() {
        return dataArea;
    }

    public void setDataArea(String dataArea) {
        this.dataArea = dataArea;
    }

    public int getInitvalue() {
        return initvalue;
    }

    public void setInitvalue(int initvalue) {
        this.initvalue = initvalue;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public SequenceInfo getFromarea() {
        return fromarea;
    }

    public void setFromarea(SequenceInfo fromarea) {
        this.fromarea = fromarea;
    }

    public boolean isFixValue() {
        return fixValue;
    }

    public void setFixValue(boolean fixValue) {
        this.fixValue = fixValue;
    }
}
