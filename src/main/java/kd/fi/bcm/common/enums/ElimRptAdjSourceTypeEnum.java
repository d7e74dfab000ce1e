/*
 * Gives each source of an adjustment entry an int code from 1 to 6 and a caption resolved in the
 * current language through ResManager.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where an adjustment entry came from (sourcetype).
 */
public enum ElimRptAdjSourceTypeEnum {

    MANUAL(1, "手工录入", "ElimRptAdjSourceTypeEnum_0"),
    AUTO(2, "自动生成", "ElimRptAdjSourceTypeEnum_1"),
    IMPORT(3, "引入", "ElimRptAdjSourceTypeEnum_2"),
    LINK(4, "联动生成", "ElimRptAdjSourceTypeEnum_3"),
    COMMON_PAPER(5, "常用底稿", "ElimRptAdjSourceTypeEnum_4"),
    SHEETINV(6, "投资底稿", "ElimRptAdjSourceTypeEnum_5");

    private final int value;

    private final String name;

    private final String nameResId;

    ElimRptAdjSourceTypeEnum(int value, String name, String nameResId) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getValue() {
        return value;
    }

    /**
     * The Chinese text is passed with its resource id and the fi-bcm-common group, so each call
     * looks the caption up again for the current language.
     */
    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
