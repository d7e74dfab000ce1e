package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a task record (the "status" field of bcm_taskrecord): suspended (not running, as a
 * record is before it starts), running or complete; the codes are those of TaskStatusEnum.
 */
public enum TaskReocrdStatusEnum {

    SUSPEND(TaskStatusEnum.READY.getCode(), "已暂停", "TaskReocrdStatusEnum_0"),
    RUNNING(TaskStatusEnum.PROCESSING.getCode(), "进行中", "TaskReocrdStatusEnum_1"),
    COMPLETE(TaskStatusEnum.FINISH.getCode(), "已完成", "TaskReocrdStatusEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    TaskReocrdStatusEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-business", new Object[0]);
    }
}
