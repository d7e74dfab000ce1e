package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The merge control status of an organisation by stage of a multi-stage flow: stage number to
 * its flow status code (see Status).
 */
public class MergeControlStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> stageMergeStatusMapForNumber = new LinkedHashMap<>(4);

    public Map<String, String> getStageMergeStatusMapForNumber() {
        return stageMergeStatusMapForNumber;
    }

    public void putStageStatus(String stageNumber, String flowStatus) {
        stageMergeStatusMapForNumber.put(stageNumber, flowStatus);
    }

    /**
     * True when the stage's flow is submitted (or archived).
     */
    public boolean isSubmitByStageNumber(String stageNumber) {
        return new Status(stageMergeStatusMapForNumber.get(stageNumber)).isSubmit();
    }
}
