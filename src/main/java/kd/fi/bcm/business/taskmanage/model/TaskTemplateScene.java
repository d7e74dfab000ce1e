package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * A scenario a task template applies to (the multi-select field scene of bcm_tasktemplate).
 */
public class TaskTemplateScene implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long basedataid;

    public TaskTemplateScene(long basedataid) {
        this.basedataid = basedataid;
    }

    public long getBasedataid() {
        return basedataid;
    }
}
