package kd.fi.bcm.common.metrics;

/**
 * The business actions whose elapsed time is recorded as a metric.
 */
public enum BcmMetricsEnum {
    ADJUST_ENTRY_SAVE,
    BALANCE_CHECK,
    DATA_EXPORT,
    INV_WORK_PAPER_SAVE,
    MEMBER_SYNC,
    REPORT_DATA_INPUT,
    REPORT_DATA_SAVE,
    TEMPLATE_OPEN,
    TEMPLATE_SAVE,
    WORK_PAPER_QUERY
}
