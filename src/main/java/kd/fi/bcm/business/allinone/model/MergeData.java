package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What is known of one org's consolidation at a scenario, year and period: its entity-currency
 * (EC) and parent-currency (PC) merge control records (null when never calculated), the status
 * drawn from them and the statuses per stage.
 */
public class MergeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject ecData;
    private final DynamicObject pcData;
    private final McStatus mergeStatus;
    private final Map<Long, StageMcStatus> stageMergeStatusMap = new HashMap<>(4);

    public MergeData(DynamicObject ecData, DynamicObject pcData) {
        this.ecData = ecData;
        this.pcData = pcData;
        this.mergeStatus = new McStatus(ecData, pcData);
    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }

    public Map<Long, StageMcStatus> getStageMergeStatusMap() {
        return stageMergeStatusMap;
    }
}
