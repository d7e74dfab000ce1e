package kd.fi.bcm.business.integrationnew.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.servicehelper.DIIntegrateServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

/**
 * Services of the data collection (integration) schemes.
 */
public class IntegrateServiceHelper {

    private static final String ASSIGN_ENTITY = "bcm_isschemeassignentity";

    private IntegrateServiceHelper() {
    }

    /**
     * The assignments of schemes to orgs (bcm_isschemeassignentity: scheme, entity or property value, range) of
     * the model's schemes, or of the given schemes when schemeIds is not null.
     */
    public static DynamicObject[] getSchemeAssignRecords(long modelId, Collection<Long> schemeIds) {
        QFilter filter = new QFilter("scheme.model", "=", modelId);
        if (schemeIds != null) {
            filter.and("scheme", "in", schemeIds);
        }
        return BusinessDataServiceHelper.load(ASSIGN_ENTITY, "scheme,entity,property,propertyvalue,range,applytype",
                new QFilter[]{filter});
    }

    /**
     * Scheme id x org id -> scheme, for the orgs (number -> id) that fall in the range of an assignment: an org
     * member and its range, or the members having a property value.
     */
    public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(long modelId, Map<String, Long> orgMap,
            DynamicObject[] assignRecords) {
        Table<Long, Long, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject assign : assignRecords) {
            DynamicObject scheme = assign.getDynamicObject("scheme");
            if (scheme == null) {
                continue;
            }
            DynamicObject entity = assign.getDynamicObject("entity");
            boolean isCustom = entity == null;
            DynamicObject member = isCustom ? assign.getDynamicObject("propertyvalue") : entity;
            if (member == null) {
                continue;
            }
            MembRangeItem range = new MembRangeItem("bcm_entitymembertree", member.getLong("id"),
                    member.getString("number"), RangeEnum.getRangeByVal(assign.getInt("range")), isCustom, modelId);
            range.matchItems(item -> {
                Long orgId = orgMap.get(item.number);
                if (orgId != null) {
                    table.put(scheme.getLong("id"), orgId, scheme);
                }
            });
        }
        return table;
    }

    /**
     * Collects the data of the schemes for the orgs they are assigned to (a schedule step's collection): the
     * org-scheme pairs whose execution record is in one of the collect statuses (every pair when none is given;
     * a pair without a record counts as ready) go to the collection engine, and each pair's execution record and
     * the status it ends with are written as a row of bcm_schedule_statuslog of the schedule log, which the
     * step polls.
     */
    public static void doCollect(boolean async, Long scheduleLogId, Long modelId, List<Long> entityIds,
            Long scenarioId, Long yearId, Long periodId, long currencyId, List<Long> schemeIds,
            Set<String> collectStatus) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, Long> orgMap = new HashMap<>(16);
        for (Long entityId : entityIds) {
            orgMap.put(MemberReader.findEntityMemberById(modelNumber, entityId).getNumber(), entityId);
        }
        Table<Long, Long, DynamicObject> schemeOrgs = getSchemeOrgIdTable(modelId, orgMap,
                getSchemeAssignRecords(modelId, schemeIds));
        Map<String, String> recordStatus = DIIntegrateServiceHelper.collectRecordStatus(modelId, entityIds,
                scenarioId, yearId, periodId, currencyId, schemeIds);
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(modelId, modelNumber);
        entity.setScene(scenarioId, MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber());
        entity.setYear(yearId, MemberReader.findFyMemberById(modelNumber, yearId).getNumber());
        entity.setPeriod(periodId, MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber());
        entity.setCurrency(currencyId, currencyId == 0L ? ""
                : QueryServiceHelper.queryOne("bcm_currencymembertree", "number",
                        new QFilter[]{new QFilter("id", "=", currencyId)}).getString("number"));
        entity.putCustomParam("operation", DIOperationEnum.OpExecuteAll);
        entity.putCustomParam("scheduleLogId", scheduleLogId);
        String ready = String.valueOf(CollectStatusEnum.READY.getValue());
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgs.cellSet()) {
            String status = recordStatus.getOrDefault(cell.getRowKey() + "_" + cell.getColumnKey(), ready);
            if (!collectStatus.isEmpty() && !collectStatus.contains(status)) {
                continue;
            }
            entity.addOrgSchemePair(cell.getColumnKey(),
                    MemberReader.findEntityMemberById(modelNumber, cell.getColumnKey()).getNumber(), cell.getRowKey(),
                    cell.getValue().getString("number"));
        }
        if (entity.getOrgSchemePairs().isEmpty()) {
            return;
        }
        DIIntegrateDispatcher2.submitTask2(entity, !async, false);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId).and("fy", "=", yearId).and("period", "=", periodId)
                .and("currency", "=", currencyId).and("org", "in", entityIds).and("scheme", "in", schemeIds);
        Map<String, DynamicObject> records = new HashMap<>(16);
        for (DynamicObject rec : QueryServiceHelper.query("bcm_isschemeexecuterec", "id,scheme,org,collectstatus",
                new QFilter[]{filter})) {
            records.put(rec.getLong("scheme") + "_" + rec.getLong("org"), rec);
        }
        List<DynamicObject> statusLogs = new ArrayList<>(16);
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair
                : entity.getOrgSchemePairs()) {
            DynamicObject rec = records.get(pair.p2.p1 + "_" + pair.p1.p1);
            DynamicObject statusLog = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
            statusLog.set("schedulelog", scheduleLogId);
            statusLog.set("integrateexeclog", rec.getLong("id"));
            statusLog.set("status", rec.getString("collectstatus"));
            statusLogs.add(statusLog);
        }
        SaveServiceHelper.save(statusLogs.toArray(new DynamicObject[0]));
    }
}
