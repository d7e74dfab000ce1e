package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why finishing or cancelling an activity was refused; the message takes the arguments given with it.
 */
public enum TaskOperateMsgEnum {

    NEED_FINISH_BEFORE("请先完成前置活动“%s”。", "TaskOperateMsgEnum_0", false),
    NO_LAST_FINISH("活动“%s”的后续活动已完成，不能撤销完成。", "TaskOperateMsgEnum_1", false),
    CANCELED("活动未完成，无需撤销完成。", "TaskOperateMsgEnum_2", false),
    FINISHED("活动已完成。", "TaskOperateMsgEnum_3", false),
    NO_PERM("没有“%s”的写权限。", "TaskOperateMsgEnum_4", true);

    private final String message;
    private final String resId;
    private final boolean error;

    TaskOperateMsgEnum(String message, String resId, boolean error) {
        this.message = message;
        this.resId = resId;
        this.error = error;
    }

    public String getMessage(Object[] args) {
        return String.format(ResManager.loadKDString(message, resId, "fi-bcm-business", new Object[0]), args);
    }

    /** An error rather than a tip. */
    public boolean isError() {
        return error;
    }
}
