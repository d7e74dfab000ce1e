package kd.fi.bcm.spread.domain;

/**
 * The page dimensions of a sheet: one member each, chosen for the whole sheet.
 */
public class PageDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
