/*
 * Edits the settings of a scheduled check task: a scenario, a year, a period and a multi-member
 * entity selection. It restores them from a saved JSON config and hands them back as JSON.
 * initialize binds scenario, year and period to single-member pickers. afterCreateNewData fills
 * the fields from the "initdata" custom parameter and the saved config. Clicking entity opens a
 * modal multi-member picker, and closedCallBack receives what was picked. The entity field only
 * shows display text; the selected list itself is kept in the page cache as JSON, which sendConfig
 * reads. propertyChanged keeps that cache in step when the field is cleared by hand.
 */
package kd.fi.bcm.task.checkupchk;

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
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

public class CheckUPChkParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    /**
     * Field keys that initialize registers as single-member pickers of the LEAF type.
     */
    private static final List<String> dimKeys = Arrays.asList(
            "scenario",
            "year",
            "period");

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
        // Entity holds display text rather than a member, so its selection goes through this click
        // listener instead of an F7 binding.
        addClickListeners("entity");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass "initdata"; its "scenario" entry, when present, is a map whose "id"
        // is cast to Long.
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // A blank config leaves configMap empty, so every field below is set to null.
        String configStr = getConfigFromFormShowParameter();
        Map<String, Object> configMap = new HashMap<>(16);
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        // The saved scenario is set first so that a non-zero scenario id from initdata can
        // override it. That id and edit mode each lock the field.
        getModel().setValue("scenario", configMap.get("scenario"));
        if (null != scenarioId && scenarioId != 0L) {
            getModel().setValue("scenario", scenarioId);
            getView().setEnable(false, "scenario");
        }
        if (OperationStatus.EDIT == status) {
            getView().setEnable(false, "scenario");
        }
        getModel().setValue("year", configMap.get("year"));
        getModel().setValue("period", configMap.get("period"));

        // The saved entity value is a list of maps with name, number and scope. Scope must parse
        // as an integer.
        if (configMap.get("entity") instanceof List) {
            List<Map<String, String>> multiDim = (List<Map<String, String>>) configMap.get("entity");
            if (!CollectionUtil.isEmpty(multiDim)) {
                StringBuilder showName = new StringBuilder();
                for (Map<String, String> item : multiDim) {
                    buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
                }
                // The last character of the built text is removed, so buildMultiF7ShowName is
                // expected to end each entry with a one-character separator.
                getModel().setValue("entity", showName.substring(0,showName.length()-1));
                // The raw list is cached again so that sendConfig can return it unchanged without
                // reopening the picker.
                getPageCache().put(DimTypesEnum.ENTITY.getNumber(), SerializationUtils.toJsonString(multiDim));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7("Entity");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // A null return, such as a cancelled picker, leaves the current field value and cache
        // untouched.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if ("Entity".equals(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            // An empty selection clears both the text and the cached list. Otherwise the picker's
            // show text and its list form are stored together.
            if (doc.isEmpty()) {
                getModel().setValue(key, null);
                getPageCache().remove(key);
            } else {
                getModel().setValue(key, mps.getShowText());
                getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
            }
        }
    }

    @Override
    public String sendConfig() {
        IDataModel model = getModel();
        // Scenario and entity are required. Year and period are optional and fall back to 0L.
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null ) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }

        String multiEntityStr = getPageCache().get(DimTypesEnum.ENTITY.getNumber());
        if (StringUtils.isEmpty(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", sceneDyn.getLong("id"));

        DynamicObject yearObj = (DynamicObject) model.getValue("year");
        result.put("year", yearObj == null ? 0L : yearObj.getLong("id"));

        DynamicObject periodObj = (DynamicObject) model.getValue("period");
        result.put("period", periodObj == null ? 0L : periodObj.getLong("id"));

        // The cached entity JSON is parsed back into a list so that it nests as an array inside
        // the result, not as a string.
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));

        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        // Returns 0L when no scenario is chosen.
        return sceneDyn == null ? 0L : sceneDyn.getLong("id");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is inspected. Clearing year also empties period.
        if ("year".equals(propertyName) && e.getChangeSet()[0].getNewValue() == null) {
            this.getModel().setValue("period", null);
        }
        // If the entity text is cleared by hand, the cached list is dropped, so sendConfig then
        // stops with the organisation prompt.
        if ("entity".equals(propertyName) && (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue().toString()))) {
            getPageCache().remove(DimTypesEnum.ENTITY.getNumber());
        }
    }
    private void showMultiMemberF7(String number) {
        long modelId = this.getModelId();
        // The dimension is looked up by number in the current model. If none is found, no picker
        // opens.
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        if (dim != null) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>();
            // dseq is passed as a string. The callback id is the same number, which closedCallBack
            // matches as "Entity".
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("KEY_MODEL_ID", String.valueOf(modelId));
            params.put("sign", number);
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));
            IFormView view = getView();
            CloseCallBack closeCallBack = new CloseCallBack(this, number);
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        }
    }

}
