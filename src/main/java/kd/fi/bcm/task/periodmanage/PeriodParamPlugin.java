/*
 * Form plugin for the schedule sub-page that edits period-management parameters and turns them
 * into the JSON that PeriodOperator reads. afterCreateNewData restores scenario, year, period,
 * entity and optype from a saved config. The entity selection lives in two places: a display
 * string in the "entity" field and a JSON list in the page cache under "entity". Clicking the
 * field opens a multi-member picker. closedCallBack writes its result into both places, and
 * propertyChanged clears the cache when the field is emptied. sendConfig validates the form and
 * serializes it, reading the entity list from the cache, not from the field.
 */
package kd.fi.bcm.task.periodmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 *  @description 期间管理的执行参数界面
 */
public class PeriodParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * These three fields use single-member pickers restricted to leaf members.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");


    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Maps every key in dimKeys to LEAF before the pickers are set up.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The entity field is a text field, so clicks on it open the multi-member picker.
        addClickListeners("entity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the form's custom parameter and drives later lookups such as
        // getModelId in the picker.
        Long modelId = (Long) getFormCustomParam("model");
        getModel().setValue("model", modelId);

        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        // A scenario in the caller's initdata overrides the saved one, and a non-zero id also
        // locks the field.
        Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> configMap = new HashMap<>(16);
        String configStr = this.getConfigFromFormShowParameter();
        if(!StringUtils.isBlank(configStr)) {
            configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);
        }

        // The saved scenario is set first so that an initdata scenario, applied next, takes
        // precedence.
        getModel().setValue("scenario", configMap.get("scenario"));
        if(scenarioid!=null&&scenarioid!=0) {
            getModel().setValue("scenario",scenarioid);
            getView().setEnable(false,"scenario");
        }
        // In edit status the scenario is locked whatever its source.
        if(OperationStatus.EDIT == status){
            getView().setEnable(false,"scenario");
        }
        getModel().setValue("year", configMap.get("year"));
        getModel().setValue("period", configMap.get("period"));
        // 组织
        Object entityObj = configMap.get("entity");
        // Only a List value is restored; an empty list still goes into the cache, but the display
        // field stays unset.
        if (entityObj instanceof List) {
            List<Map<String, String>> multiEntitys = (List<Map<String, String>>) entityObj;
            if (!CollectionUtil.isEmpty(multiEntitys)) {
                StringBuilder showName = new StringBuilder();
                for (Map<String, String> item : multiEntitys) {
                    buildPageViewShowName(showName, item);
                }
                // Drops the last character of the joined display text.
                getModel().setValue("entity", showName.substring(0, showName.length() - 1));
            }
            // Caching the list is what lets sendConfig accept the restored selection without the
            // picker being reopened.
            getPageCache().put("entity", SerializationUtils.toJsonString(multiEntitys));
        }
        getModel().setValue("optype", configMap.get("optype"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7("Entity");
        }
    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        // Scope is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

    /**
     * Opens a modal picker for the given dimension and does nothing if the dimension is not found
     * in the current model.
     */
    private void showMultiMemberF7(String number) {
        long modelId = getModelId();
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        if (dim == null) {
            return;
        }
        // The lower-cased number becomes the callback action id, so "Entity" comes back as
        // "entity", matching the field key and cache key.
        number = number.toLowerCase(Locale.ENGLISH);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> params = new HashMap<>();
        // The picker receives the dimension's sequence and the model id as strings.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", String.valueOf(modelId));
        params.put("sign", number);
        para.setCustomParams(params);

        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Clearing the entity field also drops the cached list, so sendConfig then rejects the
        // form for a missing organization.
        if("Entity".equalsIgnoreCase(keyName) &&
                (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().isEmpty())) {
            getPageCache().remove("Entity".toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String key = evt.getActionId();
        // The action id is compared case-insensitively; it is the lower-cased "entity", which is
        // also used as the model field and cache key below.
        if ("Entity".equalsIgnoreCase(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
            if (doc != null) {
                IDataModel model = getModel();
                // An empty selection clears both the display field and the cached list.
                if (doc.isEmpty()) {
                    model.setValue(key, null);
                    getPageCache().remove(key);
                } else {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(doc.size());
                    for (DynamicObject dynamicObject : doc) {
                        Map<String, String> map = new HashMap<>();
                        // Picker rows are read by column position: 2 number, 3 name, 4 id, 5
                        // scope, 6 parent id.
                        map.put("id", dynamicObject.get(4).toString());
                        map.put("scope", dynamicObject.get(5).toString());
                        map.put("number", dynamicObject.get(2).toString());
                        map.put("name", dynamicObject.get(3).toString());
                        map.put("pid", dynamicObject.get(6).toString());
                        buildPageViewShowName(sb, map);
                        list.add(map);
                    }
                    // The display text and the cached JSON list are always replaced together from
                    // the same selection.
                    model.setValue(key, sb.substring(0, sb.length() - 1));
                    String listJson = SerializationUtils.toJsonString(list);
                    getPageCache().put(key, listJson);
                }
            }
        }
    }

    /**
     * 发送参数
     * @return string
     */
    @Override
    public String sendConfig() {
        // Scenario, entity and optype are required; year and period are optional and become 0
        // through getDynId.
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if(sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        // The entity selection is read from the page cache, so a value typed into the field
        // without the picker is ignored.
        String multiEntityStr = getPageCache().get("entity");
        if(StringUtils.isBlank(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }

        String optype = (String) model.getValue("optype");
        if(StringUtils.isBlank(optype)) {
            throw new KDBizException(ResManager.loadKDString("请选择操作选项。", "PeriodParamPlugin_1", "fi-bcm-formplugin"));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", getDynId(sceneDyn));
        result.put("year", getDynId((DynamicObject) model.getValue("year")));
        result.put("period", getDynId((DynamicObject) model.getValue("period")));
        // The cached JSON is parsed back into a List so it nests as an array in the result, not as
        // a quoted string.
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        result.put("optype", model.getValue("optype"));
        return SerializationUtils.toJsonString(result);
    }

    /**
     * Reports the selected scenario id, or 0 if none is chosen.
     */
    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        return getDynId(sceneDyn);
    }

    /**
     * Returns 0 for a null member, the same default PeriodOperator applies to a missing year or
     * period.
     */
    private Long getDynId(DynamicObject dyn) {
        if(dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }
}
