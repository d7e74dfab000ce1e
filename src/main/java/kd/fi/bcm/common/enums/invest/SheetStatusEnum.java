package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where an investment elimination paper's content comes from (bcm_invlimsheetentity.from): none yet,
 * generated automatically, or saved by a user. An unknown or empty value counts as none.
 */
public enum SheetStatusEnum {

    UNGENERATE("0", "未生成", "SheetStatusEnum_0"),
    AUTO("1", "自动生成", "SheetStatusEnum_1"),
    STORAGE("2", "已保存", "SheetStatusEnum_2");

    private final String status;

    private final String text;

    private final String textResId;

    SheetStatusEnum(String status, String text, String textResId) {
        this.status = status;
        this.text = text;
        this.textResId = textResId;
    }

    public String status() {
        return status;
    }

    public String text() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    public static SheetStatusEnum getStatusEnumBy(String status) {
        for (SheetStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return UNGENERATE;
    }
}
