package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;

/**
 * A member chosen in a dimension scope with its scope (RangeEnum value).
 */
public abstract class AbstractDimensionMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    private final int scope;

    protected AbstractDimensionMember(Long id, String number, int scope) {
        this.id = id;
        this.number = number;
        this.scope = scope;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The member's own number. */
    public String getRealNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }
}
