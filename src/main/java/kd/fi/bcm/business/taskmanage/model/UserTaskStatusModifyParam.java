/*
 * Holds one finish-or-cancel request as mutable properties that the caller fills in. Every field
 * starts null or false except finishCheck, which starts true.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * What the open interface asks to finish or cancel: the activities of a type for an org in the task records
 * on a scenario, year and period (optionally one record).
 */
public class UserTaskStatusModifyParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are boxed ids of the model and of the scenario, year, period and org members that the
     * request is filtered on, so any of them stays null if never set.
     */
    private Long modelId;
    private Long scenarioId;
    private Long yearId;
    private Long periodId;
    private Long orgId;
    /**
     * This is the optional single task record. The class itself accepts null here and validates
     * none of its fields.
     */
    private Long taskId;
    private String activityType;
    /**
     * This stays false unless set, so a request that never calls setFinishOper is read as not a
     * finish.
     */
    private boolean finishOper;
    /**
     * This starts true, like UserTaskInfoModel's flag, so the dependency check stays on unless a
     * caller turns it off with setFinishCheck(false).
     */
    private boolean finishCheck = true;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /** The name of a TaskActivityTypeEnum value. */
    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public boolean isFinishOper() {
        return finishOper;
    }

    public void setFinishOper(boolean finishOper) {
        this.finishOper = finishOper;
    }

    public boolean isFinishCheck() {
        return finishCheck;
    }

    public void setFinishCheck(boolean finishCheck) {
        this.finishCheck = finishCheck;
    }
}
