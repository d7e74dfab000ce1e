package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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
        Map<Long, MergeData> mergeData = batchGetMcData(fixedItem, allChildren(orgChildIdsMap));
        Map<Long, DynamicObject> parents = orgs(orgChildIdsMap.keySet());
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
            DynamicObject row = newRow(entryType, "", entry.getKey(), parents.get(entry.getKey()));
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
        return sum(rows, "commited", "returned", "uncommit");
    }

    /**
     * The org of the fixed item with the orgs in the scope below it (see getAllOrgIds): org id ->
     * those orgs.
     */
    public static Map<Long, Set<Long>> getOrgChildIdsMap(FixedItem fixedItem, IDNumberTreeNode orgNode, String orgScope) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>(2);
        if (orgNode == null || orgNode == IDNumberTreeNode.NotFoundTreeNode) {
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
        Set<Long> allChildren = allChildren(orgChildIdsMap);
        Map<Long, List<String>> statusOf = new LinkedHashMap<>(16);
        if (!allChildren.isEmpty()) {
            for (DynamicObject record : QueryServiceHelper.query("bcm_reportentity", "entity,reportstatus", new QFilter[]{
                    new QFilter("model", "=", fixedItem.getModelId()), new QFilter("scene", "=", fixedItem.getScenarioId()),
                    new QFilter("fyear", "=", fixedItem.getFyId()), new QFilter("period", "=", fixedItem.getPeriodId()),
                    new QFilter("entity", "in", allChildren)})) {
                statusOf.computeIfAbsent(record.getLong("entity"), k -> new ArrayList<>(4)).add(record.getString("reportstatus"));
            }
        }
        Map<Long, DynamicObject> parents = orgs(orgChildIdsMap.keySet());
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
            DynamicObject row = newRow(entryType, "report", entry.getKey(), parents.get(entry.getKey()));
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
        return sum(rows, "reportunweaven", "reportweaving", "reportcomplete", "reportcommit", "reportback");
    }

    private static final String REPORT = "bcm_reportentity";
    private static final String CHK_REPORT = "bcm_chkreport";

    /**
     * The id of this process, which keeps the temporary cache keys of one process apart.
     */
    public static String getProcessId() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /**
     * One row per parent org of the map (chkentity, chkentitynumber, chkentityname): how many of
     * its child orgs passed the check (chkpass, check status A), failed it (chkfail, C) or are not
     * checked (chkuncheck, B or none); chktotal; with a stage, the stage's check status counts.
     */
    public static DynamicObjectCollection buildChCheckEntityTableData(EntryType entryType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap,
            Long stageId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Map<Long, MergeData> mergeData = batchGetMcData(fixedItem, allChildren(orgChildIdsMap));
        Map<Long, DynamicObject> parents = orgs(orgChildIdsMap.keySet());
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            int pass = 0;
            int fail = 0;
            int uncheck = 0;
            for (Long childId : entry.getValue()) {
                String status = chkStatus(mergeData.get(childId), stageId == null ? 0L : stageId);
                if ("A".equals(status)) {
                    pass++;
                } else if ("C".equals(status)) {
                    fail++;
                } else {
                    uncheck++;
                }
            }
            DynamicObject row = newRow(entryType, "chk", entry.getKey(), parents.get(entry.getKey()));
            row.set("chkpass", pass);
            row.set("chkfail", fail);
            row.set("chkuncheck", uncheck);
            row.set("chktotal", pass + fail + uncheck);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The counts of the check rows summed: chart_chkpass, chart_chkfail, chart_chkuncheck.
     */
    public static LinkedHashMap<String, Integer> buildChkEntityChartData(DynamicObjectCollection rows) {
        return sum(rows, "chkpass", "chkfail", "chkuncheck");
    }

    /**
     * One row per parent org of the map (chkreportentity, chkreportentitynumber,
     * chkreportentityname): how many check results (bcm_chkreport) of its child orgs at the fixed
     * item's scenario, year and period passed (chkreportpass, result type 1) or not
     * (chkreportunpass, 2); chkreporttotal.
     */
    public static DynamicObjectCollection buildChkReportEntityTableData(EntryType entryType, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap,
            Long stageId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Set<Long> children = allChildren(orgChildIdsMap);
        Map<Long, int[]> results = new HashMap<>(16);
        if (!children.isEmpty()) {
            for (DynamicObject result : QueryServiceHelper.query(CHK_REPORT, "org,chkresulttype", new QFilter[]{
                    new QFilter("model", "=", fixedItem.getModelId()), new QFilter("scenario", "=", fixedItem.getScenarioId()),
                    new QFilter("year", "=", fixedItem.getFyId()), new QFilter("period", "=", fixedItem.getPeriodId()),
                    new QFilter("org", "in", children)})) {
                int[] counts = results.computeIfAbsent(result.getLong("org"), k -> new int[2]);
                if ("1".equals(result.getString("chkresulttype"))) {
                    counts[0]++;
                } else if ("2".equals(result.getString("chkresulttype"))) {
                    counts[1]++;
                }
            }
        }
        Map<Long, DynamicObject> parents = orgs(orgChildIdsMap.keySet());
        for (Map.Entry<Long, Set<Long>> entry : orgChildIdsMap.entrySet()) {
            int pass = 0;
            int unpass = 0;
            for (Long childId : entry.getValue()) {
                int[] counts = results.getOrDefault(childId, new int[2]);
                pass += counts[0];
                unpass += counts[1];
            }
            DynamicObject row = newRow(entryType, "chkreport", entry.getKey(), parents.get(entry.getKey()));
            row.set("chkreportpass", pass);
            row.set("chkreportunpass", unpass);
            row.set("chkreporttotal", pass + unpass);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The counts of the check-report rows summed: chart_chkreportpass, chart_chkreportunpass.
     */
    public static LinkedHashMap<String, Integer> buildChkReportEntityChartData(DynamicObjectCollection rows) {
        return sum(rows, "chkreportpass", "chkreportunpass");
    }

    /**
     * Per org whose flow stands returned (flow status D; with a stage, the stage's): 1. The stored
     * merge-control rows keep the current status only, so an org counts once.
     */
    public static Map<Long, Integer> buildOrgReturnNums(FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        Map<Long, Integer> nums = new LinkedHashMap<>(16);
        Map<Long, MergeData> mergeData = batchGetMcData(fixedItem, orgIds);
        for (Long orgId : orgIds) {
            if ("D".equals(flowStatus(mergeData.get(orgId), stageId == null ? 0L : stageId))) {
                nums.put(orgId, 1);
            }
        }
        return nums;
    }

    /**
     * Per org, how many of its reports at the fixed item's scenario, year and period are sent back
     * (report status E).
     */
    public static Map<Long, Integer> buildReportReturnNums(FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        return countReports(fixedItem, orgIds, "E");
    }

    /**
     * Per org, how many of its reports at the fixed item's scenario, year and period are not yet
     * woven (report status A).
     */
    public static Map<Long, Integer> buildReportUnWeaveData(FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        return countReports(fixedItem, orgIds, "A");
    }

    /**
     * One row per org of the counts (returnentity, returnentitynumber, returnentityname,
     * returnnum).
     */
    public static DynamicObjectCollection buildReturnTableData(Map<Long, Integer> returnNums, FixedItem fixedItem, EntryType entryType, Set<Long> orgIds) {
        return countRows(returnNums, fixedItem, entryType, orgIds, "return", "returnnum");
    }

    /**
     * One row per org of the counts (unweaveentity, unweaveentitynumber, unweaveentityname,
     * unweavenum).
     */
    public static DynamicObjectCollection buildUnWeaveTableData(Map<Long, Integer> unWeaveData, FixedItem fixedItem, EntryType entryType, Set<Long> orgIds) {
        return countRows(unWeaveData, fixedItem, entryType, orgIds, "unweave", "unweavenum");
    }

    /**
     * One row per org whose flow is submitted (B or C; with a stage, the stage's) with the time
     * its merge-control row was last changed (fcentity, fcentitynumber, fcentityname,
     * fccommittime); orgs without a time are left out.
     */
    public static DynamicObjectCollection buildOrgFlowCommitData(EntryType entryType, FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Map<Long, MergeData> mergeData = batchGetMcData(fixedItem, orgIds);
        Map<Long, Date> times = new HashMap<>(16);
        if (!orgIds.isEmpty()) {
            for (DynamicObject record : QueryServiceHelper.query(McStatus.ENTITY, "org,modifytime", new QFilter[]{
                    new QFilter("model", "=", fixedItem.getModelId()), new QFilter("scenario", "=", fixedItem.getScenarioId()),
                    new QFilter("year", "=", fixedItem.getFyId()), new QFilter("period", "=", fixedItem.getPeriodId()),
                    new QFilter("org", "in", orgIds)})) {
                Date time = record.getDate("modifytime");
                if (time != null) {
                    times.merge(record.getLong("org"), time, (a, b) -> a.after(b) ? a : b);
                }
            }
        }
        Map<Long, DynamicObject> orgs = orgs(orgIds);
        for (Long orgId : orgIds) {
            String status = flowStatus(mergeData.get(orgId), stageId == null ? 0L : stageId);
            if (("B".equals(status) || "C".equals(status)) && times.get(orgId) != null) {
                DynamicObject row = newRow(entryType, "fc", orgId, orgs.get(orgId));
                row.set("fccommittime", times.get(orgId));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * One row per org with committed reports (report status D) at the fixed item's scenario, year
     * and period, with the latest change time of those reports (fccommittime).
     */
    public static DynamicObjectCollection buildReportFlowCommitData(EntryType entryType, FixedItem fixedItem, Set<Long> orgIds, Long stageId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Map<Long, Date> times = new LinkedHashMap<>(16);
        if (!orgIds.isEmpty()) {
            for (DynamicObject report : QueryServiceHelper.query(REPORT, "entity,modifytime", reportFilters(fixedItem, orgIds, "D"))) {
                Date time = report.getDate("modifytime");
                if (time != null) {
                    times.merge(report.getLong("entity"), time, (a, b) -> a.after(b) ? a : b);
                }
            }
        }
        Map<Long, DynamicObject> orgs = orgs(times.keySet());
        for (Map.Entry<Long, Date> entry : times.entrySet()) {
            DynamicObject row = newRow(entryType, "fc", entry.getKey(), orgs.get(entry.getKey()));
            row.set("fccommittime", entry.getValue());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Numbers the rows in their order, 1 first, in the rank field of the entry (returnentity:
     * returnrank, unweaveentity: unweaverank, flowcommitentity: fcrank).
     */
    public static void setRank(String entryKey, DynamicObjectCollection rows) {
        String field = "flowcommitentity".equals(entryKey) ? "fcrank" : entryKey.replace("entity", "") + "rank";
        int rank = 1;
        for (DynamicObject row : rows) {
            row.set(field, rank++);
        }
    }

    /**
     * The name records of the orgs in force at the end of the fixed item's period (orgs without
     * one are left out).
     */
    public static Map<Long, EntityNameRecord> getOrgEntityNameRecordMap(FixedItem fixedItem, Set<Long> orgIds) {
        Map<Long, EntityNameRecord> map = new HashMap<>(16);
        for (Long orgId : orgIds) {
            EntityNameRecord record = MemberReader.getEntNameRecs(fixedItem.getModelNum(), orgId, fixedItem.getFyId(), fixedItem.getPeriodId());
            if (record != null) {
                map.put(orgId, record);
            }
        }
        return map;
    }

    /**
     * Draws a pie of the counts on the chart control: one item per key (its caption, the count).
     * The style map sets the title text/subtext, the ring radii (insideRadius, outsideRadius) and
     * the legend (customizeLegend, customizeLegendPrefix) as chart properties.
     */
    public static void refreshChart(Control control, IFormView view, String seriesName, LinkedHashMap<String, Integer> data, Map<String, String> styleMap) {
        PieChart chart = (PieChart) control;
        chart.clearData();
        if (styleMap.containsKey("text")) {
            chart.setShowTitle(true);
            chart.setTitlePropValue("text", styleMap.get("text"));
            chart.setTitlePropValue("subtext", styleMap.get("subtext"));
        }
        PieSeries series = chart.createPieSeries(seriesName);
        if (styleMap.containsKey("insideRadius")) {
            series.setRadius(styleMap.get("insideRadius"), styleMap.get("outsideRadius"));
        }
        for (Map.Entry<String, String> style : styleMap.entrySet()) {
            series.setPropValue(style.getKey(), style.getValue());
        }
        List<ItemValue> items = new ArrayList<>(data.size());
        for (Map.Entry<String, Integer> entry : data.entrySet()) {
            items.add(new ItemValue(entry.getKey(), entry.getValue()));
        }
        series.setData(items.toArray(new ItemValue[0]));
        chart.refresh();
    }

    /**
     * Draws the bar chart of the (caption, count) pairs, at most maxSize of them, in their order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void refreshReturnBarChartap(Control control, String seriesName, List dataList, int maxSize) {
        Chart chart = (Chart) control;
        chart.clearData();
        List<Pair<String, Integer>> pairs = (List<Pair<String, Integer>>) dataList;
        int size = Math.min(maxSize, pairs.size());
        List<String> names = new ArrayList<>(size);
        Number[] values = new Number[size];
        for (int i = 0; i < size; i++) {
            names.add(pairs.get(i).p1);
            values[i] = pairs.get(i).p2;
        }
        chart.createXAxis(seriesName, AxisType.category).setPropValue("data", names);
        chart.createYAxis(seriesName, AxisType.value);
        chart.createSeries(seriesName).setData(values);
        chart.refresh();
    }

    /**
     * A workbook of one sheet named after the file: a line naming the fixed item (model,
     * scenario, year, period, org numbers), a line of the row fields and a line per row.
     */
    public static XSSFWorkbook exportData(Control control, String fileName, DynamicObjectCollection rows, FixedItem fixedItem) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(fileName);
        XSSFRow head = sheet.createRow(0);
        String[] items = {fixedItem.getModelNum(), fixedItem.getScenarioNum(), fixedItem.getFyNum(), fixedItem.getPeriodNum(), fixedItem.getEntity().getNumber()};
        for (int i = 0; i < items.length; i++) {
            head.createCell(i).setCellValue(items[i]);
        }
        List<String> fields = rows.isEmpty() ? new ArrayList<>(0) : new ArrayList<>(rows.get(0).toMap().keySet());
        fields.remove("id");
        fields.remove("seq");
        XSSFRow titles = sheet.createRow(1);
        for (int i = 0; i < fields.size(); i++) {
            titles.createCell(i).setCellValue(fields.get(i));
        }
        for (int r = 0; r < rows.size(); r++) {
            XSSFRow line = sheet.createRow(r + 2);
            for (int i = 0; i < fields.size(); i++) {
                Object value = rows.get(r).get(fields.get(i));
                line.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
        return workbook;
    }

    private static Set<Long> allChildren(Map<Long, Set<Long>> orgChildIdsMap) {
        Set<Long> children = new HashSet<>(16);
        orgChildIdsMap.values().forEach(children::addAll);
        return children;
    }

    private static Map<Long, MergeData> batchGetMcData(FixedItem fixedItem, Set<Long> orgIds) {
        return orgIds.isEmpty() ? new LinkedHashMap<>() : MergeStatusService.getInstance().batchGetMcData(fixedItem.getModelId(),
                fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), orgIds);
    }

    private static Map<Long, DynamicObject> orgs(Set<Long> orgIds) {
        Map<Long, DynamicObject> orgs = new HashMap<>(16);
        if (!orgIds.isEmpty()) {
            for (DynamicObject org : QueryServiceHelper.query(ORG, "id,number,name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
                orgs.put(org.getLong("id"), org);
            }
        }
        return orgs;
    }

    private static DynamicObject newRow(EntryType entryType, String prefix, Long orgId, DynamicObject org) {
        DynamicObject row = entryType == null ? new DynamicObject() : new DynamicObject(entryType);
        row.set(prefix + "entity", orgId);
        row.set(prefix + "entitynumber", org == null ? null : org.getString("number"));
        row.set(prefix + "entityname", org == null ? null : org.getString("name"));
        return row;
    }

    private static LinkedHashMap<String, Integer> sum(DynamicObjectCollection rows, String... fields) {
        LinkedHashMap<String, Integer> chart = new LinkedHashMap<>(8);
        for (String field : fields) {
            int sum = 0;
            for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>(0) : rows) {
                sum += row.getInt(field);
            }
            chart.put("chart_" + field, sum);
        }
        return chart;
    }

    private static QFilter[] reportFilters(FixedItem fixedItem, Set<Long> orgIds, String status) {
        return new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()), new QFilter("scene", "=", fixedItem.getScenarioId()),
                new QFilter("fyear", "=", fixedItem.getFyId()), new QFilter("period", "=", fixedItem.getPeriodId()),
                new QFilter("entity", "in", orgIds), new QFilter("reportstatus", "=", status)};
    }

    private static Map<Long, Integer> countReports(FixedItem fixedItem, Set<Long> orgIds, String status) {
        Map<Long, Integer> nums = new LinkedHashMap<>(16);
        if (orgIds.isEmpty()) {
            return nums;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "entity", reportFilters(fixedItem, orgIds, status))) {
            nums.merge(report.getLong("entity"), 1, Integer::sum);
        }
        return nums;
    }

    private static DynamicObjectCollection countRows(Map<Long, Integer> counts, FixedItem fixedItem, EntryType entryType, Set<Long> orgIds,
            String prefix, String countField) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, null);
        Map<Long, DynamicObject> orgs = orgs(counts.keySet());
        Map<Long, EntityNameRecord> names = getOrgEntityNameRecordMap(fixedItem, counts.keySet());
        for (Long orgId : orgIds) {
            Integer count = counts.get(orgId);
            if (count != null && count > 0) {
                DynamicObject row = newRow(entryType, prefix, orgId, orgs.get(orgId));
                if (names.get(orgId) != null) {
                    row.set(prefix + "entityname", names.get(orgId).getName());
                }
                row.set(countField, count);
                rows.add(row);
            }
        }
        return rows;
    }

    private static String chkStatus(MergeData data, long stageId) {
        if (data == null) {
            return "";
        }
        if (stageId != 0) {
            StageMcStatus stage = data.getStageMergeStatusMap().get(stageId);
            return stage == null || stage.getChkStatus() == null ? "" : stage.getChkStatus();
        }
        return data.getMergeStatus().getChkStatus().getStatus();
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
