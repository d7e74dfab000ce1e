/*
 * Adds no state to AbstractField; CellField lists these first, so getField prefers a common field
 * over a row or column field with the same number (case ignored).
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.util.List;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A field of an analysis area that holds for the whole area.
 */
public class CommonField extends AbstractField {

    private static final long serialVersionUID = 1L;

    public CommonField(String number) {
        super(number);
    }

    /**
     * Limits the field to one member, which getShowConditons shows by its number.
     */
    public CommonField(String number, DimMember member) {
        super(number, member);
    }

    public CommonField(String number, List<FieldScopeInfo> scopes) {
        super(number, scopes);
    }

    public CommonField(String number, boolean isFloat, List<RFilter> filters) {
        super(number, isFloat, filters);
    }
}
