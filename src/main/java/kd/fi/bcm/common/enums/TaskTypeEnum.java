package kd.fi.bcm.common.enums;

/**
 * Kind of a node of the task tree; the value is what task records keep in "tasktype".
 */
public enum TaskTypeEnum {

    ROOT(0),
    EXPLAIN(1),
    PARAM(2),
    LABEL(3),
    REPORT(4),
    UNFITASK(5),
    ORG_DISPLAY(6);

    private final int value;

    TaskTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TaskTypeEnum getEnumByValue(int value) {
        for (TaskTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
