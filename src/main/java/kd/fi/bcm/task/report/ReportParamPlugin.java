/*
 * Collects the parameters for a scheduled report run and hands them to the main scheduling page.
 * Scenario, year, period and currency use single-member pickers. Organizations use a modal
 * multi-member dialog, and report templates use a multi-select list. afterCreateNewData either
 * presets the scenario for a new plan or reloads a saved JSON config. The organization selection
 * is shown as text in the model while its raw rows are kept in the page cache; closedCallBack and
 * propertyChanged keep the two in step. sendConfig validates the fields, reads that cache and
 * serializes everything to JSON, and sendScene returns the scenario id.
 */
package kd.fi.bcm.task.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * num:报表
 * name:情景，年，期间，组织，币种，模板
 */

public class ReportParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Field keys that get single-member pickers in initialize; entity is left out because it is
     * picked through the multi-member dialog opened from click.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");
    /**
     * Separator for template ids, which sendConfig joins into one string and afterCreateNewData
     * splits back into ids.
     */
    private static final String MUL_SPLIT = ",";

    @Override
    public void initialize() {
        super.initialize();
        //初始化4个单选F7
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //组织维度
        addClickListeners("entity");
        // Listening to the template F7 lets beforeF7Select narrow the template list before it
        // opens.
        BasedataEdit multiTemplate= (BasedataEdit) this.getControl("template");
        multiTemplate.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name=beforeF7SelectEvent.getProperty().getName();
        if("template".equals(name))
        {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            // Only templates of the current model are listed, and those whose type equals the MSN
            // type are excluded; the type is compared as a string built from getType().
            QFilter qFilter=new QFilter("model", "=", Long.valueOf(getModelId()));
            qFilter.and("templatetype","!=",TemplateTypeEnum.MSN.getType()+"");
            lsp.getQFilters().add(qFilter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("year".equals(propName)) {
            // Clearing the year also clears the period field.
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("period", null);
            }
        } else if ("entity".equals(propName)) {
            // When the organization text is cleared (null or empty), the cached raw selection is
            // dropped as well, so the text and the cache do not disagree.
            if (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                getPageCache().remove(DimTypesEnum.ENTITY.getNumber());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener must pass an initdata map; its scenario entry, when present, is a map whose
        // id is a Long.
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            //处于新增状态
            if (scenarioId != null && scenarioId != 0L) {
                this.getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(false, "scenario");
            }
        } else {
            // This is the edit or view path, where the saved config JSON is read back; a blank
            // config leaves the map empty, so every field below is set to null.
            String configStr = getConfigFromFormShowParameter();
            Map<String, Object> configMap = new HashMap<>(16);
            if (!StringUtils.isBlank(configStr)) {
                configMap = SerializationUtils.fromJsonString(configStr, Map.class);
            }
            this.getModel().setValue("scenario", configMap.get("scenario"));
            this.getModel().setValue("currency", configMap.get("currency"));
            this.getModel().setValue("year", configMap.get("year"));
            this.getModel().setValue("period", configMap.get("period"));
            this.getView().setEnable(false, "scenario");
            //组织构造多选控件显示内容set进缓存,MulBasedataEdit不方便直接set值，而是直接set缓存值
            if (configMap.get("entity") instanceof List) {
                List<Map<String, String>> multiDim = (List<Map<String, String>>) configMap.get("entity");
                if (!CollectionUtil.isEmpty(multiDim)) {
                    StringBuilder showName = new StringBuilder();
                    for (Map<String, String> item : multiDim) {
                        buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
                    }
                    this.getModel().setValue("entity", showName.substring(0, showName.length() - 1));
                    //多选Model存原始数据
                    getPageCache().put(DimTypesEnum.ENTITY.getNumber(), SerializationUtils.toJsonString(multiDim));
                }
            }
            //方案模板
            String templateStr = configMap.get("template")==null? "":configMap.get("template").toString();
            // The template config is a comma-joined id string, e.g. "101,102,103", parsed into
            // Longs.
            if (StringUtils.isNotEmpty(templateStr)) {
                List<Long> templateIds = Arrays.stream(templateStr.split(MUL_SPLIT))
                        .map(Long::parseLong).collect(Collectors.toList());
                //需要判断是否存在。
                Set<Long> exists = QueryServiceHelper.query("bcm_templateentity", "id",
                        new QFilter("id", "in", templateIds).toArray()).stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
                // Ids no longer found in bcm_templateentity are dropped: if 102 was deleted the
                // field gets [101,103]; if none remain the field is left empty.
                templateIds.removeIf(id -> !exists.contains(id));
                if (!templateIds.isEmpty()) {
                    this.getModel().setValue("template", templateIds.toArray());
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            // "entity" becomes "Entity", which is used both as the dimension number to look up and
            // as the callback action id that closedCallBack matches.
            showMultiMemberF7(key.substring(0, 1).toUpperCase() + key.substring(1));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Null return data or any other action id leaves the field and cache untouched.
        if (closedCallBackEvent.getReturnData() != null && "Entity".equals(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            // An empty selection clears both the text and the cache; otherwise the text comes from
            // MultiF7Results and the cache holds its list form as JSON.
            if (doc.isEmpty()) {
                this.getModel().setValue(key, null);
                getPageCache().remove(key);
            } else {
                getModel().setValue(key, mps.getShowText());
                getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
            }
        }
    }

    /**
     * Checks run in the order scenario, currency, organization, template, and the first missing
     * one throws a KDBizException. Year and period are optional and are written as 0 when empty,
     * e.g.
     * {"scenario":1,"currency":2,"year":0,"period":0,"entity":[...],"template":"101,102","dispatchtype":...}.
     */
    @Override
    public String sendConfig() {
        //返回给调度方案主界面的参数
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject currencyDyn = (DynamicObject) model.getValue("currency");
        if (currencyDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“币种”。", "DispatchParamSettingPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        // The organization is read from the page cache, not the model, because the model only
        // holds display text.
        String multiEntityStr = getPageCache().get(SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isEmpty(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        //这里增加多选的校验,报表需要校验方案模板。
        if (!(getModel().getValue("template") instanceof DynamicObjectCollection) || ((DynamicObjectCollection) (getModel().getValue("template"))).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择报表模板。", "DispatchParamSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        String dispatchtype=(String) this.getView().getFormShowParameter().getCustomParam("dispatchtype");
        DynamicObject periodObj = (DynamicObject) model.getValue("period");
        DynamicObject yearObj = (DynamicObject) model.getValue("year");
        DynamicObjectCollection templates = (DynamicObjectCollection) this.getModel().getValue("template");
        // Each row of the multi-select holds the chosen template id under fbasedataid_id.
        List<String> templateIds = templates.stream().map((s -> s.getString("fbasedataid_id"))).collect(Collectors.toList());
        String templateStr = String.join(MUL_SPLIT, templateIds);
        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", sceneDyn.getLong("id"));
        result.put("currency", currencyDyn.getLong("id"));
        result.put("year", yearObj == null ? 0 : yearObj.getLong("id"));
        result.put("period", periodObj == null ? 0 : periodObj.getLong("id"));
        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        //多选模板
        result.put("template", templateStr);
        result.put("dispatchtype", dispatchtype);
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        // Returns 0 when no scenario is chosen.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return sceneDyn == null ? 0L : sceneDyn.getLong("id");
    }

    /**
     * 使用MulMembore，维度成员树
     * @param number
     */
    private void showMultiMemberF7(String number) {
        // Resolves the dimension of the current model by number; if it is not found, no dialog
        // opens.
        long modelId = getModelId();
        DynamicObject dim = MemberReader.getDimensionDynById(
                MemberReader.getDimensionIdByNum(modelId, number));
        if (dim != null) {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>();
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("KEY_MODEL_ID", String.valueOf(modelId));
            params.put("sign", number);
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));
            IFormView view = getView();
            // The callback action id is the dimension number, so closedCallBack receives the
            // result under "Entity".
            CloseCallBack closeCallBack = new CloseCallBack(this, number);
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        }
    }

    @Override
    public long getModelId() {
        // Requires a Long "model" form custom param; a missing value fails on unboxing.
        return (Long) this.getFormCustomParam("model");
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(this.getModelId());
    }


}
