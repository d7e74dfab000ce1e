package kd.fi.bcm.business.scheme.model;

/**
 * A preset attribute of a dimension chosen in a dimension scope instead of a member (e.g. a
 * property of the org dimension), kept by its field, with its scope.
 */
public class PrefPropertyDimensionMember extends AbstractDimensionMember {

    private static final long serialVersionUID = 1L;

    private final String commonField;

    public PrefPropertyDimensionMember(String commonField, int scope) {
        super(0L, commonField, scope);
        this.commonField = commonField;
    }

    public String getCommonField() {
        return commonField;
    }
}
