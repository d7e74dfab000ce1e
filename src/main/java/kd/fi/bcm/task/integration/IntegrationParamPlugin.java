/*
 * Collects the parameters of an integration scheduling task: scenario, year, period, currency, a
 * multi-member organization selection, integration schemes and a collect status. On a new page it
 * presets and locks the scenario from the "initdata" custom parameter. On edit it parses the saved
 * JSON config and refills every field. The organization field opens a modal multi-member picker
 * whose close callback writes a display string to the field and a JSON list of the chosen members
 * to the page cache under "entity". sendConfig validates the form and serializes it into a flat
 * JSON map of strings, taking organizations from that cache, so the cache must be filled before it
 * is called.
 */
package kd.fi.bcm.task.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.form.IFormView;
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
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

/**
 * @description 集成调度任务参数设置
 */
public class IntegrationParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Dimension fields that initialize registers as leaf-level single-member pickers.
     */
    private static final List<String> dimKeys = Arrays.asList(
            "scenario",
            "year",
            "period");

    /**
     * One key serves as the organization field, the page cache key, the close-callback action id
     * and the JSON key in the saved config.
     */
    public static final String entity = "entity";


    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // 设置dimensionKeys下的维度的选项过滤规则
        initSingleMemberF7(map);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The organization field opens its picker on click through showMultiMemberF7, not through
        // a standard F7.
        addClickListeners(entity);
        // Both scheme and currency pickers route to beforeF7Select, which adds a filter per field.
        BasedataEdit multiisscheme = (BasedataEdit) this.getControl("isscheme");
        multiisscheme.addBeforeF7SelectListener(this);
        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置数据模型
        Long modelId = (Long) getFormCustomParam("model");
        // The model id comes from the form custom parameter "model", which getModelId and
        // showMultiMemberF7 then rely on.
        this.getModel().setValue("model", modelId);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // "initdata" must be present, because it is dereferenced without a null check; its
        // "scenario" entry is a map holding an "id".
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");

        if (OperationStatus.ADDNEW == status) {
            // A scenario id of 0 is treated the same as no scenario.
            if (scenarioid != null && !Objects.equals(scenarioid, 0L)) {
                this.getModel().setValue("scenario", scenarioid);
                this.getView().setEnable(false, "scenario");
            }
        } else if (OperationStatus.EDIT == status) {
            String param = getConfigFromFormShowParameter();
            // 回填数据
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);
            // The "entity" value is itself a JSON string: a list of maps with id, scope, number,
            // name and pid, in the format closedCallBack writes.
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dimMap.get(entity), Map.class);
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> stringStringMap : list) {
                buildPageViewShowName(sb, stringStringMap);

            }
            // Scenario precedence: a nonzero initdata scenario is set and locked, and a nonzero
            // form parameter "scenario" then overrides it. The saved config value is used only
            // when neither is set. Example: initdata id 5 and no form parameter gives scenario 5,
            // locked.
            if (scenarioid != null && !Objects.equals(scenarioid, 0L)) {
                this.getModel().setValue("scenario", scenarioid);
                this.getView().setEnable(false, "scenario");
            }

            if (this.getFormCustomParam("scenario") != null && ((Long) this.getFormCustomParam("scenario")).longValue() != 0L) {
                this.getModel().setValue("scenario", this.getFormCustomParam("scenario"));
                this.getView().setEnable(false, "scenario");
            } else if (scenarioid == null || Objects.equals(scenarioid, 0L)) {
                // Expects the saved config to contain "scenario", since Long.parseLong throws on
                // null.
                this.getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
            }
            this.getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));

            this.getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            this.getModel().setValue("currency", dimMap.get("currency") == null ? null : Long.parseLong(dimMap.get("currency")));

            // Drops the last character of the joined display names, which assumes at least one
            // saved member; an empty list makes the end index negative.
            this.getModel().setValue(entity, sb.substring(0, sb.length() - 1));

            String scheme = dimMap.get("isscheme");
            // Scheme ids are stored comma-separated, as sendConfig writes them; "101,102" becomes
            // [101, 102] and is set on the multi-value field.
            List<Long> schemeList = Arrays.stream(scheme.split(",")).map(Long::parseLong).collect(Collectors.toList());
            this.getModel().setValue("isscheme", schemeList.toArray());
            this.getModel().setValue("collectstatus", dimMap.get("collectstatus"));
            // Restores the member JSON to the cache so sendConfig works without reopening the
            // picker.
            getPageCache().put(entity, dimMap.get(entity));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // 财年清空时，期间同步清空
        if ("year".equals(propName) && e.getChangeSet()[0].getNewValue() == null) {
            this.getModel().setValue("period", null);
        }
        // Emptying the organization field drops the cached members, so sendConfig then rejects the
        // form.
        if (entity.equals(propName) && (e.getChangeSet()[0].getNewValue() == null || ("".equals(e.getChangeSet()[0].getNewValue().toString())))) {
            getPageCache().remove(entity);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (entity.equals(key)) {
            // The field key "entity" is passed as the dimension number to look up.
            showMultiMemberF7(key);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("isscheme".equals(key)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            // Only enabled schemes of the current model are listed. The filter also excludes the
            // source products returned by SchemeUtil.getDIProduct, Excel import and the
            // online-adjustment products, and schemes the current user has no permission for.
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("status", "=", "1");
            // 不需要集成至BCM系统的方案和excel导入的方案或者在线调整不显示
            qFilter.and("issrc.number", "not in", SchemeUtil.getDIProduct());
            qFilter.and("issrc.number", "not in", new String[]{IntegrateProductEnum.EXCELIMPORTProduct.getNumber(), IntegrateProductEnum.JQONLINEProduct.getNumber(), IntegrateProductEnum.JQProduct.getNumber()});
            qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            lsp.getQFilters().add(qFilter);
        } else if ("currency".equals(key)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Currency choices are limited to the current model, and the member numbered "OC" is
            // excluded.
            qFilter.and("number", "!=", "OC");
            lsp.getQFilters().add(qFilter);
        }
    }

    private void showMultiMemberF7(String number) {

        // Finds the dimension by number, ignoring case, within the current model; if none is
        // found, no picker opens.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject) getModel().getValue("model")).getLong("id"), number);
        if (dim == null)
            return;
        FormShowParameter para = new FormShowParameter();
        // 内部交易类型弹出多选
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        // The picker receives the dimension sequence as a string, plus the model id and the sign
        // used to identify the caller.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        // The action id is the field key, so closedCallBack can tell which field the result
        // belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            String key = evt.getActionId();
            if (entity.equals(key)) {

                // Rows of the returned collection are read by column position: 4 is id, 5 is
                // scope, 2 is number, 3 is name and 6 is pid. These positions must match what the
                // picker returns.
                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
                if (doc != null) {
                    IDataModel model = getModel();
                    // An empty selection clears both the field and the cached members.
                    if (doc.isEmpty()) {
                        model.setValue(key, null);
                        getPageCache().remove(key);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        List<Map<String, String>> list = new ArrayList<>(doc.size());
                        for (DynamicObject dynamicObject : doc) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            map.put("pid", dynamicObject.get(6).toString());
                            buildPageViewShowName(sb, map);
                            list.add(map);
                        }

                        model.setValue(key, sb.substring(0, sb.length() - 1));
                        // The cached list is the same JSON that afterCreateNewData restores on
                        // edit and that sendConfig sends as "entity".
                        String s = SerializationUtils.toJsonString(list);
                        getPageCache().put(key, s);
                    }
                }
            }
        }

    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        // Scope must be numeric text, because Integer.parseInt throws on anything else, including
        // null.
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

    @Override
    @Nullable
    public String sendConfig(){
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            // Checks run in this order: scenario, organization, then schemes. The first missing
            // value throws a business exception with a localized message.
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        String entitys = getPageCache().get(entity);
        if (StringUtils.isEmpty(entitys)) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }

        DynamicObjectCollection scheme = (DynamicObjectCollection) this.getModel().getValue("isscheme");
        if (CollectionUtil.isEmpty(scheme)) {
            throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "DispatchParamSettingPlugin_6", "fi-bcm-formplugin"));
        }

        DynamicObject periodDyn = (DynamicObject) model.getValue("period");
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");
        Map<String, String> data = new HashMap<>(8);
        if (yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if (periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // sendScene is evaluated up to three times. A nonzero initdata scenario wins over the
        // scenario field; otherwise the field's id is used.
        if (sendScene() != null && !Objects.equals(sendScene(), 0L)) {
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        } else {
            data.put("scenario", sceneDyn.getString("id"));
        }
        data.put(entity, entitys);

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            data.put("currency", currency.getString("id"));
        }
        // Each multi-value row holds the scheme id under "fbasedataid_id"; the ids are joined with
        // commas, for example "101,102", which afterCreateNewData splits again.
        List<String> schemes = scheme.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
        String schemeStr = String.join(",", schemes);
        data.put("isscheme", schemeStr);
        // collectstatus is cast straight to String and may be null in the map.
        data.put("collectstatus", (String) this.getModel().getValue("collectstatus"));
        String s = SerializationUtils.toJsonString(data);

        return s;
    }

    @Override
    @Nullable
    public Long sendScene() {
        // Uses the same initdata extraction as afterCreateNewData, so the two stay consistent
        // about which scenario applies.
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        if (scenarioId != null && !Objects.equals(scenarioId, 0L)) {
            return scenarioId;
        }
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        // Reached only when initdata has no nonzero scenario; the field is then required.
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }

        return sceneDyn.getLong("id");
    }

    @Override
    public String getConfigFromFormShowParameter() {
        // Delegates to the interface default, which afterCreateNewData uses to read the saved
        // config JSON in edit mode.
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
