package kd.fi.bcm.spread.domain;

/**
 * The dimensions laid out along the columns of an area.
 */
public class ColumnDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
