package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An org's merge control status within one stage of a multi-stage flow (a bcm_mergestagestatus
 * row): its entity-currency flow status and flow task, and its check status.
 */
public class StageMcStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long stageId;
    private final String ecFlowStatus;
    private final long ecFlowTaskId;
    private final String chkStatus;

    public StageMcStatus(DynamicObject row) {
        this.stageId = row.getLong("stage");
        this.ecFlowStatus = row.getString("ecflowstatus");
        this.ecFlowTaskId = row.getLong("ecflowtask");
        this.chkStatus = row.getString("chkstatus");
    }

    public long getStageId() {
        return stageId;
    }

    public String getEcFlowStatus() {
        return ecFlowStatus;
    }

    public long getEcFlowTaskId() {
        return ecFlowTaskId;
    }

    public String getChkStatus() {
        return chkStatus;
    }
}
