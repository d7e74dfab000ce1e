/*
 * Gives each check state of an adjustment entry a one-digit string code: "0" not checked, "1"
 * success, "2" failure.
 */
package kd.fi.bcm.common.enums;

/**
 * Check status of an adjustment entry.
 */
public enum RptAdjustCheckStatusEnum {

    NOTCHECKED("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String status;

    RptAdjustCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
