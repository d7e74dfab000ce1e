package kd.fi.bcm.common.enums.adjust;

/**
 * How adjustment rows are ordered.
 */
public enum AdjustDataSortRuleEnum {

    GROUPSEQ_SORT,
    ENTRYSEQ_SORT;
}
