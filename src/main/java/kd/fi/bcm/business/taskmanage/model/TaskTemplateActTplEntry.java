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

    private Long id;
    private int seq;
    private String templatenumber;

    public TaskTemplateActTplEntry() {
    }

    /** A new entry (its row id, null until saved). */
    public TaskTemplateActTplEntry(Long id) {
        this.id = id;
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

    public Long getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTemplatenumber() {
        return templatenumber;
    }

    public void setTemplatenumber(String templatenumber) {
        this.templatenumber = templatenumber;
    }

    public void setIsCycletable(Boolean cycletable) {
        this.cycletable = Boolean.TRUE.equals(cycletable);
    }

    public boolean isCycletable() {
        return cycletable;
    }

    public void setCycletable(boolean cycletable) {
        this.cycletable = cycletable;
    }
}
