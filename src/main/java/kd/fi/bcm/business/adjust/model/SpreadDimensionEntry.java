package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A dimension laid out as a column of an adjustment's spread: the entry's number (the member
 * entity of the column, "bcm_mergenode" for the merge node column) and its dimension.
 */
public class SpreadDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final Dimension dimension;

    public SpreadDimensionEntry(String number, Dimension dimension) {
        this.number = number;
        this.dimension = dimension;
    }

    public String getNumber() {
        return number;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
