package kd.fi.bcm.business.mergecontrol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;

/**
 * Reads and refreshes the merge control status of orgs: their bcm_mergecontrolstatus records (see
 * McStatus) and, in a multi-stage flow, their bcm_mergestagestatus rows (model, scenario, year,
 * period, org, stage, ecflowstatus, ecflowtask, chkstatus).
 */
public class MergeStatusService {

    private static final MergeStatusService INSTANCE = new MergeStatusService();

    private static final String STAGE_STATUS = "bcm_mergestagestatus";

    private MergeStatusService() {
    }

    public static MergeStatusService getInstance() {
        return INSTANCE;
    }

    /**
     * The merge data of each of the orgs at the scenario, year and period.
     */
    public Map<Long, MergeData> batchGetMcData(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        Map<Long, DynamicObject[]> records = McStatus.queryRecords(modelId, orgIds, scenarioId, yearId, periodId);
        Map<Long, MergeData> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject[] ecPc = records.getOrDefault(orgId, new DynamicObject[2]);
            result.put(orgId, new MergeData(ecPc[0], ecPc[1]));
        }
        for (DynamicObject row : QueryServiceHelper.query(STAGE_STATUS, "org,stage,ecflowstatus,ecflowtask,chkstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("org", "in", orgIds)})) {
            MergeData data = result.get(row.getLong("org"));
            if (data != null) {
                StageMcStatus stage = new StageMcStatus(row);
                data.getStageMergeStatusMap().put(stage.getStageId(), stage);
            }
        }
        return result;
    }

    /**
     * The merge data of the org at the scenario, year and period (its entity- and parent-currency
     * rows; the currency only tells the caller which one it reads).
     */
    public MergeData getMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
        return batchGetMcData(modelId, scenarioId, yearId, periodId, Collections.singleton(orgId)).get(orgId);
    }

    /**
     * Confirms the reconciliation of the model: every record whose reconciliation (check) status
     * is submitted (B) becomes confirmed (C).
     */
    public void updateCheckStatus(long modelId) {
        DynamicObject[] records = BusinessDataServiceHelper.load(McStatus.ENTITY, "id,checkstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("checkstatus", "=", "B")});
        if (records.length == 0) {
            return;
        }
        for (DynamicObject record : records) {
            record.set("checkstatus", "C");
        }
        SaveServiceHelper.update(records);
    }
}
