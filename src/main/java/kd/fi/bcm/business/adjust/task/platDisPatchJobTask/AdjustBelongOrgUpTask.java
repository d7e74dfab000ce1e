package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.upgrade.adjust.AdjustBelongOrgUpgradeService;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Background task: fills the belonging orgs of the adjustments of the model (param "modelId").
 */
public class AdjustBelongOrgUpTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0);
        Map<String, Object> result = new java.util.HashMap<>(4);
        try {
            result.put("count", upgrade(params));
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        feedbackProgress(100);
        // the caller's close back reads "success" (and "message")
        feedbackCustomdata(result);
    }

    /** Does the upgrade, giving the number of rows changed. */
    private int upgrade(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("modelId"));
        new AdjustBelongOrgUpgradeService().upgradeBelongOrgByModel(Collections.singletonList(modelId));
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjust", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)}).size();
    }
}
