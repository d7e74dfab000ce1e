package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;

/**
 * Figures of the merge control monitor: which orgs are in scope and how far their flows are.
 */
public class MergeControlMonitorService {

    private static final String ORG = "bcm_entitymembertree";

    /**
     * Org scopes: the org with its direct children, with all orgs below it, or with the leaf orgs
     * below it.
     */
    private static final String DIRECT_LEVEL = "directlevel";
    private static final String ALL_LEAF = "allleaf";

    private MergeControlMonitorService() {
    }

    /**
     * The org of the fixed item and the orgs in the scope below it that take part in the merge at
     * the period.
     */
    public static Set<Long> getAllOrgIds(FixedItem fixedItem, String orgScope) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        DynamicObject root = QueryServiceHelper.queryOne(ORG, "id,longnumber", new QFilter[]{new QFilter("id", "=", fixedItem.getEntityId())});
        if (root == null) {
            return orgIds;
        }
        QFilter scope = DIRECT_LEVEL.equals(orgScope) ? new QFilter("parent", "=", root.getLong("id"))
                : new QFilter("longnumber", "like", root.getString("longnumber") + "!%");
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query(ORG, "id,longnumber,isleaf", new QFilter[]{
                new QFilter("model", "=", fixedItem.getModelId()), scope}, "longnumber"));
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId()), orgs);
        orgIds.add(root.getLong("id"));
        for (DynamicObject org : orgs) {
            if (!ALL_LEAF.equals(orgScope) || org.getBoolean("isleaf")) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    /**
     * One row per parent org of the map: how many of its child orgs have submitted their flow
     * (commited), had it returned (returned) or not submitted (uncommit); with a stage, the
     * stage's flow status counts.
     */
    public static DynamicObjectCollection buildEntityCommitTableData(EntryType entryType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Set<Long> allChildren = new HashSet<>(16);
        orgChildIdsMap.values().forEach(allChildren::addAll);
        Map<Long, MergeData> mergeData = allChildren.isEmpty() ? new LinkedHashMap<>()
                : MergeStatusService.getInstance().batchGetMcData(fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(),
                fixedItem.getPeriodId(), allChildren);
        Map<Object, DynamicObject> parents = new LinkedHashMap<>(16);
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,number,name", new QFilter[]{new QFilter("id", "in", orgChildIdsMap.keySet())})) {
            parents.put(org.getLong("id"), org);
        }
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            int commited = 0;
            int returned = 0;
            int uncommit = 0;
            for (Long childId : entry.getValue()) {
                String status = flowStatus(mergeData.get(childId), stageId);
                if ("B".equals(status) || "C".equals(status)) {
                    commited++;
                } else if ("D".equals(status)) {
                    returned++;
                } else {
                    uncommit++;
                }
            }
            DynamicObject parent = parents.get(entry.getKey());
            DynamicObject row = entryType == null ? new DynamicObject() : new DynamicObject(entryType);
            row.set("entity", entry.getKey());
            row.set("entitynumber", parent == null ? null : parent.getString("number"));
            row.set("entityname", parent == null ? null : parent.getString("name"));
            row.set("commited", commited);
            row.set("returned", returned);
            row.set("uncommit", uncommit);
            row.set("total", commited + returned + uncommit);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The counts of the commit rows summed: chart_commited, chart_returned, chart_uncommit.
     */
    public static LinkedHashMap<String, Integer> buildEntityChartData(DynamicObjectCollection rows) {
        LinkedHashMap<String, Integer> chart = new LinkedHashMap<>(4);
        int commited = 0;
        int returned = 0;
        int uncommit = 0;
        for (DynamicObject row : rows) {
            commited += row.getInt("commited");
            returned += row.getInt("returned");
            uncommit += row.getInt("uncommit");
        }
        chart.put("chart_commited", commited);
        chart.put("chart_returned", returned);
        chart.put("chart_uncommit", uncommit);
        return chart;
    }

    /**
     * The org of the fixed item with the orgs in the scope below it (see getAllOrgIds): org id ->
     * those orgs.
     */
    public static Map<Long, Set<Long>> getOrgChildIdsMap(FixedItem fixedItem, kd.fi.bcm.common.cache.IDNumberTreeNode orgNode, String orgScope) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>(2);
        if (orgNode == null || orgNode == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return map;
        }
        Set<Long> children = getAllOrgIds(fixedItem, orgScope);
        children.remove(orgNode.getId());
        map.put(orgNode.getId(), children);
        return map;
    }

    /**
     * One row per parent org of the map (reportentity, reportentitynumber, reportentityname): how
     * many report records (bcm_reportentity) of its child orgs at the fixed item's scenario, year
     * and period are unwoven, weaving, complete, committed or sent back (reportunweaven,
     * reportweaving, reportcomplete, reportcommit, reportback; reporttotal).
     */
    public static DynamicObjectCollection buildReportEntityTableData(EntryType entryType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap,
            long stageId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Set<Long> allChildren = new HashSet<>(16);
        orgChildIdsMap.values().forEach(allChildren::addAll);
        Map<Long, List<String>> statusOf = new LinkedHashMap<>(16);
        if (!allChildren.isEmpty()) {
            for (DynamicObject record : QueryServiceHelper.query("bcm_reportentity", "entity,reportstatus", new QFilter[]{
                    new QFilter("model", "=", fixedItem.getModelId()), new QFilter("scene", "=", fixedItem.getScenarioId()),
                    new QFilter("fyear", "=", fixedItem.getFyId()), new QFilter("period", "=", fixedItem.getPeriodId()),
                    new QFilter("entity", "in", allChildren)})) {
                statusOf.computeIfAbsent(record.getLong("entity"), k -> new ArrayList<>(4)).add(record.getString("reportstatus"));
            }
        }
        Map<Object, DynamicObject> parents = new LinkedHashMap<>(16);
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,number,name", new QFilter[]{new QFilter("id", "in", orgChildIdsMap.keySet())})) {
            parents.put(org.getLong("id"), org);
        }
        String[] fields = {"reportunweaven", "reportweaving", "reportcomplete", "reportcommit", "reportback"};
        String[] statuses = {"A", "B", "C", "D", "E"};
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            int[] counts = new int[fields.length];
            for (Long childId : entry.getValue()) {
                for (String status : statusOf.getOrDefault(childId, new ArrayList<>(0))) {
                    for (int i = 0; i < statuses.length; i++) {
                        if (statuses[i].equals(status)) {
                            counts[i]++;
                        }
                    }
                }
            }
            DynamicObject parent = parents.get(entry.getKey());
            DynamicObject row = entryType == null ? new DynamicObject() : new DynamicObject(entryType);
            row.set("reportentity", entry.getKey());
            row.set("reportentitynumber", parent == null ? null : parent.getString("number"));
            row.set("reportentityname", parent == null ? null : parent.getString("name"));
            int total = 0;
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i], counts[i]);
                total += counts[i];
            }
            row.set("reporttotal", total);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The counts of the report rows summed: chart_reportunweaven, chart_reportweaving,
     * chart_reportcomplete, chart_reportcommit, chart_reportback.
     */
    public static LinkedHashMap<String, Integer> buildReportEntityChartData(DynamicObjectCollection rows) {
        LinkedHashMap<String, Integer> chart = new LinkedHashMap<>(8);
        for (String field : new String[]{"reportunweaven", "reportweaving", "reportcomplete", "reportcommit", "reportback"}) {
            int sum = 0;
            for (DynamicObject row : rows) {
                sum += row.getInt(field);
            }
            chart.put("chart_" + field, sum);
        }
        return chart;
    }

    private static String flowStatus(MergeData data, long stageId) {
        if (data == null) {
            return "";
        }
        if (stageId != 0) {
            StageMcStatus stage = data.getStageMergeStatusMap().get(stageId);
            return stage == null || stage.getEcFlowStatus() == null ? "" : stage.getEcFlowStatus();
        }
        return data.getMergeStatus().getFlow().getStatus();
    }
}
