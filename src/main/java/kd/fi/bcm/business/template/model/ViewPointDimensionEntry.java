package kd.fi.bcm.business.template.model;


/**
 * A view-point dimension of a template: the one member all its data is taken at.
 */
public class ViewPointDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private final Member member;

    public ViewPointDimensionEntry(Dimension dimension, Member member) {
        super(dimension);
        this.member = member;
    }

    public Member getMember() {
        return member;
    }
}
