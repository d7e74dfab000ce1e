/*
 * Backs the parameter page of a scheduled merge-calculation task. Scenario, year, period and
 * currency are leaf-only single-member pickers. The organization is picked through a modal
 * multi-member form. The organization selection is held as JSON in the page cache under "entity",
 * while the entity field only shows the joined display names. afterCreateNewData restores the
 * fields and that cache from a previously saved configuration. sendConfig reads them back into the
 * JSON map that the scheduled operator consumes, and sendScene exposes the chosen scenario id.
 */
package kd.fi.bcm.task.mergecalculate;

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
 * description: 合并计算参数设置
 */
public class MergeCalculatePlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * These keys get leaf-only single-member F7 pickers in initialize. The entity key is handled
     * separately.
     */
    private final static List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");


    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 组织-监听多成员时要登记
        addClickListeners("entity");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // 初始化模型
        Long modelId = (Long) getFormCustomParam("model");
        getModel().setValue("model", modelId);
        // 初始化情景
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        // A scenario id passed in initdata takes precedence over the saved configuration and locks
        // the field.
        Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 给字段进行初始化赋值
        Map<String, Object> configMap = new HashMap<>(16);
        String configStr = getConfigFromFormShowParameter();
        if (!StringUtils.isBlank(configStr)) {
            configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configStr, Map.class);
        }

        // The saved scenario is set first, so the initdata value below can overwrite it.
        getModel().setValue("scenario", configMap.get("scenario"));
        if (scenarioid != null && scenarioid != 0) {
            getModel().setValue("scenario", scenarioid);
            getView().setEnable(false, "scenario");
        }
        // In edit status, the scenario stays locked even when initdata carries none.
        if (OperationStatus.EDIT == status) {
            getView().setEnable(false, "scenario");
        }

        getModel().setValue("year", configMap.get("year"));
        getModel().setValue("period", configMap.get("period"));
        getModel().setValue("currency", configMap.get("currency"));
        // 初始化组织
        Object entityObj = configMap.get("entity");
        // The cache is written for any list, even an empty one. A non-list value leaves the cache
        // unset, and sendConfig then rejects the form.
        if (entityObj instanceof List) {
            List<Map<String, String>> multiEntitys = (List<Map<String, String>>) entityObj;
            // 构造显示名称
            if (!CollectionUtil.isEmpty(multiEntitys)) {
                StringBuilder showName = new StringBuilder();
                for (Map<String, String> item : multiEntitys) {
                    buildPageViewShowName(showName, item);
                }

                // Drops the single trailing character that the loop leaves after the last entry.
                getModel().setValue("entity", showName.substring(0, showName.length() - 1));
            }
            // sendConfig reads the organization selection from this cache entry, not from the
            // display field.
            getPageCache().put("entity", SerializationUtils.toJsonString(multiEntitys));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 组织 特殊处理 调出F7弹窗
        if ("entity".equals(key)) {
            showMultiMemberF7();
        }
    }

    /**
     * scope must be a numeric string. Integer.parseInt throws NumberFormatException on null or on
     * non-numeric text.
     */
    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        buildMultiF7ShowName(sb, map.get("name"),
                map.get("number"),
                Integer.parseInt(map.get("scope")));
    }

    private void showMultiMemberF7() {
        long modelId = this.getModelId();

        String number = "Entity";
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        // If the model has no Entity dimension, nothing opens and no message is shown.
        if (dim == null) {
            return;
        }
        // The lowercased "entity" serves both as the picker's sign and as the callback action id
        // that closedCallBack matches case-insensitively.
        number = number.toLowerCase(Locale.ENGLISH);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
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
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String keyName = args.getProperty().getName();
        // 判断是否是多F7控件修改
        if ("Entity".equalsIgnoreCase(keyName)) {
            // Clearing the field also removes the cached selection, so sendConfig will then demand
            // an organization.
            if (args.getChangeSet()[0].getNewValue() == null || args.getChangeSet()[0].getNewValue().toString().isEmpty()) {
                getPageCache().remove("Entity".toLowerCase(Locale.ENGLISH));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            String key = evt.getActionId();

            if ("Entity".equalsIgnoreCase(key)) {
                // Returned rows are read by column position: 2 is number, 3 is name, 4 is id, 5 is
                // scope and 6 is parent id.
                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
                if (doc != null) {
                    IDataModel model = this.getModel();

                    // An empty selection clears both the display and the cache, rather than saving
                    // an empty list.
                    if (doc.isEmpty()) {
                        model.setValue(key, null);
                        getPageCache().remove(key);

                    } else {
                        // 设置显示
                        StringBuilder sb = new StringBuilder();
                        List<Map<String, String>> list = new ArrayList<>(doc.size());
                        for (DynamicObject dynamicObject : doc) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            map.put("pid", dynamicObject.get(6).toString()); //父成员id
                            buildPageViewShowName(sb, map);
                            list.add(map);
                        }
                        // Trims the trailing separator character, then caches the full member maps
                        // that the scheduled operator later uses.
                        model.setValue(key, sb.substring(0, sb.length() - 1));
                        String json = SerializationUtils.toJsonString(list);
                        getPageCache().put(key, json);
                    }
                }
            }
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();
        // Scenario and organization are mandatory. Year, period and currency are sent as 0 when
        // left empty.
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        String multiEntityStr = getPageCache().get("entity");
        if (StringUtils.isBlank(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }
        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", this.getDynId(sceneDyn));
        result.put("year", this.getDynId((DynamicObject) model.getValue("year")));
        result.put("period", this.getDynId((DynamicObject) model.getValue("period")));
        // The cached JSON is parsed back into a List, so the entity value nests as an array rather
        // than as a quoted string.
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        result.put("currency", this.getDynId((DynamicObject) model.getValue("currency")));
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        // Returns 0 when no scenario is selected.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return this.getDynId(sceneDyn);
    }

    /**
     * A null object maps to 0 instead of null, so every id in the saved configuration is a number.
     */
    private Long getDynId(DynamicObject dyn) {
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }

}
