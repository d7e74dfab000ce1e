package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A member that a floating line expands, with its scope (a RangeEnum value); custom marks a
 * user-defined range.
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DimMember member;

    private final int rangeId;

    private final boolean custom;

    public DynaMembScopeInfo(DimMember member, int rangeId) {
        this(member, rangeId, false);
    }

    public DynaMembScopeInfo(DimMember member, int rangeId, boolean custom) {
        this.member = member;
        this.rangeId = rangeId;
        this.custom = custom;
    }

    public DimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }
}
