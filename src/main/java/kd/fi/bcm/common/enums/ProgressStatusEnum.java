package kd.fi.bcm.common.enums;

/**
 * The status of a merge run's progress record (bcm_mergeprogressentity.fstatus). A forced failure writes
 * 3 (fail); a running record is 1 (processing).
 */
public enum ProgressStatusEnum {

    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3"),
    TERMING("4"),
    TERMINATION("5");

    private final String code;

    ProgressStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
