package kd.fi.bcm.business.template.model;

import java.io.Serializable;


/**
 * An entry of a template about one dimension.
 */
public class BaseEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Dimension dimension;

    public BaseEntry(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
