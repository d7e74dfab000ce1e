package kd.fi.bcm.common.enums.template;

/**
 * The task a cycle table belongs to (bcm_cycletable.belongtask): none, report tasks, or tasks
 * that may only send reports back.
 */
public enum CycleTableTaskEnum {

    NONE("0"),
    REPORTTASK("1"),
    ONLYREJECT("2");

    private final String code;

    CycleTableTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
