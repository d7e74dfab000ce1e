package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;

/**
 * Resetting reports: their report records (bcm_reportentity) are deleted, so the reports go back
 * to unwoven. Committed reports are not reset.
 */
public class ReportRecordHelper {

    private static final String REPORT = "bcm_reportentity";

    private ReportRecordHelper() {
    }

    /**
     * Resets the reports of the report list rows (bcm_reportlistentity ids): a row without a
     * record needs nothing, a committed one fails, the others lose their record.
     */
    public static OperationResult delReportRecord(Object[] listPks, IFormView view) {
        OperationResult result = new OperationResult();
        result.setBillCount(listPks.length);
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportlistentity", "id,report.id,reportstatus,template.name,entity.name",
                new QFilter[]{new QFilter("id", "in", listPks)})) {
            if (ReportStatusEnum.COMMIT.status().equals(row.getString("reportstatus"))) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setTitle(row.getString("template.name"));
                error.setMessage(String.format(ResManager.loadKDString("组织%1$s模板%2$s已上报，不能状态重置。", "ReportRecordHelper_0", "fi-bcm-business"),
                        row.getString("entity.name"), row.getString("template.name")));
                error.setErrorLevel(ErrorLevel.Error.name());
                result.addErrorInfo(error);
                continue;
            }
            long reportId = row.getLong("report.id");
            if (reportId != 0L) {
                DeleteServiceHelper.delete(REPORT, new QFilter[]{new QFilter("id", "=", reportId)});
            }
            result.addSuccessPkId(row.get("id"));
        }
        return result;
    }

    /**
     * Deletes the report record and returns the log text naming it.
     */
    public static OPDescMultiLangEnumBridge delReportRecord(long reportId) {
        DynamicObject report = QueryServiceHelper.queryOne(REPORT, "id,template.number,entity.number",
                new QFilter[]{new QFilter("id", "=", reportId)});
        DeleteServiceHelper.delete(REPORT, new QFilter[]{new QFilter("id", "=", reportId)});
        return new OPDescMultiLangEnumBridge("组织%1$s模板%2$s的报表记录已删除。", "ReportRecordHelper_1", "fi-bcm-business",
                report == null ? "" : report.getString("entity.number"), report == null ? "" : report.getString("template.number"));
    }

    /**
     * Deletes the repeated report records of the templates: of the records of one template, organisation,
     * scenario, year, period and currency the last modified one stays. Returns how many were deleted.
     */
    public static int clearRepeatRoport(Object[] templateIds) {
        if (templateIds == null || templateIds.length == 0) {
            return 0;
        }
        Map<String, Boolean> seen = new HashMap<>(16);
        List<Object> repeated = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(REPORT, "id,template,entity,scene,fyear,period,currency",
                new QFilter[]{new QFilter("template", "in", templateIds)}, "modifytime desc,id desc")) {
            String key = row.getString("template") + "|" + row.getString("entity") + "|" + row.getString("scene") + "|"
                    + row.getString("fyear") + "|" + row.getString("period") + "|" + row.getString("currency");
            if (seen.putIfAbsent(key, Boolean.TRUE) != null) {
                repeated.add(row.get("id"));
            }
        }
        if (!repeated.isEmpty()) {
            DeleteServiceHelper.delete(REPORT, new QFilter[]{new QFilter("id", "in", repeated)});
        }
        return repeated.size();
    }
}
