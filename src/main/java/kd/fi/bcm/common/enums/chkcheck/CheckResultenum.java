package kd.fi.bcm.common.enums.chkcheck;

/**
 * Outcome of a check run on a report. The index is what report records keep in "checkresult"
 * (1 pass and 2 fail, as {@link ChkStatusEnum}).
 */
public enum CheckResultenum {

    SUCCESS(1),
    FAIL(2),
    NOFORMULA(3),
    REMIND(4),
    COMPLETE(5);

    private final int index;

    CheckResultenum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
