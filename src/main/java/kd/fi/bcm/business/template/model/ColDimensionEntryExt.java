package kd.fi.bcm.business.template.model;

/**
 * A column dimension entry of a data area's extended (formula) columns, with its column index in
 * the area.
 */
public class ColDimensionEntryExt extends ColDimensionEntry {

    private static final long serialVersionUID = 1L;

    private final int index;

    public ColDimensionEntryExt(Dimension dimension, int index) {
        super(dimension);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
