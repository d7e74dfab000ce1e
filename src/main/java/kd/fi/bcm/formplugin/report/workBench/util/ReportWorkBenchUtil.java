package kd.fi.bcm.formplugin.report.workBench.util;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;

/**
 * Helpers of the report workbench.
 */
public class ReportWorkBenchUtil {

    /** The page dimensions the workbench chooses for its reports, so a report page does not offer them. */
    public static final Set<String> COMMONDIM = java.util.Collections.unmodifiableSet(new LinkedHashSet<>(java.util.Arrays.asList(
            "Entity", "Scenario", "Year", "Period", "Currency")));

    private ReportWorkBenchUtil() {
    }

    /**
     * The check status of the report of the template (by number) for the organisation at the
     * scenario, year, period and currency in the consolidation scheme: not passed when a check
     * formula of the template failed.
     */
    public static kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum getChkStatusEnum(long modelId, long orgId, long scenarioId, long fyId,
            long periodId, Long currencyId, String templateNum, long cslschemeId) {
        kd.bos.dataentity.entity.DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", templateNum)});
        java.util.Map<Long, Long> orgCurrency = new java.util.HashMap<>(1);
        orgCurrency.put(orgId, currencyId);
        Map<String, kd.fi.bcm.common.Pair<Integer, Integer>> statusMap = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper
                .getChkStatusMap(modelId, java.util.Collections.singleton(orgId), fyId, scenarioId, periodId, orgCurrency, cslschemeId);
        kd.fi.bcm.common.Pair<Integer, Integer> status = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper.getStatus(
                String.valueOf(cslschemeId), String.valueOf(orgId), template == null ? 0L : template.getLong("id"),
                String.valueOf(currencyId), statusMap, false);
        return status.p1 == kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum.UNPASS.getStatus()
                ? kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum.UNPASS : kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum.PASS;
    }

    /**
     * The status of the data collection (bcm_datacollect) of the template for the organisation at
     * the scenario, year and period; ready when it never ran.
     */
    public static kd.fi.bcm.common.enums.DataCollectRecordEnum getDataCollectStatus(long modelId, long orgId, long scenarioId, long fyId,
            long periodId, long templateId) {
        kd.bos.dataentity.entity.DynamicObject record = QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("org", "=", orgId), new QFilter("scenario", "=", scenarioId),
                new QFilter("fy", "=", fyId), new QFilter("period", "=", periodId), new QFilter("template", "=", templateId)});
        String status = record == null ? null : record.getString("collectstatus");
        if (status != null && !status.isEmpty()) {
            for (kd.fi.bcm.common.enums.DataCollectRecordEnum value : kd.fi.bcm.common.enums.DataCollectRecordEnum.values()) {
                if (value.getIndex() == status.charAt(0)) {
                    return value;
                }
            }
        }
        return kd.fi.bcm.common.enums.DataCollectRecordEnum.READY;
    }

    /**
     * The page dimensions of the template that the report page itself offers (those the workbench
     * does not choose), in the template's order.
     */
    public static List<String> getDimsForFlexPanelAp(kd.fi.bcm.business.template.model.TemplateModel template) {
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
