/*
 * Edits the parameters for generating continuation entries as a schedule sub-page and packs them
 * into a Base64 string. Scenario, year and period use single leaf-member pickers. The entity field
 * opens a modal multi-member picker. closedCallBack handles its reply by putting the display names
 * in the field and the chosen members, as a JSON list, in the page cache under "entity".
 * sendConfig reads that cache entry and the model fields into a string map, and afterCreateNewData
 * reads the same map back when the page opens in EDIT status. A nonzero scenario id in the
 * "initdata" parameter locks the scenario field and is what sendScene returns.
 */
package kd.fi.bcm.task.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

/**
 * 生成延续分录
 */
public class ContinueEntryParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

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
        // Only entity gets a click listener, because its value comes from the multi-member picker
        // opened in showMultiMemberF7.
        addClickListeners("entity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing the entity text also drops the cached JSON list, so sendConfig rejects the page
        // until members are picked again; null and an empty string count the same.
        if ("entity".equals(key) && (newValue == null || "".equals(newValue))) {
            getPageCache().remove("entity");
        }else if ("autoaudit".equals(key)) {
            // The new value becomes a Boolean through its text, so "true" shows the audit
            // parameters and any other text hides them.
            this.getView().setVisible(Boolean.valueOf(newValue.toString()), "auditparam");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) getFormCustomParam("model");
        getModel().setValue("model", modelId);

        // Stored as text; a null model id becomes the string "null".
        getPageCache().put("KEY_MODEL_ID", modelId + "");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // "initdata" is expected to be a map whose optional "scenario" entry is itself a map with
        // a Long "id"; a missing entry, null or 0 all mean no fixed scenario.
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");

        // Hidden at first; in EDIT status it is shown again only when the saved autoaudit flag is
        // "1".
        getView().setVisible(Boolean.FALSE, "auditparam");
        if (OperationStatus.ADDNEW == status) {
            //新增
            if (Objects.isNull(scenarioId) || scenarioId == 0) {
            } else {
                // A fixed scenario is filled in and the field is locked against change.
                getModel().setValue("scenario", scenarioId);
                getView().setEnable(Boolean.valueOf(false), "scenario");
            }

        } else if (OperationStatus.EDIT == status) {
            //修改
            String param = getConfigFromFormShowParameter();
            // With no saved config the EDIT page keeps only the model, and the audit parameters
            // stay hidden.
            if (param == null || param.trim().isEmpty()) {
                return;
            }
            // Holds the string keys that sendConfig writes: ids as decimal text, entity as a JSON
            // list, and flags as "1" or "0".
            Map<String, String> dimMap = (Map) SerializationUtils.deSerializeFromBase64(param);
            if (Objects.isNull(scenarioId) || scenarioId == 0) {

            } else {
                getModel().setValue("scenario", scenarioId);
                getView().setEnable(Boolean.valueOf(false), "scenario");
            }
            // A nonzero "scenario" form parameter wins over both the initdata one and the saved
            // one. Otherwise the saved id is used only when initdata fixed no scenario.
            if (Objects.nonNull(getFormCustomParam("scenario")) && (Long) getFormCustomParam("scenario") != 0) {
                getModel().setValue("scenario", getFormCustomParam("scenario"));
                getView().setEnable(Boolean.valueOf(false), "scenario");
            } else if (Objects.isNull(scenarioId) || scenarioId == 0) {
                // sendConfig always writes scenario, so the saved id is expected here.
                getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
            }
            // Year and period are optional in the saved map and stay empty when absent.
            getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            if (StringUtils.isNotEmpty(dimMap.get("entity"))) {
                // Each entry carries id, scope, number, name and pid, as closedCallBack builds
                // them. The list also goes back into the page cache unchanged, so sendConfig can
                // resend it without the picker being reopened.
                List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dimMap.get("entity"), Map.class);
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> stringStringMap : list) {
                    buildPageViewShowName(sb, stringStringMap);
                }
                // The last character of the built display text is cut off before the text goes
                // into the field.
                getModel().setValue("entity", sb.substring(0, sb.length() - 1));
                getPageCache().put("entity", dimMap.get("entity"));
            }
            // Flags missing from the saved map read as "0" and come back unchecked.
            String resetgmseq = dimMap.getOrDefault("resetgmseq", "0");
            String autocreateriff = dimMap.getOrDefault("autocreateriff", "0");
            String rebuildlinkmap = dimMap.getOrDefault("rebuildlinkmap", "0");
            String autoaudit = dimMap.getOrDefault("autoaudit", "0");
            getModel().setValue("resetgmseq", "1".equals(resetgmseq));
            getModel().setValue("autocreateriff", "1".equals(autocreateriff));
            getModel().setValue("rebuildlinkmap", "1".equals(rebuildlinkmap));
            getModel().setValue("autoaudit", "1".equals(autoaudit));
            // Visibility follows the saved flag, as propertyChanged does on later edits.
            getView().setVisible("1".equals(autoaudit), "auditparam");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7(key);
        }
    }

    private void showMultiMemberF7(String number) {
        // Finds the dimension whose number matches the field key, ignoring case, within the
        // current model; when no dimension is found, no picker opens.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject) getModel().getValue("model")).getLong("id"), number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        // The intercompany dimension gets its own picker form; every other dimension uses the base
        // one.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }

        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap(16);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject) getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = getView();
        // The field key becomes the callback's action id, which tells closedCallBack which field
        // and cache entry to fill.
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String key = evt.getActionId();
        // Replies for "process" are handled the same way and written to a "process" field and
        // cache entry.
        if ("entity".equals(key) || "process".equals(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
            if (doc == null) {
                return;
            }
            IDataModel model = getModel();
            // An empty selection clears both the field and its cached list, the same state
            // propertyChanged leaves when the field is wiped.
            if (doc.isEmpty()) {
                model.setValue(key, null);
                getPageCache().remove(key);
            } else {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList(doc.size());
                Iterator iterator = doc.iterator();

                while (iterator.hasNext()) {
                    // Row values are read by position as text: index 4 is id, 5 is scope, 2 is
                    // number, 3 is name and 6 is pid. For example, a row holding 1001 at index 4
                    // yields "id" = "1001".
                    DynamicObject dynamicObject = (DynamicObject) iterator.next();
                    Map<String, String> map = new HashMap(16);
                    map.put("id", dynamicObject.get(4).toString());
                    map.put("scope", dynamicObject.get(5).toString());
                    map.put("number", dynamicObject.get(2).toString());
                    map.put("name", dynamicObject.get(3).toString());
                    map.put("pid", dynamicObject.get(6).toString());
                    buildPageViewShowName(sb, map);
                    list.add(map);
                }

                // The field shows only the display text, while sendConfig sends the JSON list held
                // in the page cache.
                model.setValue(key, sb.substring(0, sb.length() - 1));
                String s = SerializationUtils.toJsonString(list);
                getPageCache().put(key, s);
            }
        }
    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        // Scope must be numeric text, since it is parsed as an int before the display text is
        // built.
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

    @Nullable
    @Override
    public String sendConfig() {
        // Every value is stored as a string so that the Base64 map round-trips through
        // afterCreateNewData.
        Map<String, String> data = new HashMap(16);
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            // Scenario and entity are required; an unset year or period is left out of the map.
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(getPageCache().get("entity"))) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject periodDyn = (DynamicObject) model.getValue("period");
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");
        data.put("entity", getPageCache().get("entity"));
        if (yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if (periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // A nonzero initdata scenario from sendScene wins over the field; otherwise the field's id
        // is used. The field was checked above, so sendScene cannot throw here.
        if (Objects.nonNull(sendScene()) && Objects.requireNonNull(sendScene()) != 0) {
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        } else {
            data.put("scenario", sceneDyn.getString("id"));
        }


        // Each check box is saved as "1" when ticked and "0" otherwise.
        data.put("resetgmseq", (Boolean) getModel().getValue("resetgmseq") ? "1" : "0");
        data.put("autocreateriff", (Boolean) getModel().getValue("autocreateriff") ? "1" : "0");
        data.put("rebuildlinkmap", (Boolean) getModel().getValue("rebuildlinkmap") ? "1" : "0");
        data.put("autoaudit", (Boolean) getModel().getValue("autoaudit") ? "1" : "0");
        return SerializationUtils.serializeToBase64(data);
    }

    @Nullable
    @Override
    public Long sendScene() {
        // Reads initdata afresh on each call, the same way afterCreateNewData does.
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        // Example: an initdata scenario id of 5 returns 5 whatever the field holds. An id of 0, or
        // no id, falls back to the field, and an empty field throws the same error as sendConfig.
        if (scenarioId != null && scenarioId != 0) {
            return scenarioId;
        }
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return sceneDyn.getLong("id");
    }

    @Override
    public String getConfigFromFormShowParameter() {
        // Uses the interface's default reading of the saved config, which afterCreateNewData then
        // decodes.
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
