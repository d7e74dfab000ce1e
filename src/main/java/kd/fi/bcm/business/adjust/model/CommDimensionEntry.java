package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * A dimension common to the whole adjustment (on its header, not on the spread) and the member it
 * takes, null while none is chosen.
 */
public class CommDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private Member member;
    /** The sign of the entry: the dimension's member entity, or "bcm_mergenode" for the merge node. */
    private final String number;
    /** The id of the saved entry row, 0 for a new one. */
    private long id;

    public CommDimensionEntry(kd.fi.bcm.business.scheme.Dimension dimension) {
        this(dimension == null ? null : dimension.getMemberEntityNumber(), dimension);
    }

    /** The entry of the sign for the dimension (kept as the template lays it out). */
    public CommDimensionEntry(String number, kd.fi.bcm.business.scheme.Dimension dimension) {
        this.number = number;
        this.dimension = SpreadDimensionEntry.toSpreadDimension(dimension);
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
}
