package kd.fi.bcm.business.bizstatus.access;

import java.util.Collections;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;

/**
 * Data-flow control of report cells: the merge control status (flow, archive) of an organisation
 * decides whether its data may still be changed.
 */
public class DataFlowControlStatusAccess {

    private DataFlowControlStatusAccess() {
    }

    public static McStatus getMcStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        return McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
    }

    /**
     * The status seen in a currency of the organisation: its entity-currency record and, as the
     * parent-currency flow, the record kept for that currency (see MergeStatusHelper).
     */
    public static McStatus getMcStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, String currencyNum) {
        return MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId, Collections.singleton(orgId), currencyNum)
                .get(orgId);
    }
}
