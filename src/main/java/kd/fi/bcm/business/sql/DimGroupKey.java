package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The dimensions a group of cube rows is keyed by, in key order: the position of a dimension in
 * the key is the position of its member in the MemberGroupKey of a group.
 */
public class DimGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> dims;

    public DimGroupKey(List<String> dims) {
        this.dims = new ArrayList<>(dims);
    }

    /** Position of the dimension in the key, -1 when the key does not hold it. */
    public int getIndex(String dimNumber) {
        return dims.indexOf(dimNumber);
    }
}
