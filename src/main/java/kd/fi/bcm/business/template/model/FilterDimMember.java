package kd.fi.bcm.business.template.model;

/**
 * A member of a filter dimension of a template; a custom one is given by a member property value
 * instead of a member.
 */
public class FilterDimMember extends Member {

    private static final long serialVersionUID = 1L;

    private boolean custom;

    private MembProperty membProperty;

    public FilterDimMember(Long id, String number, String name, int scope, Dimension dimension) {
        super(id, number, name, scope, dimension);
    }

    /** A custom member: the members with the property value. */
    public FilterDimMember(MembProperty membProperty, Dimension dimension) {
        super(membProperty.getId(), membProperty.getNumber(), membProperty.getNumber(), membProperty.getScope(), dimension);
        this.custom = true;
        this.membProperty = membProperty;
    }

    public boolean isCustom() {
        return custom;
    }

    public MembProperty getMembProperty() {
        return membProperty;
    }
}
