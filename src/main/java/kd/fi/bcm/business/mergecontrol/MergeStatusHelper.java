package kd.fi.bcm.business.mergecontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;

/**
 * Merge control statuses of orgs read for a report currency.
 */
public class MergeStatusHelper {

    private MergeStatusHelper() {
    }

    /**
     * The status of each of the orgs seen in a PC currency: the org's EC record and, as its PC
     * record, the record kept for that currency (currencytype the currency number, else "PC").
     */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds,
            String currencyNum) {
        Map<Long, DynamicObject[]> records = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query(McStatus.ENTITY, McStatus.FIELDS, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("org", "in", orgIds)})) {
            DynamicObject[] ecPc = records.computeIfAbsent(row.getLong("org"), k -> new DynamicObject[2]);
            String type = row.getString("currencytype");
            if (currencyNum.equals(type) || ("PC".equals(type) && ecPc[1] == null)) {
                ecPc[1] = row;
            } else if (type == null || type.isEmpty() || "EC".equals(type)) {
                ecPc[0] = row;
            }
        }
        Map<Long, McStatus> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject[] ecPc = records.getOrDefault(orgId, new DynamicObject[2]);
            result.put(orgId, new McStatus(ecPc[0], ecPc[1]));
        }
        return result;
    }

    /**
     * Marks the orgs' merge results as to be calculated again (calculatestatus "F" where it was "C",
     * complete), e.g. after their merge structure changed.
     */
    public static void batchUpdateCalcStatus(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(McStatus.ENTITY, "id,calculatestatus",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                        new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("org", "in", orgIds),
                        new QFilter("calculatestatus", "=", "C")});
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("calculatestatus", "F");
        }
        SaveServiceHelper.update(rows);
    }

    /**
     * The organisation's flow status by stage (bcm_mergestagestatus rows), in stage order. The
     * stage rows carry the entity-currency flow, which the report's currency follows.
     */
    public static MergeControlStatus getMergeControlStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId,
            String currencyNum) {
        MergeControlStatus status = new MergeControlStatus();
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestagestatus", "stage.number,ecflowstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("org", "=", orgId)}, "stage.number")) {
            status.putStageStatus(row.getString("stage.number"), row.getString("ecflowstatus"));
        }
        return status;
    }
}
