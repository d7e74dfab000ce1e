/*
 * Row-side field that adds no state of its own: each constructor forwards to the matching
 * AbstractField constructor, whether by number alone, with one member, with member scopes, or with
 * a float flag and filters.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.util.List;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A field of an analysis area laid out along the rows.
 */
public class RowField extends AbstractField {

    private static final long serialVersionUID = 1L;

    public RowField(String number) {
        super(number);
    }

    public RowField(String number, DimMember member) {
        super(number, member);
    }

    public RowField(String number, List<FieldScopeInfo> scopes) {
        super(number, scopes);
    }

    public RowField(String number, boolean isFloat, List<RFilter> filters) {
        super(number, isFloat, filters);
    }
}
