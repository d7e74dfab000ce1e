package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.TemplateDetail;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * The templates of a model as the Excel add-in lists them: their catalogs, the templates, one
 * template's detail and the check status of the reports of an org.
 */
public class ExcelTemplateAction extends AbstractExcelAction {

    public ExcelTemplateAction(Map<String, Object> param) {
        super(param);
    }

    /** The model's template catalogs (bcm_templatecatalog) in their sequence. */
    public List<TemplateCatalog> getTemplateWithCatalog() {
        List<TemplateCatalog> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,longnumber,sequence,parent",
                new QFilter[]{new QFilter("model", "=", getModelId())}, "sequence")) {
            TemplateCatalog catalog = new TemplateCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setName(row.getString("name"));
            catalog.setNumber(row.getString("number"));
            catalog.setLongNumber(row.getString("longnumber"));
            catalog.setDesq(row.getInt("sequence"));
            catalog.setParentId(row.getLong("parent"));
            result.add(catalog);
        }
        return result;
    }

    /** The model's templates (bcm_templateentity), each with its page and filter dimensions. */
    public List<ReportTemplate> GetTemplateList() {
        List<ReportTemplate> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[]{new QFilter("model", "=", getModelId())}, "number")) {
            result.add(getReportTemplate(ModelDataProvider.getTemplateModel(row.getLong("id"))));
        }
        return result;
    }

    /** The template of param templateId with its sheet. */
    public TemplateDetail GetTemplateDetail() {
        TemplateModel tm = ModelDataProvider.getTemplateModel(getTemplateId());
        TemplateDetail detail = new TemplateDetail();
        detail.setTemplate(getReportTemplate(tm));
        detail.setData(tm.getRptData());
        return detail;
    }

    /**
     * Template id -> check status (bcm_reportentity.checkstatus as a number, 0 when unset) of the org's reports in the
     * scenario, year and period (and the currency when given), for the templates of param templateIds (all when none).
     */
    public Map<Long, Integer> getReportGjStatus() {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", getModelId()));
        filters.add(new QFilter("entity", "=", getEntityId()));
        filters.add(new QFilter("scene", "=", getScenarioId()));
        filters.add(new QFilter("fyear", "=", getYearId()));
        filters.add(new QFilter("period", "=", getPeriodId()));
        if (param.get("currencyId") != null) {
            filters.add(new QFilter("currency", "=", getCurrencyId()));
        }
        if (param.get("templateIds") instanceof List && !((List<?>) param.get("templateIds")).isEmpty()) {
            List<Long> templateIds = new ArrayList<>(16);
            ((List<?>) param.get("templateIds")).forEach(id -> templateIds.add(LongUtil.toLong(id)));
            filters.add(new QFilter("template", "in", templateIds));
        }
        Map<Long, Integer> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportentity", "template,checkstatus", filters.toArray(new QFilter[0]))) {
            String status = row.getString("checkstatus");
            result.put(row.getLong("template"), status == null || status.isEmpty() ? 0 : Integer.parseInt(status));
        }
        return result;
    }
}
