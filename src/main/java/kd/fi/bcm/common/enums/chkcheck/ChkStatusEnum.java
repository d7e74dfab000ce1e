package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a check run.
 */
public enum ChkStatusEnum {

    PASS(1, "通过", "#1BA854"),
    UNPASS(2, "未通过", "#FB2323");

    private final int status;

    private final String text;

    private final String color;

    ChkStatusEnum(int status, String text, String color) {
        this.status = status;
        this.text = text;
        this.color = color;
    }

    /** The status's color on a status bar with isColor, else its text. */
    public String getText(boolean isColor) {
        return isColor ? color : ResManager.loadKDString(text, "ChkStatusEnum_" + status, "fi-bcm-common");
    }

    public int getStatus() {
        return status;
    }
}
