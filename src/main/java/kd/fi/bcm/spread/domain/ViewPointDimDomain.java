package kd.fi.bcm.spread.domain;

/**
 * The view-point dimensions of a sheet: fixed members that apply to every cell.
 */
public class ViewPointDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
