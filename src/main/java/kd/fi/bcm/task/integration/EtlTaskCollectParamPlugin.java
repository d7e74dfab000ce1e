/*
 * Collects the parameters for running ETL collect tasks on a schedule sub-page: scenario, year,
 * period, currency, a multi-selected set of entity members and one or more ETL tasks. On a new
 * record it presets and locks the scenario from the "initdata" custom parameter. On edit it parses
 * the stored JSON config and refills every field. Entity members picked in a modal multi-member
 * form come back through closedCallBack, which writes a display string into the field and keeps
 * the JSON member list in the page cache under "entity". sendConfig reads that cache, checks the
 * required fields and serializes everything into a flat JSON map of strings.
 */
package kd.fi.bcm.task.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.EtlTaskCollectHelper;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class EtlTaskCollectParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Scenario, year and period become single-member F7 fields limited to leaf members in
     * initialize.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    private static final String ENTITY_KEY = "entity";
    private static final String ETL_TASK_KEY = "etltask";
    private static final String CURRENCY_KEY = "currency";

    @Override
    public void initialize() {
        super.initialize();

        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(ENTITY_KEY);
        BasedataEdit etltaskEdit = (BasedataEdit) this.getControl(ETL_TASK_KEY);
        etltaskEdit.addBeforeF7SelectListener(this);
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl(CURRENCY_KEY);
        currencyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is read from the "model" custom parameter and cast straight to Long.
        Long modelId = (Long) getFormCustomParam("model");
        this.getModel().setValue("model", modelId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // "initdata" is dereferenced without a null check, here and in sendScene, so the show
        // parameter must carry it.
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        // scenarioid is the id inside the "scenario" entry of initdata, or null when that entry is
        // absent.
        Long scenarioid = sceneParam.get("scenario") == null?null:(Long) (((Map)sceneParam.get("scenario")).get("id"));
        if (OperationStatus.ADDNEW == status) {
            // A nonzero initdata scenario fixes the scenario and disables the field, so the user
            // cannot change it.
            if(scenarioid != null && scenarioid != 0l) {
                this.getModel().setValue("scenario", scenarioid);
                this.getView().setEnable(false, "scenario");
            }
        } else if (OperationStatus.EDIT == status) {
            // Edit mode reads the config in the shape sendConfig writes: all values are strings,
            // "entity" holds a JSON list of member maps and "etltask" holds comma-separated ids.
            String param = getConfigFromFormShowParameter();
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dimMap.get(ENTITY_KEY), Map.class);
            StringBuilder sb = new StringBuilder();
            // Each saved member appends its display text to sb. The same list is cached again
            // below.
            for (Map<String, String> stringStringMap : list) {
                buildPageViewShowName(sb, stringStringMap);
            }
            if(scenarioid != null && scenarioid != 0l) {
                this.getModel().setValue("scenario", scenarioid);
                this.getView().setEnable(false, "scenario");
            }
            // A nonzero "scenario" custom parameter overrides the initdata scenario. Otherwise the
            // stored scenario is parsed when initdata fixed none, so the saved config must contain it.
            if(getFormCustomParam("scenario") != null && (Long)getFormCustomParam("scenario")!=0l) {
                this.getModel().setValue("scenario", getFormCustomParam("scenario"));
                this.getView().setEnable(false, "scenario");
            } else if (scenarioid == null || scenarioid == 0l) {
                this.getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
            }
            // Year, period and currency are optional in the config, and a missing key sets the
            // field to null.
            this.getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            this.getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            this.getModel().setValue(CURRENCY_KEY, dimMap.get(CURRENCY_KEY) == null ? null : Long.parseLong(dimMap.get(CURRENCY_KEY)));
            // Drops the last character that buildMultiF7ShowName appended. The saved list must
            // hold at least one member; with an empty list sb.length() is 0 and the end index
            // becomes -1.
            this.getModel().setValue(ENTITY_KEY, sb.substring(0, sb.length() - 1));
            String etltaskStr = dimMap.get(ETL_TASK_KEY);
            if (StringUtils.isNotEmpty(etltaskStr)) {
                // For example, "101,102" becomes [101, 102], which is set on the multi-select task
                // field as an array.
                List<Long> taskList = Arrays.stream(etltaskStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
                this.getModel().setValue(ETL_TASK_KEY, taskList.toArray());
            }
            // Re-caches the raw member JSON so sendConfig can return it unchanged if the picker is
            // never reopened.
            this.getPageCache().put(ENTITY_KEY, dimMap.get(ENTITY_KEY));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Clearing year also clears period, so no period stays set without a year.
        if ("year".equals(propName) && e.getChangeSet()[0].getNewValue() == null) {
            this.getModel().setValue("period", null);
        }
        // Emptying the entity field, with null or "", drops the cached member list, so sendConfig
        // then fails with the organization-required error.
        if (ENTITY_KEY.equals(propName) &&
                (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue().toString()))) {
            getPageCache().remove(ENTITY_KEY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Clicking the entity field opens the multi-member picker instead of a standard F7.
        if (ENTITY_KEY.equals(key)) {
            showMultiMemberF7(key);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        // Only ids of the model's ETL tasks that pass EtlTaskCollectHelper.isValid are offered;
        // when none pass, the in-filter gets an empty list.
        if (ETL_TASK_KEY.equals(key)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            DynamicObjectCollection etlTasks = EtlTaskCollectHelper.queryEtlTasksForCM(getModelId());
            List<Long> ids = etlTasks.stream().filter(e -> EtlTaskCollectHelper.isValid(e)).map(e -> e.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            lsp.getQFilters().add(qFilter);
        } else if (CURRENCY_KEY.equals(key)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            // Currency choices are limited to the current model and exclude the member numbered
            // "OC".
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("number", "!=", "OC");
            lsp.getQFilters().add(qFilter);
        }
    }

    private void showMultiMemberF7(String number) {
        // Finds the dimension in the current model whose number matches the field key, ignoring
        // case. If none matches, nothing opens.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject) this.getModel().getValue("model")).getLong("id"),
                number);

        if (dim == null) {
            return;
        }

        FormShowParameter para = new FormShowParameter();
        // An intercompany dimension gets its own picker form; every other dimension uses the base
        // template.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {

            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);// 模态打开，打开的页面，后面的一直灰色
        // 设置弹出页参数
        Map<String, Object> params = new HashMap<>();
        // The picker receives the dimension's dseq as a string.
        params.put("dimension", dim.getInt("dseq") + "");// 维度
        params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        para.setCustomParams(params);

        para.setCaption(dim.getString("name"));// 设置标题

        // The field key is used as the callback action id, so closedCallBack can tell which field
        // the result belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A picker closed without a selection returns null and leaves the field and the cache
        // unchanged.
        if (returnData == null) {
            return;
        }
        String key = evt.getActionId();
        if (ENTITY_KEY.equals(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
            if (null != doc) {
                IDataModel dataModel = this.getModel();
                if (doc.isEmpty()) {// 选择的数据为空 清空刚才的选择
                    dataModel.setValue(key, null);
                    this.getPageCache().remove(key);
                } else {// 有选择则变动数据

                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(doc.size());
                    // Returned rows are read by position: index 4 is id, 5 scope, 2 number, 3 name
                    // and 6 pid. This is the same map format afterCreateNewData parses.
                    for (DynamicObject dynamicObject : doc) {
                        // id,scope,number,name,pid
                        Map<String, String> map = new HashMap<>();
                        map.put("id", dynamicObject.get(4).toString());
                        map.put("scope", dynamicObject.get(5).toString());
                        map.put("number", dynamicObject.get(2).toString());
                        map.put("name", dynamicObject.get(3).toString());
                        map.put("pid", dynamicObject.get(6).toString());
                        buildPageViewShowName(sb, map);
                        list.add(map);
                    }
                    // Trims the trailing character from the display text. doc is non-empty here,
                    // so sb holds at least one entry.
                    dataModel.setValue(key, sb.substring(0, sb.length() - 1));
                    String s = SerializationUtils.toJsonString(list);
                    getPageCache().put(key, s);
                }
            }
        }
    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        // scope is stored as a string in the member map and parsed back to an int for the display
        // name.
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

    @Override
    @Nullable
    public String sendConfig() {
        // Checks run in order: scenario, then the cached entity list, then the ETL tasks. The
        // first one missing throws KDBizException with a localized message. The year, period and
        // currency keys are written only when those fields are set.
        IDataModel dataModel = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) dataModel.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "AbstractMultiSheetPlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        String entitys = this.getPageCache().get(ENTITY_KEY);
        if (StringUtils.isEmpty(entitys)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织", "RptAdjustdListPlugin_122", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObjectCollection etltasks = (DynamicObjectCollection) dataModel.getValue(ETL_TASK_KEY);
        if (CollectionUtil.isEmpty(etltasks)) {
            throw new KDBizException(ResManager.loadKDString("请选择采集任务。", "EtlTaskCollectParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        Map<String, String> data = new HashMap<>();
        if (yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if (periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // A nonzero scenario from sendScene (taken from initdata first) wins over the scenario
        // field's own id.
        Long sceneId = sendScene();
        if(sceneId!=null&& sceneId != 0l){
            data.put("scenario",sceneId.toString());
        } else {
            data.put("scenario", sceneDyn.getString("id"));
        }

        data.put(ENTITY_KEY, entitys);
        DynamicObject currency = (DynamicObject) dataModel.getValue(CURRENCY_KEY);
        if (currency != null) {
            data.put(CURRENCY_KEY, currency.getString("id"));
        }
        // Each row of the multi-select collection holds the referenced task id in
        // "fbasedataid_id". The ids are joined as "101,102", the format afterCreateNewData splits.
        List<String> taskIds = etltasks.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
        String etltaskStr = String.join(",", taskIds);
        data.put(ETL_TASK_KEY, etltaskStr);
        return SerializationUtils.toJsonString(data);
    }

    @Override
    @Nullable
    public Long sendScene() {
        // Returns the initdata scenario when it is nonzero, otherwise the selected scenario's id.
        // Throws when neither is set.
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null?null:(Long) (((Map)sceneParam.get("scenario")).get("id"));
        if(scenarioId!=null && scenarioId != 0l){
            return scenarioId;
        }
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "AbstractMultiSheetPlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        return sceneDyn.getLong("id");
    }

    @Override
    public String getConfigFromFormShowParameter() {
        // Uses IScheduleSubPage's default to read the stored config string that edit mode parses.
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
