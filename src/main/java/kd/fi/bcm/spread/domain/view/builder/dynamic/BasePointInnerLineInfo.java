package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * One line of a floating base point: the dimension laid out at an offset from the start of the
 * float range, whether it floats (expands members) or numbers the rows, the members it expands,
 * and the dimension whose member it is taken from (numberfrom).
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BasePointInfo basePoint;

    private Dimension dimension;

    private int offset;

    private boolean floated;

    private boolean seq;

    private boolean ishide;

    private String numberfrom;

    private DimMember memberAddOf;

    /** where members added to memberAddOf go, null when members are not added */
    private MembAddPositionEnum addPositionEnum;

    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(2);

    public BasePointInnerLineInfo() {
    }

    public BasePointInnerLineInfo(BasePointInfo basePoint, Dimension dimension, boolean floated) {
        this.basePoint = basePoint;
        this.dimension = dimension;
        this.floated = floated;
    }

    public BasePointInfo getBasePoint() {
        return basePoint;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isFloated() {
        return floated;
    }

    public void setFloated(boolean floated) {
        this.floated = floated;
    }

    public boolean isSeq() {
        return seq;
    }

    public void setSeq(Boolean seq) {
        this.seq = Boolean.TRUE.equals(seq);
    }

    public boolean isIshide() {
        return ishide;
    }

    public void setIshide(boolean ishide) {
        this.ishide = ishide;
    }

    public String getNumberfrom() {
        return numberfrom;
    }

    public void setNumberfrom(String numberfrom) {
        this.numberfrom = numberfrom;
    }

    public MembAddPositionEnum getAddPositionEnum() {
        return addPositionEnum;
    }

    public void setAddPositionEnum(MembAddPositionEnum addPositionEnum) {
        this.addPositionEnum = addPositionEnum;
    }

    /** The member-add base of the line; a sequence line's only when asked for (saving ignores it there). */
    public DimMember getMemberAddOf(boolean withSeqLine) {
        return seq && !withSeqLine ? null : memberAddOf;
    }

    /** Where new members go relative to the member-add base; a sequence line's only when asked for. */
    public MembAddPositionEnum getAddPositionEnum(boolean withSeqLine) {
        return seq && !withSeqLine ? null : addPositionEnum;
    }

    public DimMember getMemberAddOf() {
        return memberAddOf;
    }

    public void setMemberAddOf(DimMember memberAddOf) {
        this.memberAddOf = memberAddOf;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes;
    }

    /** The line's dimension and member scopes as text, "dim:member#range,..."; a key for caches. */
    public String toScopeString() {
        StringBuilder sb = new StringBuilder(dimension == null ? "" : dimension.getNumber()).append(':');
        for (DynaMembScopeInfo scope : dynaMembScopes) {
            sb.append(scope.getMember() == null ? "" : scope.getMember().getNumber()).append('#').append(scope.getRangeId()).append(',');
        }
        return sb.toString();
    }
}
