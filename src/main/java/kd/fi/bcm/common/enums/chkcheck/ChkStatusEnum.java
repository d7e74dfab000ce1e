package kd.fi.bcm.common.enums.chkcheck;

/**
 * Status of a check run.
 */
public enum ChkStatusEnum {

    PASS(1),
    UNPASS(2);

    private final int status;

    ChkStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
