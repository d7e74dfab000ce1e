package kd.fi.bcm.business.mergecontrol.flow;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The approval steps of a model's consolidation flow (bcm_flowstep: model, number, flowstatus, sequence), each
 * passed before the data is committed.
 */
public class FlowStepServiceHelper {

    private FlowStepServiceHelper() {
    }

    /** The model's approval steps in flow order: id, number, flowstatus. */
    public static DynamicObjectCollection getBeforeFlowSteps(long modelId) {
        return QueryServiceHelper.query("bcm_flowstep", "id,number,flowstatus",
            new QFilter("model", "=", modelId).toArray(), "sequence");
    }
}
