/*
 * Records the outcome of one finish or cancel: the task and user task activity it touched, a text
 * describing it and whether it succeeded.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * Outcome of finishing or cancelling one user task activity through the open interface.
 */
public class UserTaskStatusModifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long usertaskinfoId;
    /**
     * This is free text about the outcome and stays null until set.
     */
    private String operDescriotion;
    /**
     * This stays false until setSuccess(true) is called.
     */
    private boolean success;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getUsertaskinfoId() {
        return usertaskinfoId;
    }

    public void setUsertaskinfoId(Long usertaskinfoId) {
        this.usertaskinfoId = usertaskinfoId;
    }

    public String getOperDescriotion() {
        return operDescriotion;
    }

    public void setOperDescriotion(String operDescriotion) {
        this.operDescriotion = operDescriotion;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
