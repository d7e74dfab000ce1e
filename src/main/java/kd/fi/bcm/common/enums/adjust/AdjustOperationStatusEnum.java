/*
 * Lists the stages of a background operation on adjustment entries, each with a numeric code and a
 * display text. The code goes into storage and getStatusByIndex turns a stored code back into a
 * state. getText localizes the label on each call.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.bos.dataentity.resource.ResManager;

/**
 * The state of a background operation on adjustment entries (status of bcm_adjustprogressentity).
 */
public enum AdjustOperationStatusEnum {

    /**
     * Codes run 1 to 5 in declaration order. COMPLETEDSTATUS (4) and SUCCESSSTATUS (5) are
     * separate codes, so a check for a finished run has to name the one it means.
     */
    WAITSTATUS(1, "等待执行", "AdjustOperationStatusEnum_0"),
    RUNNINGSTATUS(2, "执行中", "AdjustOperationStatusEnum_1"),
    ERRORSTATUS(3, "执行失败", "AdjustOperationStatusEnum_2"),
    COMPLETEDSTATUS(4, "执行完成", "AdjustOperationStatusEnum_3"),
    SUCCESSSTATUS(5, "执行成功", "AdjustOperationStatusEnum_4");

    private final int status;
    private final String text;
    private final String textResId;

    AdjustOperationStatusEnum(int status, String text, String textResId) {
        this.status = status;
        this.text = text;
        this.textResId = textResId;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        // Looks up textResId in the fi-bcm-common resources, with the built-in text as the
        // default.
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    /** The state with the code, null for an unknown code. */
    public static AdjustOperationStatusEnum getStatusByIndex(int status) {
        // Linear scan over the five states: 3 gives ERRORSTATUS, and 0 or 6 gives null.
        for (AdjustOperationStatusEnum value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        return null;
    }
}
