package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a task record, a user task and a user task activity (the "status" field of bcm_taskrecord,
 * bcm_usertask and bcm_usertaskinfo).
 */
public enum TaskStatusEnum {

    READY("1", "未开始", "TaskStatusEnum_0"),
    PROCESSING("2", "进行中", "TaskStatusEnum_1"),
    FINISH("3", "已完成", "TaskStatusEnum_2");

    private final String code;
    private final String name;
    private final String resId;

    TaskStatusEnum(String code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-business", new Object[0]);
    }

    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
