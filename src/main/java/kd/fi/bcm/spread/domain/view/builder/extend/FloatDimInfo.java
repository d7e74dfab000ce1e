package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.Dimension;

/**
 * A dimension whose members float down an extension area, with the members it expands.
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Dimension dimension;

    private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(2);

    public FloatDimInfo(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }
}
