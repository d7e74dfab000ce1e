/*
 * Runs the belonging-org upgrade service for the model given by "modelId". The reported count is
 * the number of all adjustment heads of that model, however many the service changed.
 */
package kd.fi.bcm.business.adjust.task.platDisPatchJobTask;

import java.util.Collections;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.upgrade.adjust.AdjustBelongOrgUpgradeService;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Background task: fills the belonging orgs of the adjustments of the model (param "modelId").
 */
public class AdjustBelongOrgUpTask extends AbstractAdjustUpgradeTask {

    @Override
    protected int upgrade(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("modelId"));
        new AdjustBelongOrgUpgradeService().upgradeBelongOrgByModel(Collections.singletonList(modelId));
        // The count query runs after the upgrade and reads only ids, so heads with or without a
        // belonging org are all counted.
        return QueryServiceHelper.query("bcm_rptadjust", "id",
                new QFilter[]{new QFilter("model", "=", modelId)}).size();
    }
}
