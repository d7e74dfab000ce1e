package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Type of a task activity (the "type" field of bcm_tasktplactivity) and the form it is done in.
 */
public enum TaskActivityTypeEnum {

    Report("report", "报表编制", "TaskActivityTypeEnum_0", "bcm_report_list"),
    TradeOffsetPaper("tradeoffsetpaper", "抵消底稿", "TaskActivityTypeEnum_1", "bcm_paperlist");

    private final String type;
    private final String name;
    private final String resId;
    private final String menuFormId;

    TaskActivityTypeEnum(String type, String name, String resId, String menuFormId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
        this.menuFormId = menuFormId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-business", new Object[0]);
    }

    public String getMenuFormId() {
        return menuFormId;
    }

    /**
     * The type with the code; null when none has it.
     */
    public static TaskActivityTypeEnum getEnumByType(String type) {
        for (TaskActivityTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
