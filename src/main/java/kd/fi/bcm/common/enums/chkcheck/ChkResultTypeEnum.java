/*
 * Pairs a check formula's outcome with its stored index: 1 for pass, 2 for fail.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * Result of a check formula.
 */
public enum ChkResultTypeEnum {

    PASS(1),
    UNPASS(2);

    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
