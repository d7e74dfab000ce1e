package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A template an activity of a task record reports on (entry acttplentry of bcm_taskrecord): activity, template
 * and whether it is a cycle table.
 */
public class TaskRecordModelActTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long activityId;
    private Long templateId;
    private boolean cycleTable;

    /** The entry of the row (activity, template, iscycletable); a new one when row is null. */
    public TaskRecordModelActTplEntry(DynamicObject row) {
        if (row != null) {
            activityId = row.getLong("activity");
            templateId = row.getLong("template");
            cycleTable = row.getBoolean("iscycletable");
        }
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isCycleTable() {
        return cycleTable;
    }

    public void setCycleTable(boolean cycleTable) {
        this.cycleTable = cycleTable;
    }
}
