package kd.fi.bcm.common.enums.chkcheck;

/**
 * What started a check run.
 */
public enum ChkSourceEnum {

    /** The check of a report on its page. */
    REPORT,
    /** Checking the selected rows of a check report again. */
    RECHECK_REPORT,
    /** A batch check from a list or workbench. */
    BATCH,
    /** A check step of an intelligent schedule plan. */
    INTELLIGENT_SCHEDULE
}
