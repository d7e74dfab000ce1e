package kd.fi.bcm.common.enums;

/**
 * Where a selection lies in a data area, seen from the area's start position (its first data cell): in the row
 * headers at or below the start row (LEFT_BOTTOM, where a row float is set), in the column headers at or right of
 * the start column (RIGHT_TOP, where a column float is set), or elsewhere (OTHER).
 */
public enum SpreadSelectTypeEnum {
    LEFT_BOTTOM, RIGHT_TOP, OTHER
}
