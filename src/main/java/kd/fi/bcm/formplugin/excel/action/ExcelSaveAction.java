package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * A report saved from the Excel add-in: the request's "values" (the members of "crossDimensions" joined with "|" ->
 * value) are written to the cube at the org, scenario, year, period and currency of the request (as saveUpdateValues
 * does, source E1), and the report (bcm_reportentity) is kept, as being prepared when it was not yet prepared.
 */
public class ExcelSaveAction extends AbstractExcelAction {

    private static final String REPORT = "bcm_reportentity";

    public ExcelSaveAction() {
        super();
    }

    public ExcelSaveAction(Map<String, Object> param) {
        super(param);
    }

    /** Saves the values; the reply holds the report's id and status and the number of cells written. */
    @Override
    public Object execute() {
        String cube = MemberReader.findModelNumberById(getModelId());
        ExcelLoadAction load = new ExcelLoadAction(param);
        OlapSaveBuilder builder = new OlapSaveBuilder(cube);
        load.pageMembers(cube).forEach(builder::addFixedDimension);
        List<?> crossDimensions = (List<?>) param.get("crossDimensions");
        String[] cross = new String[crossDimensions.size()];
        for (int i = 0; i < cross.length; i++) {
            cross[i] = String.valueOf(crossDimensions.get(i));
        }
        builder.setCrossDimensions(cross);
        builder.setMeasures(new String[]{"FMONEY"});
        Collection<Pair<String[], Object>> cells = new ArrayList<>(16);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) param.get("values")).entrySet()) {
            String[] members = String.valueOf(entry.getKey()).split("\\|");
            if (members.length != cross.length) {
                return new ExcelApiOutput(false, String.format("单元格%s的成员与交叉维度不符。", entry.getKey()));
            }
            cells.add(Pair.onePair(members, entry.getValue()));
        }
        builder.setCellSet(cells);
        builder.setSourceEnum(OlapSourceEnum.E1);
        builder.doSave();
        DynamicObject report = load.getReport();
        DynamicObject row = report == null ? BusinessDataServiceHelper.newDynamicObject(REPORT)
                : BusinessDataServiceHelper.loadSingle(report.get("id"), REPORT);
        if (report == null) {
            row.set("model", getModelId());
            row.set("template", getTemplateId());
            row.set("entity", getEntityId());
            row.set("scene", getScenarioId());
            row.set("fyear", getYearId());
            row.set("period", getPeriodId());
            row.set("currency", getCurrencyId());
        }
        String status = row.getString("reportstatus");
        if (status == null || status.isEmpty() || ReportStatusEnum.UNWEAVE.status().equals(status)) {
            row.set("reportstatus", ReportStatusEnum.WEAVING.status());
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("reportId", row.getLong("id"));
        result.put("reportStatus", row.getString("reportstatus"));
        result.put("count", cells.size());
        return new ExcelApiOutput(result);
    }

    /**
     * Sets the status of the reports of "reportIds" to "status" (a report status code); the reply maps each report
     * id to its status after the change, an unknown status code is refused.
     */
    public Map<String, Object> updateReportStatus(Map<String, Object> param) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        String status = String.valueOf(param.get("status"));
        boolean known = false;
        for (ReportStatusEnum value : ReportStatusEnum.values()) {
            known |= value.status().equals(status);
        }
        if (!known) {
            result.put("success", false);
            result.put("message", String.format("报表状态%s无效。", status));
            return result;
        }
        List<Long> ids = new ArrayList<>(16);
        ((List<?>) param.get("reportIds")).forEach(id -> ids.add(LongUtil.toLong(id)));
        DynamicObject[] rows = BusinessDataServiceHelper.load(REPORT, "id,reportstatus", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("reportstatus", status);
            result.put(String.valueOf(row.getLong("id")), status);
        }
        SaveServiceHelper.save(rows);
        result.put("success", true);
        return result;
    }
}
