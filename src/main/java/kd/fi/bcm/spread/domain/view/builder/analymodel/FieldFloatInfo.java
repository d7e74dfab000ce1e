package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;

/**
 * A field of a floating area of an analysis area: its number, its offset from the area's first column (or row), its
 * display sequence and whether it floats.
 */
public class FieldFloatInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final int offset;

    private final int seq;

    private final boolean isFloat;

    public FieldFloatInfo(String number, int offset, int seq, boolean isFloat) {
        this.number = number;
        this.offset = offset;
        this.seq = seq;
        this.isFloat = isFloat;
    }

    public String getNumber() {
        return number;
    }

    public int getOffset() {
        return offset;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isFloat() {
        return isFloat;
    }
}
