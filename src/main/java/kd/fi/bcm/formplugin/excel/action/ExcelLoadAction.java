package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A report as the Excel add-in opens it: the report (bcm_reportentity) of the request's template for the org in the
 * scenario, year, period and currency, its template, its cube values and its template's cell formulas.
 */
public class ExcelLoadAction extends AbstractExcelAction {

    public ExcelLoadAction(Map<String, Object> param) {
        super(param);
    }

    /** The report's tab: the template (as getReportTemplate gives it), the report's id and status ("A" when none). */
    @Override
    public Object execute() {
        TemplateModel tm = ModelDataProvider.getTemplateModel(getTemplateId());
        DynamicObject report = getReport();
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("template", getReportTemplate(tm));
        result.put("reportId", report == null ? 0L : report.getLong("id"));
        String status = report == null ? null : report.getString("reportstatus");
        result.put("reportStatus", status == null || status.isEmpty() ? "A" : status);
        return result;
    }

    /**
     * The report's cube values: "data" maps the members of each cell (joined with "|" in the order of "dimensions",
     * the cube's dimensions besides the org, scenario, year, period and currency) to its FMONEY.
     */
    public Map<String, Object> getReportDetailInfo() {
        String cube = MemberReader.findModelNumberById(getModelId());
        List<String> dims = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", getModelId())}, "dseq")) {
            String number = dim.getString("number");
            if (!"Entity".equals(number) && !"Scenario".equals(number) && !"Year".equals(number) && !"Period".equals(number)
                    && !"Currency".equals(number)) {
                dims.add(number);
            }
        }
        SelectCommandInfo info = new SelectCommandInfo();
        info.setDimensions(dims);
        info.addMeasures("FMONEY");
        pageMembers(cube).forEach(info::addFilter);
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("dimensions", dims);
        result.put("data", OlapServiceHelper.queryData(info, cube));
        return result;
    }

    /** The formulas of the template's first sheet: "row,col" -> formula, in sheet order. */
    public Map<String, Object> getReportFormulaInfo() {
        TemplateModel tm = ModelDataProvider.getTemplateModel(getTemplateId());
        Map<String, Object> result = new LinkedHashMap<>(16);
        String data = tm.getRptData();
        if (data == null || data.isEmpty()) {
            return result;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        if (sm.getBook().getSheet(0) != null) {
            sm.getBook().getSheet(0).iteratorCells(cell -> {
                if (cell.getFormula() != null && !cell.getFormula().isEmpty()) {
                    result.put(cell.getRow() + "," + cell.getCol(), cell.getFormula());
                }
            });
        }
        return result;
    }

    /** The org, scenario, year, period and currency of the request (by their ids) as dimension -> member number. */
    Map<String, String> pageMembers(String cube) {
        Map<String, String> members = new LinkedHashMap<>(8);
        members.put("Entity", MemberReader.findEntityMemberById(cube, getEntityId()).getNumber());
        members.put("Scenario", MemberReader.findScenaMemberById(cube, getScenarioId()).getNumber());
        members.put("Year", MemberReader.findFyMemberById(cube, getYearId()).getNumber());
        members.put("Period", MemberReader.findPeriodMemberById(cube, getPeriodId()).getNumber());
        members.put("Currency", MemberReader.findCurrencyMemberById(cube, getCurrencyId()).getNumber());
        return members;
    }

    DynamicObject getReport() {
        return QueryServiceHelper.queryOne("bcm_reportentity", "id,reportstatus", new QFilter[]{
                new QFilter("model", "=", getModelId()), new QFilter("template", "=", getTemplateId()),
                new QFilter("entity", "=", getEntityId()), new QFilter("scene", "=", getScenarioId()),
                new QFilter("fyear", "=", getYearId()), new QFilter("period", "=", getPeriodId()),
                new QFilter("currency", "=", getCurrencyId())});
    }
}
