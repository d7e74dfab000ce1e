package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;

/**
 * A dimension common to the whole adjustment (on its header, not on the spread) and the member it
 * takes, null while none is chosen: a template's dimension and member pair, under the sign of the
 * entry (the dimension's member entity, or "bcm_mergenode" for the merge node).
 */
public class CommDimensionEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    public CommDimensionEntry(Dimension dimension) {
        this(dimension == null ? null : dimension.getMemberEntityNumber(), dimension);
    }

    /** The entry of the sign for the dimension (kept as the template lays it out). */
    public CommDimensionEntry(String number, Dimension dimension) {
        super(SpreadDimensionEntry.toSpreadDimension(dimension), null);
        setNumber(number);
    }
}
