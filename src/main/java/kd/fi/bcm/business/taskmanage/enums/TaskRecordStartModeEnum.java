package kd.fi.bcm.business.taskmanage.enums;

/**
 * How a task record starts (the "startmode" field of bcm_taskrecord): at once, or at its begin time by schedule.
 */
public enum TaskRecordStartModeEnum {

    RIGHT_NOW("1"),
    SCHEDULE_PLAN("2");

    private final String value;

    TaskRecordStartModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
