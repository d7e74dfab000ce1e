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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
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
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{byReport});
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

    /** Removes the task items matching the filters (e.g. of a task list's root or of some tasks). */
    public static void deleteTaskStatusRecord(QFilter[] filters) {
        DeleteServiceHelper.delete(ENTITY, filters);
    }

    /**
     * Rebuilds the task items of the report tasks: one item per report of the task's templates in its
     * list's year and period (bcm_taskparam), under the list's root task, with the report's status.
     */
    public static void refreshTaskStatusRecord(DynamicObject[] tasks) {
        if (tasks.length == 0) {
            return;
        }
        List<Object> taskIds = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            taskIds.add(task.get("id"));
        }
        deleteTaskStatusRecord(new QFilter[]{new QFilter("reporttask", "in", taskIds)});
        List<DynamicObject> items = new ArrayList<>(16);
        for (DynamicObject task : tasks) {
            Object catalogId = task.getDynamicObject("taskcatalog").get("id");
            DynamicObject param = QueryServiceHelper.queryOne("bcm_taskparam", "year,period",
                    new QFilter[]{new QFilter("taskcatalog", "=", catalogId)});
            DynamicObject root = QueryServiceHelper.queryOne("bcm_taskconfig", "id",
                    new QFilter[]{new QFilter("taskcatalog", "=", catalogId), new QFilter("number", "=", "root")});
            List<Object> templateIds = new ArrayList<>(16);
            for (DynamicObject row : task.getDynamicObjectCollection("templates")) {
                DynamicObject template = row.getDynamicObject("template");
                if (template != null) {
                    templateIds.add(template.get("id"));
                }
            }
            if (param == null || root == null || templateIds.isEmpty()) {
                continue;
            }
            for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id,reportstatus",
                    new QFilter[]{new QFilter("template", "in", templateIds), new QFilter("fyear", "=", param.getLong("year")),
                            new QFilter("period", "=", param.getLong("period"))})) {
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                String status = report.getString("reportstatus");
                item.set("root", root.getLong("id"));
                item.set("reporttask", task.get("id"));
                item.set("report", report.getLong("id"));
                item.set("status", status);
                item.set("isfinish", Objects.equals(ReportStatusEnum.COMPLETE.status(), status)
                        || Objects.equals(ReportStatusEnum.COMMIT.status(), status));
                items.add(item);
            }
        }
        SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
    }
}
