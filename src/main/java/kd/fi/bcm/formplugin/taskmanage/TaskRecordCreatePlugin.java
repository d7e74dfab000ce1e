/*
 * A wizard that makes task records from a chosen task template, scenario, year and period. Picking
 * a template caches the template and one tab per report activity in this page's cache, makes the
 * first tab current, opens the template check and distribution sub-pages in their panels and sends
 * a refresh command. Pressing OK runs task generation with the model, scenario, current user and a
 * JSON of year, period and template. If generation is refused, its reasons are shown; otherwise
 * each cached tab's template exceptions are saved and the wizard closes.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.task.common.PlanParam;
import kd.fi.bcm.task.taskcreate.TaskCreateOperator;

/**
 * 创建任务向导：选择任务模板、情景、财年、期间，模板检查与模板分配子页面，完成时按任务生成的方式生成任务实例
 */
public class TaskRecordCreatePlugin extends AbstractBaseFormPlugin implements TaskRecordCreateBase, MainPage {

    private static final String TASKTEMPLATE = "tasktemplate";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 子页面从父页面缓存取体系
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read; clearing the template leaves the earlier
        // template and tabs in the cache.
        if (TASKTEMPLATE.equals(e.getProperty().getName()) && e.getChangeSet()[0].getNewValue() != null) {
            loadTaskTemplate(((DynamicObject) e.getChangeSet()[0].getNewValue()).getLong("id"));
        }
    }

    /**
     * 缓存任务模板及其报表活动的页签（当前活动为第一个报表活动），打开模板检查和模板分配子页面并通知其刷新
     */
    private void loadTaskTemplate(Long templateId) {
        TaskTemplateModel template = TaskTemplateModel.dynToModel(templateId);
        cacheTaskTemplateModel(this.getPageCache(), template);
        // A fresh manager replaces the cached one, so choosing another template drops the tabs and
        // exceptions gathered for the previous template.
        TaskActivityTabManager manager = new TaskActivityTabManager();
        for (TaskTemplateActModel act : template.getTaskTemplateAct()) {
            // Only report activities get a tab. Its key and activity id are the same id, so
            // searchTab finds it from the current activity id stored as text.
            if (act.isReport()) {
                List<TaskTemplateActTplEntry> tpls = act.getTaskTemplateActTpl();
                TaskActivityTabInfo info = manager.addActivityTabInfo(String.valueOf(act.getId()), act.getActNameString(), act.getId(),
                        tpls.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toList()),
                        tpls.stream().map(TaskTemplateActTplEntry::getTemplatenumber).collect(Collectors.toList()));
                info.setCycleTable(act.isCycletable());
                info.setApplyDetail(act.isApplydetail());
                info.setApplyUnit(act.isApplymerge());
                // Exceptions already saved for the model and activity are loaded, so the
                // distribution page starts from them.
                info.setExceptiontpl(TaskRecordServiceHelper.getTaskRecordExceptionTpl(getModelId(), act.getId()));
            }
        }
        cacheTaskActivityTabManager(this.getPageCache(), manager);
        // With no report activity, the sub-pages are not opened; any earlier current activity id
        // then matches no tab in the new, empty manager.
        if (manager.getTabs().isEmpty()) {
            return;
        }
        // This is the tab that addActivityTabInfo marked as selected.
        TaskActivityTabInfo current = manager.getTabs().get(0);
        setCurrentActivityId(this.getPageCache(), String.valueOf(current.getActivityId()));
        showSubPage("bcm_createtaskrecord_tplcheck", "tplcheckpanel", current);
        showSubPage("bcm_createtaskrecord_tpldistrib", "tpldistribpanel", current);
        // The refresh command is sent only after both sub-pages have been shown.
        sendMsg(this.getView(), new CommandParam(getSender(), null, "refresh"));
    }

    private void showSubPage(String formId, String targetKey, TaskActivityTabInfo activity) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setFormId(formId);
        formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), formId));
        // Each sub-page is told whether the first activity is a cycle table.
        formShowParameter.setCustomParam("iscycletable", activity.isCycleTable());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            createTaskRecord();
        }
    }

    /**
     * 按任务生成执行参数生成任务实例及用户任务；生成被拒绝时提示原因，否则保存各活动的模板分配例外并关闭向导（列表随之刷新）
     */
    private void createTaskRecord() {
        // Each value is the id of the selected object, or null when the field is empty; the map is
        // serialized to JSON as the plan's parameter setting.
        Map<String, Object> config = new HashMap<>(4);
        config.put("year", getDynId("year"));
        config.put("period", getDynId("period"));
        config.put(TASKTEMPLATE, getDynId(TASKTEMPLATE));
        PlanParam planParam = new PlanParam();
        planParam.setModelId(getModelId());
        planParam.setScenarioId(LongUtil.toLong(getDynId("scenario")));
        planParam.setExecutor(getUserId());
        planParam.setParamSetting(SerializationUtils.toJsonString(config));
        Pair<Boolean, Set<String>> result = new TaskCreateOperator().doOperation(planParam);
        // p1 false means generation was refused; the reasons in p2 are joined with no separator.
        if (!result.p1) {
            this.getView().showTipNotification(String.join("", result.p2));
            return;
        }
        // Exceptions are saved only after a successful generation. With no template picked, the
        // cache yields an empty manager and nothing is saved.
        for (TaskActivityTabInfo tab : getTaskActivityTabManagerFromCache(this.getPageCache()).getTabs()) {
            TaskRecordServiceHelper.saveTaskRecordExceptionTpl(getModelId(), tab.getActivityId(), tab.getExceptiontpl());
        }
        this.getView().close();
    }

    private Long getDynId(String key) {
        DynamicObject dyn = (DynamicObject) this.getModel().getValue(key);
        return dyn == null ? null : dyn.getLong("id");
    }
}
