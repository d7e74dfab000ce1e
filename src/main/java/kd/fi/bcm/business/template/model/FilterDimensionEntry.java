package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;


/**
 * A filter dimension of a template: the members its data is filtered by.
 */
public class FilterDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private final List<FilterDimMember> members = new ArrayList<>(4);

    private final int seq;

    public FilterDimensionEntry(Dimension dimension, int seq) {
        super(dimension);
        this.seq = seq;
    }

    public List<FilterDimMember> getMembers() {
        return members;
    }

    public int getSeq() {
        return seq;
    }
}
