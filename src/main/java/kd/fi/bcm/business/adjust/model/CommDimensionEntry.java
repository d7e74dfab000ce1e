package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * A dimension common to the whole adjustment (on its header, not on the spread) and the member it
 * takes, null while none is chosen.
 */
public class CommDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;
    private Member member;

    public CommDimensionEntry(Dimension dimension) {
        this.dimension = dimension;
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
