package kd.fi.bcm.business.mergecontrol.flow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gives a model without approval steps (bcm_flowstep) its default ones: the submit step and the return-after-submit
 * step, the two steps every model's data-permission grid maps to its last two columns.
 */
public class FlowStepInitHelper {

    private FlowStepInitHelper() {
    }

    /** Adds the default steps to the model when it has no approval step yet. */
    public static void initFlowStep(String modelId) {
        long model = Long.parseLong(modelId);
        if (QueryServiceHelper.exists("bcm_flowstep", new QFilter("model", "=", model).toArray())) {
            return;
        }
        String[][] defaults = {
            {"submit", ResManager.loadKDString("提交环节", "FlowStepInitHelper_0", "fi-bcm-business", new Object[0])},
            {"submitback", ResManager.loadKDString("提交后打回", "FlowStepInitHelper_1", "fi-bcm-business", new Object[0])}};
        DynamicObject[] steps = new DynamicObject[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            steps[i] = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
            steps[i].set("model", model);
            steps[i].set("number", defaults[i][0]);
            steps[i].set("name", defaults[i][1]);
            steps[i].set("flowstatus", defaults[i][0]);
            steps[i].set("sequence", i + 1);
        }
        SaveServiceHelper.save(steps);
    }
}
