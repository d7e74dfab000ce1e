package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;

/**
 * The formula data collection as the Excel add-in runs it: the model's templates with the
 * collection status of the org's reports, a run over orgs and templates, and the status of a run.
 * The org, scenario, year and period are the request's entityId, scenarioId, yearId, periodId.
 */
public class ExcelFormulaDataCollectAction extends AbstractExcelAction {

    private static final String RECORD = "bcm_datacollect";
    private static final String PAGE_DIMENSION_KEY = "bcm_excel_datacollect_pagedim_";

    public ExcelFormulaDataCollectAction(Map<String, Object> param) {
        super(param);
    }

    /** The model's templates, each with the collection status of the org's report. */
    public List<DataCollectTemplate> getDataCollectTemplate() {
        Map<Long, Integer> status = getTemplateStatus(getEntityId());
        List<DataCollectTemplate> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog.name",
                new QFilter[]{new QFilter("model", "=", getModelId())}, "number")) {
            DataCollectTemplate template = new DataCollectTemplate();
            template.setId(row.getLong("id"));
            template.setNumber(row.getString("number"));
            template.setName(row.getString("name"));
            template.setCatalogName(row.getString("templatecatalog.name"));
            template.setStatus(status.getOrDefault(template.getId(), 0));
            result.add(template);
        }
        return result;
    }

    /**
     * Runs the data collection engine on each org of entityIds (the org of entityId when none) with each template of
     * templateIds, in the scenario, year and period.
     */
    public ExcelApiOutput batchExcuteDataCollect() {
        List<Long> orgIds = getIds("entityIds");
        if (orgIds.isEmpty()) {
            orgIds.add(getEntityId());
        }
        List<Long> templateIds = getIds("templateIds");
        Multimap<Long, Long> rows = ArrayListMultimap.create();
        orgIds.forEach(org -> templateIds.forEach(template -> rows.put(org, template)));
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        DCContext ctx = new DCContext(SimpleItem.newOne(getModelId(), modelNumber),
                SimpleItem.newOne(getScenarioId(), MemberReader.findScenaMemberById(modelNumber, getScenarioId()).getNumber()),
                SimpleItem.newOne(getYearId(), MemberReader.findFyMemberById(modelNumber, getYearId()).getNumber()),
                SimpleItem.newOne(getPeriodId(), MemberReader.findPeriodMemberById(modelNumber, getPeriodId()).getNumber()), rows);
        new DataCollectService(ctx).excute();
        return new ExcelApiOutput(true);
    }

    /**
     * Keeps the page dimensions the user chose on the add-in's data-collection page (the request's "pageDimension",
     * dimension number -> member number) as the user's setting of the model, each member checked in its dimension.
     */
    public ExcelApiOutput savePageDimension() {
        Object given = param.get("pageDimension");
        if (!(given instanceof Map)) {
            return new ExcelApiOutput(false, "没有页面维度。");
        }
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        com.alibaba.fastjson.JSONObject dims = new com.alibaba.fastjson.JSONObject(new LinkedHashMap<>());
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) given).entrySet()) {
            String dim = String.valueOf(entry.getKey());
            String member = String.valueOf(entry.getValue());
            if (MemberReader.findMemberByNumber(modelNumber, dim, member) == IDNumberTreeNode.NotFoundTreeNode) {
                return new ExcelApiOutput(false, String.format("维度%1$s没有成员%2$s。", dim, member));
            }
            dims.put(dim, member);
        }
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                PAGE_DIMENSION_KEY + getModelId(), dims.toJSONString());
        return new ExcelApiOutput(dims);
    }

    /** Template id (as text) -> collection status of the org's report (a DataCollectRecordEnum code). */
    public Map<String, Integer> getTemplateExcuteStatus() {
        Map<String, Integer> result = new LinkedHashMap<>(16);
        getTemplateStatus(getEntityId()).forEach((template, status) -> result.put(String.valueOf(template), status));
        return result;
    }

    private Map<Long, Integer> getTemplateStatus(Long orgId) {
        Map<Long, Integer> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "template,collectstatus", new QFilter[]{
                new QFilter("model", "=", getModelId()), new QFilter("scenario", "=", getScenarioId()),
                new QFilter("fy", "=", getYearId()), new QFilter("period", "=", getPeriodId()), new QFilter("org", "=", orgId)})) {
            String status = row.getString("collectstatus");
            result.put(row.getLong("template"), status == null || status.isEmpty() ? 0 : Character.digit(status.charAt(0), 10));
        }
        return result;
    }

    private List<Long> getIds(String key) {
        List<Long> ids = new ArrayList<>(16);
        if (param.get(key) instanceof List) {
            ((List<?>) param.get(key)).forEach(id -> ids.add(LongUtil.toLong(id)));
        }
        return ids;
    }
}
