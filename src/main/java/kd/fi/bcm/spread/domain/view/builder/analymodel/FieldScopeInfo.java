/*
 * Holds a member, its scope id and custom flag, all fixed at construction, plus a field number
 * that is the only mutable state and is filled in afterwards.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A member of a field with the scope it stands for (a RangeEnum value).
 */
public class FieldScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DimMember member;

    private final int rangeId;

    /**
     * Set only by the constructor, and read back only through isCustom.
     */
    private final boolean custom;

    /**
     * Not set by the constructor, so it stays null until setFieldNum is called, and it can be
     * replaced later.
     */
    private String fieldNum;

    public FieldScopeInfo(DimMember member, int rangeId, boolean custom) {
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

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }
}
