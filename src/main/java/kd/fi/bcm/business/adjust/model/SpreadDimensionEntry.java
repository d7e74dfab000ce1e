package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;

/**
 * A dimension laid out as a column of an adjustment's spread: the entry's number (the member
 * entity of the column, "bcm_mergenode" for the merge node column) and its dimension (as the
 * spread's cells keep dimensions).
 */
public class SpreadDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final Dimension dimension;

    public SpreadDimensionEntry(String number, kd.fi.bcm.business.scheme.Dimension dimension) {
        this.number = number;
        this.dimension = toSpreadDimension(dimension);
    }

    static Dimension toSpreadDimension(kd.fi.bcm.business.scheme.Dimension dimension) {
        if (dimension == null || dimension instanceof Dimension) {
            return (Dimension) dimension;
        }
        if (dimension.getDynamicObject() != null) {
            return new Dimension(dimension.getDynamicObject());
        }
        Dimension copy = new Dimension(dimension.getName(), dimension.getNumber(), dimension.getEntity());
        if (dimension.getId() != null) {
            copy.setId(dimension.getId());
        }
        copy.setFieldmapped(dimension.getFieldmapped());
        return copy;
    }

    /** The id of the saved entry row, 0 for a new one. */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /** The column's caption: its dimension's name. */
    public String getName() {
        return dimension == null ? null : dimension.getName();
    }
}
