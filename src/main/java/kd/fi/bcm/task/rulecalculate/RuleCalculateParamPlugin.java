/*
 * Form plugin for a schedule sub-page that collects rule-calculation parameters. Scenario, year,
 * period and currency are single-member pickers, while entity and process are multi-member pickers
 * whose selections are kept as JSON in the page cache. afterCreateNewData restores a saved JSON
 * config into the model and cache, and closedCallBack updates the field text and cache after a
 * picker closes. sendConfig reads the model values and cached lists back into one JSON map, and
 * propertyChanged drops a cached list when its field is cleared.
 */
package kd.fi.bcm.task.rulecalculate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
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
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 规则计算参数设置，表单插件
 */
public class RuleCalculateParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Single-select dimension fields; initialize registers them as leaf-only pickers, and
     * afterCreateNewData copies their saved values.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");
    /**
     * Multi-select fields: the model holds only display text, and the selected members live in the
     * page cache.
     */
    private static final List<String> MUL_DIM = Arrays.asList("entity", "process");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Each key in dimKeys is put into the map with SingleF7TypeEnum.LEAF, and
        // initSingleMemberF7 then sets up the pickers from that map.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners click() never fires for the two multi-member fields, so their
        // pickers could not open.
        addClickListeners("entity", "process");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取默认数据
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");//默认数据
        Long scenarioId = null;
        if (sceneParam.get("scenario") != null) {
            scenarioId = (Long) ((Map) sceneParam.get("scenario")).get("id");//配置的系统默认情景
        }
        OperationStatus status = getView().getFormShowParameter().getStatus(); // 新增 or 编辑状态
        String configStr = getConfigFromFormShowParameter();
        //储存参数
        Map<String, Object> configMap = new HashMap<>(16);
        // A blank config leaves configMap empty, so every setValue below receives null and the
        // fields start empty.
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        this.getModel().setValue("scenario", configMap.get("scenario"));
        // A non-zero system default scenario overrides the saved one and locks the field; an id of
        // 0 counts as no default.
        if (scenarioId != null && scenarioId != 0) {//如果系统默认情景有值展示，并且不允许修改，只是提供展示
            getModel().setValue("scenario", scenarioId);
            getView().setEnable(false, "scenario");
        }
        if (OperationStatus.EDIT == status) {//当前规则是编辑状态时，场景也不允许修改
            getView().setEnable(false, "scenario");
        }

        getModel().setValue("year", configMap.get("year"));
        getModel().setValue("period", configMap.get("period"));
        getModel().setValue("currency", configMap.get("currency"));

        //多选成员设置初始化
        for(String dim : MUL_DIM){
            // A saved entry is a list of maps with name, number and scope keys; a scope that is
            // not numeric makes parseInt throw.
            if(configMap.get(dim) instanceof List){
                List<Map<String, String>> multiDim = (List) configMap.get(dim);
                if (!CollectionUtil.isEmpty(multiDim)) {
                    StringBuilder showName = new StringBuilder();
                    for (Map<String, String> item : multiDim) {
                        buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
                    }
                    // Trims the last character of the joined text before showing it, so one extra
                    // character is appended after the final item.
                    getModel().setValue(dim, showName.substring(0, showName.length() - 1));
                    // The restored list goes into the cache under the dimension's number, where
                    // sendConfig looks for it, so an unchanged edit can be saved without reopening
                    // the picker.
                    getPageCache().put(DimTypesEnum.getDimTypesEnumByNumber(dim).getNumber(), SerializationUtils.toJsonString(multiDim));
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7("Entity");
        } else if("process".equals(key)){
            showMultiMemberF7("Process");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The action id is the dimension number set as the callback id in showMultiMemberF7; null
        // return data leaves both field and cache untouched.
        if(closedCallBackEvent.getReturnData() != null
                && ("Entity".equals(key) || "Process".equals(key))){
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            // An empty collection means the user cleared every member, so the field and its cache
            // entry are both removed.
            if(doc.isEmpty()){
                getModel().setValue(key, null);
                getPageCache().remove(key);
            } else {
                getModel().setValue(key, mps.getShowText());
                // Stores the same list-of-maps JSON shape that afterCreateNewData restores and
                // sendConfig parses back as a List.
                getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
            }
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = getModel();
        // Scenario is mandatory; year, period and currency are optional and fall back to 0 below.
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }

        // Entity and process are validated through the cache rather than the model, because the
        // model field only carries display text.
        String multiEntityStr = getPageCache().get(DimTypesEnum.ENTITY.getNumber());
        if(StringUtils.isEmpty(multiEntityStr)){
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }
        String multiProcessStr = getPageCache().get(DimTypesEnum.PROCESS.getNumber());
        if(StringUtils.isEmpty(multiProcessStr)){
            throw new KDBizException(ResManager.loadKDString("请选择“过程”。", "DispatchParamSettingPlugin_4", "fi-bcm-formplugin"));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", sceneDyn.getLong("id"));
        DynamicObject yearObj = (DynamicObject) model.getValue("year");
        // A missing member is sent as 0L; for example, an empty year field yields "year":0 in the
        // JSON.
        result.put("year", (yearObj == null ? 0L : yearObj.getLong("id")));
        DynamicObject periodObj = (DynamicObject) model.getValue("period");
        result.put("period", (periodObj == null ? 0L : periodObj.getLong("id")));
        DynamicObject currencyObj = (DynamicObject) model.getValue("currency");
        result.put("currency", (currencyObj == null ? 0L : currencyObj.getLong("id")));
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        result.put("process", SerializationUtils.fromJsonString(multiProcessStr, List.class));
        // The JSON has the keys scenario, year, period, currency, entity and process, matching the
        // keys afterCreateNewData reads.
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // 先判断多成员是否清空，若清空则将缓存中对应信息的也删除
        if( ("entity".equals(key) || "process".equals(key))
                && (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))){
            // Only the first row of the change set is checked; an empty field maps its lowercase
            // key to the system dimension, and its cache entry is removed so sendConfig then
            // reports the field as unselected.
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByLowerCaseNumber(key);
            if(dimensionEnum != null){
                getPageCache().remove(dimensionEnum.getNumber());
            }
        }

    }

    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        // Returns 0L when no scenario is chosen, so callers get a number instead of null.
        return sceneDyn == null ? 0L : sceneDyn.getLong("id");
    }

    private void showMultiMemberF7(String number) {
        long modelId = getModelId();
        // If the model has no dimension with this number, no picker opens and the click does
        // nothing.
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        if (dim != null) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>();
            // The picker receives the dimension's dseq, model id and sign as string-valued custom
            // parameters.
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("KEY_MODEL_ID", String.valueOf(modelId));
            params.put("sign", number);
            // 只选择过程的叶子节点
            if("Process".equals(number)){
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10}));
                // Hides the members numbered BPNone and TCF, and any member whose long number
                // contains "TCF!".
                QFilter customFilter = new QFilter("number", "not in", Lists.newArrayList("BPNone", "TCF"));
                customFilter.and("longnumber", "not like", "%TCF!%");
                params.put("customFilter", customFilter.toSerializedString());
                params.put("onlyleaf", true);
            }
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));
            IFormView view = this.getView();
            // The dimension number doubles as the callback action id, which is how closedCallBack
            // tells the two pickers apart.
            CloseCallBack closeCallBack = new CloseCallBack(this, number);
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        }
    }

    @Override
    public long getModelId() {
        // The model id comes from the "model" custom parameter; showMultiMemberF7 and
        // getModelNumber both depend on it.
        return (Long) this.getFormCustomParam("model");
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }
}
