package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * A dimension whose members float down an extension area, with the members it expands.
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;

    private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(2);

    /** the member the dimension is set to, when one is */
    private IDimMember member;

    /** whether the area floats only the set member */
    private boolean fixMember;

    public FloatDimInfo(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public IDimMember getMember() {
        return member;
    }

    public void setMember(IDimMember member) {
        this.member = member;
    }

    /** how the floating members are shown, null for the area's own pattern */
    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;

    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public boolean isFixMember() {
        return fixMember;
    }

    public void setFixMember(boolean fixMember) {
        this.fixMember = fixMember;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }
}
