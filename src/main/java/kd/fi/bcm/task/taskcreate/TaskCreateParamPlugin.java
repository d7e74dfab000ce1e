/*
 * Backs the parameter sub-page used to generate tasks: it restores a saved configuration into the
 * form, limits the task template picker, and turns the chosen values back into JSON.
 * afterCreateNewData reads the JSON config and the "initdata" custom parameter and fills scenario,
 * year, period, template, permission class, notice switch, content and channel. sendConfig
 * validates the form and serializes the selected record ids and notice settings into the same
 * keys, so a saved string can be restored later. propertyChanged keeps the form consistent: it
 * toggles the notice panel, appends parse-dimension text to the notice content, and drops a
 * template that does not list the new scenario.
 */
package kd.fi.bcm.task.taskcreate;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.taskmanage.notice.TaskNoticeContentHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 任务生成子页面类
 **/
public class TaskCreateParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Dimension fields that get single-member F7 pickers, all configured with the LEAF type in
     * initialize.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        // Each of the three dimension keys is mapped to SingleF7TypeEnum.LEAF before the map is
        // handed to initSingleMemberF7.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Permission class choices are filtered for the current model, whose id comes from the
        // "model" custom parameter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getModelId());
        // 任务模板根据情景进行过滤
        setTaskTemplateFilter((BasedataEdit) getControl("tasktemplate"), getModelId());
        this.addClickListeners("tasktemplate");
    }

    /**
     * Adds the template F7 conditions on each open, so the scenario used is whatever the form
     * holds at that moment rather than at registration time.
     */
    private void setTaskTemplateFilter(BasedataEdit basedataEdit, long modelId) {
        basedataEdit.addBeforeF7SelectListener(f7Event -> {
            // 弹出框
            CloseCallBack closeCallBack = new CloseCallBack(this, "tasktemplate");
            f7Event.getFormShowParameter().setCloseCallBack(closeCallBack);
            // 过滤数据
            QFilter qFilter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId));
            Object scene = getModel().getValue("scenario");
            // An empty scenario becomes 0, which skips the scenario condition below and lists
            // templates for every scenario.
            long scenarioId = scene == null ? 0 : ((DynamicObject) scene).getLong("id");
            qFilter.and(new QFilter("enable", "=", true));
            // Along with model and enable, only templates whose comefrom equals 0 are offered.
            qFilter.and(new QFilter("comefrom", "=", 0L));
            if (scenarioId != 0) {
                qFilter.and(new QFilter("bcm_tasktemplate.scene.fbasedataid", "=", scenarioId));
            }
            f7Event.getCustomQFilters().add(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "initdata" custom parameter may carry a scenario map whose id overrides the one
        // stored in the config.
        Map<String, Object> sceneParam = (Map) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> configMap = new HashMap<>(16);
        // A blank config string leaves configMap empty, so every field below is set to null.
        String configStr = this.getConfigFromFormShowParameter();
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        // 回填到界面上
        getModel().setValue("scenario", configMap.get("scenario"));
        // 传入了情景时使用传入的情景，且不可编辑
        if (scenarioId != null && scenarioId != 0) {
            // A passed-in scenario id wins over the restored one; 0 or a missing id leaves the
            // config value in place.
            this.getModel().setValue("scenario", scenarioId);
            this.getView().setEnable(Boolean.FALSE, new String[]{"scenario"});
        }
        // 编辑状态下情景不可编辑
        if (OperationStatus.EDIT == status) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"scenario"});
        }
        // 还原通知开关和通知内容
        Boolean noticeswitch = (Boolean) configMap.get("noticeswitch");
        String tasknoticecontent = (String) configMap.get("noticecontent");

        // Values restored here use the same keys that sendConfig writes, which lets a saved config
        // be reopened unchanged.
        this.getModel().setValue("year", configMap.get("year"));
        this.getModel().setValue("period", configMap.get("period"));
        this.getModel().setValue("tasktemplate", configMap.get("tasktemplate"));
        this.getModel().setValue("noticeswitch", noticeswitch);
        this.getModel().setValue("noticecontent", tasknoticecontent);
        this.getModel().setValue("channel", configMap.get("channel"));
        this.getModel().setValue("permclass", configMap.get("permclass"));
        // The parse-dimension combo is rebuilt for this model each time a new data set is created.
        this.initNoticeDim(this.getModelId());
        // A null switch counts as off, so the notice panel stays hidden when the config has no
        // switch value.
        this.getView().setVisible(noticeswitch != null && noticeswitch, "noticeflex");
    }

    @Override
    public long getModelId() {
        // Cast will fail if the "model" custom parameter is absent, since a null cannot unbox to
        // long.
        return (long) this.getFormCustomParam("model");
    }

    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        // Scenario and task template are the only always-required fields; the order of checks
        // decides which message the user sees first.
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "TaskCreateParamPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject taskTemplateDyn = (DynamicObject) model.getValue("tasktemplate");
        if (taskTemplateDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“任务模板”。", "TaskCreateParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        Object noticeswtich = model.getValue("noticeswitch");
        Object noticeContent = model.getValue("noticecontent");
        String channel = (String) model.getValue("channel");
        OrmLocaleValue noticeContentValue = (OrmLocaleValue) noticeContent;
        // Channel and content are required only when the switch is on; with it off both may be
        // empty.
        if (noticeswtich != null && Boolean.parseBoolean(noticeswtich.toString())) {
            if (StringUtils.isEmpty(channel)) {
                throw new KDBizException(ResManager.loadKDString("“消息渠道”不能为空。", "TaskCreateParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }

            if (noticeContent == null || StringUtils.isEmpty(noticeContentValue.getLocaleValue())) {
                throw new KDBizException(ResManager.loadKDString("“通知内容”不能为空。", "TaskCreateParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        }

        // Unset year, period or permission class are written as 0 through getDynId, e.g. scenario
        // 5 and no year gives {"scenario":5,"year":0,...}.
        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", getDynId(sceneDyn));
        result.put("year", getDynId((DynamicObject) model.getValue("year")));
        result.put("period", getDynId((DynamicObject) model.getValue("period")));
        result.put("tasktemplate", getDynId((DynamicObject) model.getValue("tasktemplate")));
        result.put("permclass", getDynId((DynamicObject) model.getValue("permclass")));
        result.put("noticeswitch", noticeswtich);
        // Only the current locale's text of the notice content is kept, not the other language
        // values.
        result.put("noticecontent", noticeContentValue == null ? null : noticeContentValue.getLocaleValue());
        result.put("channel", channel);
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        // Returns 0 instead of null when no scenario is chosen, through getDynId.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return getDynId(sceneDyn);
    }

    /**
     * 关闭弹出窗口响应事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id tells which popup closed; only the task template picker is handled here.
        String key = evt.getActionId();
        // 任务模板
        if ("tasktemplate".equals(key)) {
            Object returnData = evt.getReturnData();
            //单选,取第一个值
            if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
                // Only the first selected row is used, so a multi-row return still sets one
                // template.
                Object primaryKeyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                Long taskTemplateId = LongUtil.toLong(primaryKeyValue);
                this.getModel().setValue("tasktemplate", taskTemplateId);
            }
        }
    }

    /**
     * Null-safe id read: a missing record maps to 0 so the JSON never holds null ids.
     */
    private Long getDynId(DynamicObject dyn) {
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }

    private void initNoticeDim(Long modelId) {
        // p1 supplies the combo items and p2 the tip text shown beside the parse-dimension field.
        Pair<List<ComboItem>, String> noticeDim = TaskNoticeContentHelper.getNoticeDim(modelId, false);
        ComboEdit comboEdit = (ComboEdit) this.getControl("parsedim");
        comboEdit.setComboItems(noticeDim.p1);
        comboEdit.addTips(new Tips("text", null, new LocaleString(noticeDim.p2), false, null));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Only the first change in the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing a field returns here, so e.g. emptying the scenario does not clear the template
        // or hide the panel.
        if (newValue == null) {
            return;
        }

        switch (keyName) {
            case "noticeswitch":
                this.getView().setVisible(Boolean.parseBoolean(newValue.toString()), "noticeflex");
                break;
            case "parsedim":
                Object content = this.getValue("noticecontent");
                // Content that is not a Map is left as it is and the selected dimension is not
                // inserted.
                if (content instanceof Map) {
                    LocaleString tem = LocaleString.fromMap((Map<String, Object>) content);
                    // The picked dimension text is appended to the current locale text, e.g.
                    // "Hello " plus "X" gives "Hello X".
                    tem.setLocaleValue(tem.getLocaleValue() + newValue);
                    this.getModel().setValue("noticecontent", tem.getLocaleValue());
                }
                break;
            case "scenario":
                // 情景发生变化, 如果现有的任务模板在新的情景下无效，需要置空
                DynamicObject taskTemplateDyn = (DynamicObject) this.getModel().getValue("tasktemplate");
                // A template with no scenes in its collection is treated as valid for every
                // scenario and is kept.
                if (taskTemplateDyn != null) {
                    MulBasedataDynamicObjectCollection sceneDyns = (MulBasedataDynamicObjectCollection) taskTemplateDyn.get("scene");
                    if (!CollectionUtils.isEmpty(sceneDyns)) {
                        // Scene ids are read from each multi-basedata row's "fbasedataid_id"
                        // field.
                        Set<Long> sceneIdSet = sceneDyns.stream().map(scene -> scene.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        // With template scenes {10, 11} and a new scenario 12, the template is
                        // cleared; choosing 10 keeps it.
                        if (!sceneIdSet.contains(((DynamicObject) newValue).getLong("id"))) {
                            this.getModel().setValue("tasktemplate", null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only delegates to the base class; the "tasktemplate" click listener added in
        // registerListener adds nothing here.
        super.click(evt);
    }

}
