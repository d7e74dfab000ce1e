package kd.fi.bcm.spread.domain;

/**
 * The dimensions laid out along the rows of an area.
 */
public class RowDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
