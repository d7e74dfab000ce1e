package kd.fi.bcm.formplugin.adjust.export;

import java.io.Serializable;

/**
 * The batch export of adjustments by a plan, handed to the background export task (serialized with
 * its plan).
 */
public class AdjustBatchExportService implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AdjustBatchExportPlan plan;

    public AdjustBatchExportService(AdjustBatchExportPlan plan) {
        this.plan = plan;
    }

    /** The plan the background export task works through. */
    public AdjustBatchExportPlan getPlan() {
        return plan;
    }
}
