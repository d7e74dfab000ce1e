package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * One scope of the members a task template is distributed to (entry entryentity_disdim of bcm_tasktemplate):
 * a member of the distribution dimension (or a custom property value) with its range, and whether the scope is
 * left out ("isapply" 1) instead of taken.
 */
public class TaskTemplateDisdimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private long disdimensionid;
    private long memberid;
    private long propertyvalue;
    private int range;
    private int isapply;

    public long getDisdimensionid() {
        return disdimensionid;
    }

    public void setDisdimensionid(long disdimensionid) {
        this.disdimensionid = disdimensionid;
    }

    public long getMemberid() {
        return memberid;
    }

    public void setMemberid(long memberid) {
        this.memberid = memberid;
    }

    public long getPropertyvalue() {
        return propertyvalue;
    }

    public void setPropertyvalue(long propertyvalue) {
        this.propertyvalue = propertyvalue;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getIsapply() {
        return isapply;
    }

    public void setIsapply(int isapply) {
        this.isapply = isapply;
    }

    /** Whether the scope is left out (1) or taken (0), as the apply-entity scope codes it. */
    public int getApply() {
        return isapply;
    }
}
