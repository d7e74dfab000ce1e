package kd.fi.bcm.business.taskmanage.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;

/**
 * Services of the task templates (bcm_tasktemplate) and their activities (bcm_tasktplactivity).
 */
public class TaskTemplateHelper {

    private TaskTemplateHelper() {
    }

    /**
     * A copy of the template with its activities under new ids; the copy comes from the template (comefrom), so
     * it is not listed among the templates users maintain until comefrom is set back to 0.
     */
    public static TaskTemplateModel copyTaskTemplate(Long taskTemplateId) {
        TaskTemplateModel model = TaskTemplateModel.dynToModel(taskTemplateId);
        model.setId(DB.genGlobalLongId());
        model.setComeFrom(taskTemplateId);
        for (TaskTemplateActModel act : model.getTaskTemplateAct()) {
            act.setId(DB.genGlobalLongId());
            act.setTaskTemplateId(model.getId());
        }
        return model;
    }

    /** The templates with the ids: id, number, name, type, enable, model. */
    public static DynamicObjectCollection getDynByIds(List<Object> ids) {
        return QueryServiceHelper.query(TaskTemplateModel.ENTITY, "id,number,name,type,enable,model",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Deletes the templates and their activities. */
    public static void delete(List<Object> ids) {
        DeleteServiceHelper.delete(TaskTemplateActModel.ENTITY, new QFilter[]{new QFilter("tasktemplate", "in", ids)});
        DeleteServiceHelper.delete(TaskTemplateModel.ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Sets the status (enable "1" or "0") of the templates; enabling stamps the time. */
    public static void updateStatus(List<Object> ids, boolean isEnable, String enable) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(TaskTemplateModel.ENTITY, "id,enable,enabletime",
                new QFilter[]{new QFilter("id", "in", ids)});
        Date now = TimeServiceHelper.now();
        for (DynamicObject row : rows) {
            row.set("enable", enable);
            if (isEnable) {
                row.set("enabletime", now);
            }
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Whether the merge task template would share an org with another enabled merge task template of its model
     * (a merge task goes to each org once): then the view is told which and true is returned.
     */
    public static boolean checkMergeTaskTemplateOrgRepeat(Long taskTemplateId, IFormView view) {
        TaskTemplateModel template = TaskTemplateModel.dynToModel(taskTemplateId);
        if (template.getType() != TaskTemplateModel.TypeEnum.MERGE) {
            return false;
        }
        Set<Long> orgs = new HashSet<>(TaskRecordServiceHelper.getRangeOrgIdsByDisDim(template, 0L, 0L, 0L));
        QFilter filter = new QFilter("model", "=", template.getModelId());
        filter.and("type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode())
                .and("enable", "=", TaskTemplateModel.EnableEnum.ENABLE.getStatusValue())
                .and("comefrom", "=", 0L).and("id", "!=", taskTemplateId);
        for (DynamicObject other : QueryServiceHelper.query(TaskTemplateModel.ENTITY, "id,number", new QFilter[]{filter})) {
            List<Long> otherOrgs = TaskRecordServiceHelper.getRangeOrgIdsByDisDim(
                    TaskTemplateModel.dynToModel(other.getLong("id")), 0L, 0L, 0L);
            if (otherOrgs.stream().anyMatch(orgs::contains)) {
                view.showTipNotification(String.format(ResManager.loadKDString(
                        "合并任务模板%1$s与%2$s的组织范围重复，不能同时启用。", "TaskTemplateHelper_0", "fi-bcm-business",
                        new Object[0]), template.getNumber(), other.getString("number")));
                return true;
            }
        }
        return false;
    }
}
