/*
 * Adds no state to AbstractField; CellField keeps these in its column list, which getField
 * searches after the common and row fields.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.util.List;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A field of an analysis area laid out along the columns.
 */
public class ColumnField extends AbstractField {

    private static final long serialVersionUID = 1L;

    public ColumnField(String number) {
        super(number);
    }

    public ColumnField(String number, DimMember member) {
        super(number, member);
    }

    public ColumnField(String number, List<FieldScopeInfo> scopes) {
        super(number, scopes);
    }

    /**
     * Sets the float flag and the conditions, replacing the default empty condition list.
     */
    public ColumnField(String number, boolean isFloat, List<RFilter> filters) {
        super(number, isFloat, filters);
    }
}
