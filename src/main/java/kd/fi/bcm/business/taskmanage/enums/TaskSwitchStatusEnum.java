package kd.fi.bcm.business.taskmanage.enums;

/**
 * A switch of a task record (e.g. its notice "isnotice" or its forced close "isforceclose"): on or off.
 */
public enum TaskSwitchStatusEnum {

    ENABLE("1"),
    DISABLE("0");

    private final String value;

    TaskSwitchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
