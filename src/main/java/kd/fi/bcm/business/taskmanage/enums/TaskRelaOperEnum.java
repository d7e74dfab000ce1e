package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The operation an activity runs when it is finished or cancelled (the "relevantop" field of an activity).
 * A watchable operation runs through the consolidation control's operation proxy.
 */
public enum TaskRelaOperEnum {

    NULL("0", "无", "TaskRelaOperEnum_0", false),
    ReportSubmit("1", "报表上报", "TaskRelaOperEnum_1", false),
    MergePcSubmit("2", "合并上报", "TaskRelaOperEnum_2", true);

    private final String code;
    private final String name;
    private final String resId;
    private final boolean watchable;

    TaskRelaOperEnum(String code, String name, String resId, boolean watchable) {
        this.code = code;
        this.name = name;
        this.resId = resId;
        this.watchable = watchable;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-business", new Object[0]);
    }

    public boolean isWatchable() {
        return watchable;
    }

    /**
     * The operation with the code; an empty or unknown code is NULL.
     */
    public static TaskRelaOperEnum getEnumByCode(String code) {
        for (TaskRelaOperEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NULL;
    }
}
