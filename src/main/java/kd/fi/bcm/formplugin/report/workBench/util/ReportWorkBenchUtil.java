package kd.fi.bcm.formplugin.report.workBench.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;

/**
 * Helpers of the report workbench.
 */
public class ReportWorkBenchUtil {

    /** The page dimensions the workbench chooses for its reports, so a report page does not offer them. */
    public static final Set<String> COMMONDIM = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "Entity", "Scenario", "Year", "Period", "Currency")));

    /** Key of a row's report status code (ReportStatusEnum) in the maps of getReportTMapsFromTab. */
    public static final String CUSTOMSTATUS = "customstatus";

    /** Action of the status tabs' first filling: every tab is taken. */
    public static final String INITCUSTOMSTATUSTABS = "initcustomstatustabs";

    private ReportWorkBenchUtil() {
    }

    /**
     * One row per report tab whose report status is among the statuses (all when null): the
     * template (id, and its catalog as pid), the tab's key and name, the status text
     * (reportstatus) and code (CUSTOMSTATUS). A merge-sum (btn_bat_mergesum) on a leaf
     * organisation has nothing to merge and gets no rows.
     */
    public static List<Map<String, Object>> getReportTMapsFromTab(List<ReportTabInfo> tabs, List<ReportStatusEnum> statuses,
            String actionId, boolean isLeaf) {
        List<Map<String, Object>> rows = new ArrayList<>(tabs == null ? 0 : tabs.size());
        if (tabs == null || tabs.isEmpty()
                || (isLeaf && WorkBenchButtonEnum.BTN_BAT_MERGESUM.getNumber().equals(actionId))) {
            return rows;
        }
        Set<Long> templateIds = new LinkedHashSet<>(tabs.size());
        tabs.forEach(tab -> templateIds.add(LongUtil.toLong(tab.getTemplateId())));
        Map<Long, Long> catalogOf = new HashMap<>(tabs.size());
        QueryServiceHelper.query("bcm_templateentity", "id,templatecatalog", new QFilter[]{new QFilter("id", "in", templateIds)})
                .forEach(t -> catalogOf.put(t.getLong("id"), t.getLong("templatecatalog")));
        for (ReportTabInfo tab : tabs) {
            String status = reportStatusOf(tab);
            ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(status);
            if (statuses != null && !statuses.contains(statusEnum)) {
                continue;
            }
            long templateId = LongUtil.toLong(tab.getTemplateId());
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("id", templateId);
            row.put("pid", catalogOf.getOrDefault(templateId, 0L));
            row.put("tabkey", tab.getTabKey());
            row.put("template", tab.getTabName());
            row.put("reportstatus", statusEnum == null ? "" : statusEnum.text());
            row.put(CUSTOMSTATUS, status);
            rows.add(row);
        }
        return rows;
    }

    /**
     * As above for the statuses given as a set, the row values as texts (for the status tabs).
     */
    public static List<Map<String, String>> getReportTMapsFromTab(List<ReportTabInfo> tabs, Collection<ReportStatusEnum> statuses,
            String actionId, boolean isLeaf) {
        List<Map<String, String>> texts = new ArrayList<>(16);
        for (Map<String, Object> row : getReportTMapsFromTab(tabs, statuses == null ? null : new ArrayList<>(statuses), actionId, isLeaf)) {
            Map<String, String> text = new LinkedHashMap<>(row.size());
            row.forEach((k, v) -> text.put(k, v == null ? null : String.valueOf(v)));
            texts.add(text);
        }
        return texts;
    }

    /** The report status code of the tab: its list row's, else its report record's, else unwoven. */
    private static String reportStatusOf(ReportTabInfo tab) {
        Object status = tab.getListRecordInfo().get("reportstatus");
        if (status != null && !status.toString().isEmpty()) {
            return status.toString();
        }
        long reportId = LongUtil.toLong(tab.getReportId());
        if (reportId != 0L) {
            DynamicObject record = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                    new QFilter[]{new QFilter("id", "=", reportId)});
            if (record != null && record.getString("reportstatus") != null) {
                return record.getString("reportstatus");
            }
        }
        return ReportStatusEnum.UNWEAVE.status();
    }

    /**
     * Adds to the rows (of getReportTMapsFromTab) what the batch dialog shows beside them: the
     * data collection status (datacollectstatus) and the check result (chkresult) of each row's
     * template for the organisation.
     */
    public static void fillOtherCols(long modelId, long orgId, long scenarioId, long fyId, long periodId, long currencyId, Long cslschemeId,
            List<Map<String, Object>> rows, String actionId) {
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{
                new QFilter("id", "in", rows.stream().map(r -> r.get("id")).toArray())});
        Map<Long, String> numberOf = new HashMap<>(templates.size());
        templates.forEach(t -> numberOf.put(t.getLong("id"), t.getString("number")));
        for (Map<String, Object> row : rows) {
            long templateId = LongUtil.toLong(row.get("id"));
            row.put("datacollectstatus", getDataCollectStatus(modelId, orgId, scenarioId, fyId, periodId, templateId).getValue());
            row.put("chkresult", getChkStatusEnum(modelId, orgId, scenarioId, fyId, periodId, currencyId, numberOf.get(templateId),
                    cslschemeId == null ? 0L : cslschemeId).getText(false));
        }
    }

    /**
     * The report status codes chosen in the status filter (codes joined by commas, e.g.
     * ",A,B,"); every status when none is chosen.
     */
    public static List<String> getSelectReportStatus(Object value) {
        List<String> statuses = new ArrayList<>(6);
        if (value != null) {
            for (String code : value.toString().split(",")) {
                if (!code.trim().isEmpty()) {
                    statuses.add(code.trim());
                }
            }
        }
        if (statuses.isEmpty()) {
            ReportStatusEnum.getAllReportStatusEnum().forEach(s -> statuses.add(s.status()));
        }
        return statuses;
    }

    /**
     * Adds to the postman the reports of the organisation of the templates (their report record in the
     * postman's currency, or 0 when the report has none) whose report status is among the chosen ones
     * (see getSelectReportStatus), in template order.
     */
    public static ReportPostmanByEntity fillReportPostmanByEntity(ReportPostmanByEntity postman, long orgId, Collection<Long> templateIds,
            Object statuses) {
        List<String> chosen = getSelectReportStatus(statuses);
        Map<Long, DynamicObject> records = new HashMap<>(16);
        if (!templateIds.isEmpty()) {
            // EC and DC stand for the organisation's own currency, the one its report records are kept in
            long currencyId = LongUtil.toLong(postman.getCurrencyPK());
            DynamicObject own = OrgCurrencyServiceHelper.isOrgOwnCurrency(currencyId)
                    ? OrgCurrencyServiceHelper.getCurrencyDynById(orgId, LongUtil.toLong(postman.getYearPK()), LongUtil.toLong(postman.getPeriodPK())) : null;
            QFilter filter = new QFilter("model", "=", postman.getModelPK()).and(new QFilter("entity", "=", orgId))
                    .and(new QFilter("scene", "=", postman.getScenarioPK())).and(new QFilter("fyear", "=", postman.getYearPK()))
                    .and(new QFilter("period", "=", postman.getPeriodPK())).and(new QFilter("template", "in", templateIds))
                    .and(new QFilter("currency", "=", own == null ? currencyId : own.getLong("id")));
            QueryServiceHelper.query("bcm_reportentity", "id,template,reportstatus", filter.toArray())
                    .forEach(r -> records.put(r.getLong("template"), r));
        }
        for (Long templateId : templateIds) {
            DynamicObject record = records.get(templateId);
            String status = record == null ? ReportStatusEnum.UNWEAVE.status() : record.getString("reportstatus");
            if (chosen.contains(status)) {
                postman.addTemplateAndRptPair(templateId, record == null ? 0L : record.getLong("id"));
            }
        }
        return postman;
    }

    /**
     * As above for the templates of the catalog (and the catalogs below it) that are distributed to
     * the organisation.
     */
    public static ReportPostmanByEntity fillReportPostmanByEntity(ReportPostmanByEntity postman, long orgId, Long catalogId, Object statuses) {
        List<Long> templateIds = new ArrayList<>(16);
        if (catalogId != null && catalogId != 0L) {
            DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber,number",
                    new QFilter[]{new QFilter("id", "=", catalogId)});
            QFilter filter = new QFilter("model", "=", postman.getModelPK());
            filter.and(catalog == null || catalog.getString("longnumber") == null ? new QFilter("templatecatalog", "=", catalogId)
                    : new QFilter("templatecatalog", "=", catalogId).or(new QFilter("templatecatalog.longnumber", "like", catalog.getString("longnumber") + "!%")));
            Map<Long, Set<Long>> distributed = TemplateDistributionOrgUtil.getOrgDisTemplateMap(
                    LongUtil.toLong(postman.getModelPK()), Collections.singleton(orgId));
            Set<Long> ofOrg = distributed.getOrDefault(orgId, new HashSet<>(0));
            QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter}, "sequence,number").forEach(t -> {
                if (ofOrg.contains(t.getLong("id"))) {
                    templateIds.add(t.getLong("id"));
                }
            });
        }
        return fillReportPostmanByEntity(postman, orgId, (Collection<Long>) templateIds, statuses);
    }

    /**
     * The check status of the report of the template (by number) for the organisation at the
     * scenario, year, period and currency in the consolidation scheme: not passed when a check
     * formula of the template failed.
     */
    public static ChkStatusEnum getChkStatusEnum(long modelId, long orgId, long scenarioId, long fyId,
            long periodId, Long currencyId, String templateNum, long cslschemeId) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", templateNum)});
        Map<Long, Long> orgCurrency = new HashMap<>(1);
        orgCurrency.put(orgId, currencyId);
        Map<String, Pair<Integer, Integer>> statusMap = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper
                .getChkStatusMap(modelId, Collections.singleton(orgId), fyId, scenarioId, periodId, orgCurrency, cslschemeId);
        Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(
                String.valueOf(cslschemeId), String.valueOf(orgId), template == null ? 0L : template.getLong("id"),
                String.valueOf(currencyId), statusMap, false);
        return status.p1 == ChkStatusEnum.UNPASS.getStatus()
                ? ChkStatusEnum.UNPASS : ChkStatusEnum.PASS;
    }

    /**
     * The status of the data collection (bcm_datacollect) of the template for the organisation at
     * the scenario, year and period; ready when it never ran.
     */
    public static DataCollectRecordEnum getDataCollectStatus(long modelId, long orgId, long scenarioId, long fyId,
            long periodId, long templateId) {
        DynamicObject record = QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("org", "=", orgId), new QFilter("scenario", "=", scenarioId),
                new QFilter("fy", "=", fyId), new QFilter("period", "=", periodId), new QFilter("template", "=", templateId)});
        String status = record == null ? null : record.getString("collectstatus");
        if (status != null && !status.isEmpty()) {
            for (DataCollectRecordEnum value : DataCollectRecordEnum.values()) {
                if (value.getIndex() == status.charAt(0)) {
                    return value;
                }
            }
        }
        return DataCollectRecordEnum.READY;
    }

    /**
     * The page dimensions of the template that the report page itself offers (those the workbench
     * does not choose), in the template's order.
     */
    public static List<String> getDimsForFlexPanelAp(TemplateModel template) {
        List<String> dims = new ArrayList<>(4);
        template.getPageDimensionEntries().forEach(entry -> {
            String dim = entry.getDimension().getNumber();
            if (!COMMONDIM.contains(dim) && !dims.contains(dim)) {
                dims.add(dim);
            }
        });
        return dims;
    }

    /**
     * Fills the entry grid of the batch selection form with the given rows, one row each: the
     * values of the keys that are fields of the entry (a tree entry keeps its id and pid links), the
     * model field taking the model when a row does not name one.
     */
    public static void updateEntryEntity(List<Map<String, Object>> rows, IFormView view, long modelId, String entryKey) {
        IDataModel model = view.getModel();
        model.deleteEntryData(entryKey);
        model.beginInit();
        try {
            for (Map<String, Object> row : rows) {
                int index = model.createNewEntryRow(entryKey);
                DynamicObject entryRow = model.getEntryRowEntity(entryKey, index);
                for (Map.Entry<String, Object> value : row.entrySet()) {
                    if (entryRow.getDataEntityType().getProperties().containsKey(value.getKey())) {
                        entryRow.set(value.getKey(), value.getValue());
                    }
                }
                if (entryRow.getDataEntityType().getProperties().containsKey("model") && !row.containsKey("model")) {
                    entryRow.set("model", modelId);
                }
            }
        } finally {
            model.endInit();
        }
        view.updateView(entryKey);
    }

    /**
     * The tab keys chosen in the batch selection form (its returned "selectTabs").
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getSelectTabs(Map<String, Object> paramMap) {
        Object tabs = paramMap == null ? null : paramMap.get("selectTabs");
        return tabs == null ? new LinkedHashSet<>() : new LinkedHashSet<>((Collection<String>) tabs);
    }

    public static List<Long> getIdsBySelectTabs(List<ReportTabInfo> tabs, Map<String, Object> paramMap, boolean isTemplate) {
        return getIdsBySelectTabs(tabs, getSelectTabs(paramMap), isTemplate);
    }

    /**
     * The template ids (or, with isTemplate false, the report ids) of the chosen tabs, in tab
     * order; tabs without a report give no report id.
     */
    public static List<Long> getIdsBySelectTabs(List<ReportTabInfo> tabs, Set<String> selectTabs, boolean isTemplate) {
        List<Long> ids = new ArrayList<>(selectTabs.size());
        for (ReportTabInfo tab : tabs) {
            if (selectTabs.contains(tab.getTabKey())) {
                Object id = isTemplate ? tab.getTemplateId() : tab.getReportId();
                if (id != null && !id.toString().isEmpty()) {
                    ids.add(Long.valueOf(id.toString()));
                }
            }
        }
        return ids;
    }

    /**
     * Deletes the report records (bcm_reportentity) of the templates for the workbench's model,
     * scenario, year, period, organisation and currency, and gives the result of the delete.
     */
    public static OperationResult delReportRecord(Set<Long> templateIds, AbstractContext context, IFormView view, WatchLogger log) {
        WorkBenchContext ctx = (WorkBenchContext) context;
        log.startWatch();
        QFilter filter = new QFilter("model", "=", ctx.getModelId());
        filter.and(new QFilter("scene", "=", ctx.getScenarioId()));
        filter.and(new QFilter("fyear", "=", ctx.getFyId()));
        filter.and(new QFilter("period", "=", ctx.getPeriodId()));
        filter.and(new QFilter("entity", "=", ctx.getSelectOrg()));
        filter.and(new QFilter("currency", "=", ctx.getRealCurrencyId()));
        filter.and(new QFilter("template", "in", templateIds));
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_reportentity", "id", new QFilter[] {filter});
        Object[] ids = records.stream().map(r -> r.get("id")).toArray();
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bcm_reportentity", ids, OperateOption.create());
        log.infoEnd("delete report records of templates " + templateIds + ": " + ids.length);
        return result;
    }
}
