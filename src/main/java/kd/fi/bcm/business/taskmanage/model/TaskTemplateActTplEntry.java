package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * A template an activity of a task template reports on (entry acttplentry of bcm_tasktplactivity): a report
 * template, or a cycle table.
 */
public class TaskTemplateActTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateid;
    private boolean cycletable;

    public TaskTemplateActTplEntry() {
    }

    public TaskTemplateActTplEntry(Long templateid, boolean cycletable) {
        this.templateid = templateid;
        this.cycletable = cycletable;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public void setTemplateid(Long templateid) {
        this.templateid = templateid;
    }

    public boolean isCycletable() {
        return cycletable;
    }

    public void setCycletable(boolean cycletable) {
        this.cycletable = cycletable;
    }
}
