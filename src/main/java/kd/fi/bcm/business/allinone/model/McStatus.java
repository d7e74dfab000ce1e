package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The merge control status of an org at a scenario, year and period, read from its
 * bcm_mergecontrolstatus records (model, scenario, year, period, org, currencytype "EC" or "PC",
 * flowstatus, archivestatus, calculatestatus, checkstatus, chkstatus, flowtask). An org without
 * records has every status empty (nothing submitted, archived or calculated).
 */
public class McStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_mergecontrolstatus";
    public static final String FIELDS = "id,model,scenario,year,period,org,orgnumber,currencytype,flowstatus,archivestatus,"
            + "calculatestatus,checkstatus,chkstatus,flowtask";

    private final Status flow;
    private final Status pcFlow;
    private final Status archive;
    private final Status calculate;
    private final Status chkStatus;

    public McStatus(DynamicObject ecData, DynamicObject pcData) {
        this.flow = new Status(ecData == null ? null : ecData.getString("flowstatus"));
        this.pcFlow = new Status(pcData == null ? null : pcData.getString("flowstatus"));
        this.archive = new Status(ecData == null ? null : ecData.getString("archivestatus"));
        this.calculate = new Status(ecData == null ? null : ecData.getString("calculatestatus"));
        this.chkStatus = new Status(ecData == null ? null : ecData.getString("chkstatus"));
    }

    public Status getFlow() {
        return flow;
    }

    public Status getPcFlow() {
        return pcFlow;
    }

    public Status getArchive() {
        return archive;
    }

    public Status getCalculate() {
        return calculate;
    }

    public Status getChkStatus() {
        return chkStatus;
    }

    public static McStatus getMcStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        return batchGetMcStatus(modelId, Collections.singleton(orgId), scenarioId, yearId, periodId).get(orgId);
    }

    /**
     * getMcStatus with the ids given as text.
     */
    public static McStatus getMcStatus(String modelId, String orgId, String scenarioId, String yearId, String periodId) {
        return getMcStatus(Long.parseLong(modelId), Long.parseLong(orgId), Long.parseLong(scenarioId), Long.parseLong(yearId),
                Long.parseLong(periodId));
    }

    /**
     * The status of each of the orgs (every org gets one).
     */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, Collection<Long> orgIds, long scenarioId, long yearId, long periodId) {
        Map<Long, DynamicObject[]> records = queryRecords(modelId, orgIds, scenarioId, yearId, periodId);
        Map<Long, McStatus> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject[] ecPc = records.getOrDefault(orgId, new DynamicObject[2]);
            result.put(orgId, new McStatus(ecPc[0], ecPc[1]));
        }
        return result;
    }

    /**
     * batchGetMcStatus with the scenario and year ids given as text.
     */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, Collection<Long> orgIds, String scenarioId, String yearId, long periodId) {
        return batchGetMcStatus(modelId, orgIds, Long.parseLong(scenarioId), Long.parseLong(yearId), periodId);
    }

    /**
     * Org id -> its EC record and PC record (either may be null); a record without currency type
     * is the EC record.
     */
    public static Map<Long, DynamicObject[]> queryRecords(long modelId, Collection<Long> orgIds, long scenarioId, long yearId, long periodId) {
        Map<Long, DynamicObject[]> records = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("org", "in", orgIds)})) {
            DynamicObject[] ecPc = records.computeIfAbsent(row.getLong("org"), k -> new DynamicObject[2]);
            ecPc["PC".equals(row.getString("currencytype")) ? 1 : 0] = row;
        }
        return records;
    }

    /**
     * The status of each org in each scenario, year and period asked for, keyed
     * "orgId|scenarioId|yearId|periodId" (every combination gets one).
     */
    public static Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, List<Long> orgIds, List<Long> scenarioIds,
            List<Long> yearIds, List<Long> periodIds) {
        Map<String, McStatus> result = new LinkedHashMap<>();
        for (Long scenarioId : scenarioIds) {
            for (Long yearId : yearIds) {
                for (Long periodId : periodIds) {
                    batchGetMcStatus(modelId, orgIds, scenarioId, yearId, periodId).forEach((orgId, status) ->
                            result.put(orgId + "|" + scenarioId + "|" + yearId + "|" + periodId, status));
                }
            }
        }
        return result;
    }

    /**
     * The org's status with the record of the given currency (its currency type) in place of the PC
     * record; null when the org has no record at all.
     */
    public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId,
            Object currencyNumber) {
        DynamicObject ec = null;
        DynamicObject cur = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("org", "=", orgId)})) {
            String type = row.getString("currencytype");
            if (currencyNumber != null && currencyNumber.toString().equals(type)) {
                cur = row;
            } else if (type == null || type.isEmpty() || "EC".equals(type)) {
                ec = row;
            }
        }
        return ec == null && cur == null ? null : new McStatus(ec, cur);
    }

    /**
     * batchGetMcStatus with the model, scenario, year and period ids given as text.
     */
    public static Map<Long, McStatus> batchGetMcStatus(String modelId, Collection<Long> orgIds, String scenarioId, String yearId,
            String periodId) {
        return batchGetMcStatus(Long.parseLong(modelId), orgIds, Long.parseLong(scenarioId), Long.parseLong(yearId), Long.parseLong(periodId));
    }
}
