package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * Status of the report items of the users' tasks (bcm_taskstatus: one row per task and report,
 * with the report's status, whether it is finished, and whether the user marked the item done).
 */
public class MyTaskStatusHelper {

    private static final String ENTITY = "bcm_taskstatus";

    private MyTaskStatusHelper() {
    }

    /**
     * Marks (or, with undo, unmarks) the task items of the reports as done; op is the operation
     * kept with them ("itemmark" or "itemunmark").
     */
    public static void completeOrUndo4Report(String op, Long[] reportIds, boolean undo) {
        DynamicObject[] items = BusinessDataServiceHelper.load(ENTITY, "id,report,ismark,operation",
                new QFilter[]{new QFilter("report", "in", Arrays.asList(reportIds))});
        for (DynamicObject item : items) {
            item.set("ismark", !undo);
            item.set("operation", op);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * Brings the task items of the reports in line with the reports' current status; with
     * isDelete the items of the reports are removed.
     */
    public static void synchronizeTaskStatus(DynamicObject[] reports, boolean isDelete) {
        List<Object> ids = new ArrayList<>(reports.length);
        for (DynamicObject report : reports) {
            if (report != null) {
                ids.add(report.get("id"));
            }
        }
        synchronizeTaskStatusForPK(ids.toArray(), isDelete);
    }

    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean isDelete) {
        if (reportIds.length == 0) {
            return;
        }
        QFilter byReport = new QFilter("report", "in", Arrays.asList(reportIds));
        if (isDelete) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ENTITY, new QFilter[]{byReport});
            return;
        }
        Map<Object, String> statusById = new HashMap<>(reportIds.length);
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id,reportstatus",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(reportIds))})) {
            statusById.put(report.getLong("id"), report.getString("reportstatus"));
        }
        DynamicObject[] items = BusinessDataServiceHelper.load(ENTITY, "id,report,status,isfinish", new QFilter[]{byReport});
        for (DynamicObject item : items) {
            String status = statusById.get(item.getLong("report"));
            item.set("status", status);
            item.set("isfinish", Objects.equals(ReportStatusEnum.COMPLETE.status(), status)
                    || Objects.equals(ReportStatusEnum.COMMIT.status(), status));
        }
        SaveServiceHelper.save(items);
    }

    /**
     * Brings the task items of all the model's reports in line with the reports' status (after the model's
     * orgs changed).
     */
    public static void refreshTaskStatusRecord4Model(String modelId) {
        List<Object> reportIds = new ArrayList<>(16);
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id",
                new QFilter[]{new QFilter("model", "=", Long.parseLong(modelId))})) {
            reportIds.add(report.getLong("id"));
        }
        synchronizeTaskStatusForPK(reportIds.toArray(), false);
    }

    /**
     * Brings the task items of the reports of the templates in line with the reports' status
     * (after the templates' distribution to orgs changed).
     */
    public static void refreshTaskStatusRecord4TempleteID(Long[] templateIds) {
        List<Object> reportIds = new ArrayList<>(16);
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id",
                new QFilter[]{new QFilter("template", "in", Arrays.asList(templateIds))})) {
            reportIds.add(report.getLong("id"));
        }
        synchronizeTaskStatusForPK(reportIds.toArray(), false);
    }
}
