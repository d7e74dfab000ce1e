package kd.fi.bcm.spread.domain;

/**
 * The filter dimensions of a sheet.
 */
public class FilterDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
