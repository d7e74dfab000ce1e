package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;


/**
 * A page dimension of a template: the members a report page may show.
 */
public class PageDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private final List<Member> members = new ArrayList<>(4);

    private final int seq;

    public PageDimensionEntry(Dimension dimension, int seq) {
        super(dimension);
        this.seq = seq;
    }

    public List<Member> getMembers() {
        return members;
    }

    public int getSeq() {
        return seq;
    }
}
