package kd.fi.bcm.common.enums.adjust;

/**
 * The page an adjustment spread is shown on, which decides the actions it offers.
 */
public enum AdjustSrcPageControlEnum {

    /** The entry editor. */
    ReportPage,
    /** The editor of a common adjustment template. */
    CommonUseReport
}
