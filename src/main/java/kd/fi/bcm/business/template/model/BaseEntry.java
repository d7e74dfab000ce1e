package kd.fi.bcm.business.template.model;

import java.io.Serializable;


/**
 * An entry of a template about one dimension.
 */
public class BaseEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Dimension dimension;

    /** the id of the entry row the entry is stored in (0 while not stored) */
    private long id;

    public BaseEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
