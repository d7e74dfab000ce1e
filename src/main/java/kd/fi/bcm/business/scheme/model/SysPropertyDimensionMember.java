package kd.fi.bcm.business.scheme.model;

/**
 * A value of a system property of a dimension chosen in a dimension scope instead of a member: its
 * id is the property value's, kept apart from member ids when the scope is saved.
 */
public class SysPropertyDimensionMember extends AbstractDimensionMember {

    private static final long serialVersionUID = 1L;

    public SysPropertyDimensionMember(Long propertyValueId, String number, int scope) {
        super(propertyValueId, number, scope);
    }
}
