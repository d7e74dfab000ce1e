/*
 * Holds one member of a check formula's range as plain serializable state with no logic of its
 * own. MemberRangeEntry collects these per dimension. ChkCheckServiceHelper reads id, scope and
 * limittype to count combinations, and number and scope to write the range text.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * A member of a validation formula's range: the member (or custom property value) with its range, its dimension
 * and how it limits the formula.
 */
public class ChkMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Looked up in the dimension's member entity when combinations are counted; an id that is not
     * found counts as one member.
     */
    private long id;
    private String number;
    private String name;
    /**
     * rangeCount turns this into a member count: VALUE_30 on a member with 3 children gives 4, and
     * an unknown value gives 1.
     */
    private int scope;
    private Dimension dimension;
    private CustomProperty customProperty;
    private String membboundtype;
    /**
     * OUTBOUND members add nothing to the combination count; the range text reads only the limit
     * type of each entry's first member.
     */
    private String limittype;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The range taken with the member (a RangeEnum value). */
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public CustomProperty getCustomProperty() {
        return customProperty;
    }

    public void setCustomProperty(CustomProperty customProperty) {
        this.customProperty = customProperty;
    }

    public String getMembboundtype() {
        return membboundtype;
    }

    public void setMembboundtype(String membboundtype) {
        this.membboundtype = membboundtype;
    }

    public String getLimittype() {
        return limittype;
    }

    public void setLimittype(String limittype) {
        this.limittype = limittype;
    }
}
