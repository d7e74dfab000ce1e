/*
 * Backs the page where one preset operation of a scheduling plan gets its parameters, and writes
 * them to a bcm_dspparamentity record. When the page opens, afterCreateNewData reads the caller's
 * "initdata" map: an edit loads the stored record, and a new entry fills the operation-type
 * dropdown for the current app. Choosing an operation type switches between fixed parameter panels
 * and a sub page embedded in a container. For those types, OK asks the sub page for its scenario
 * and serialized config. The page cache links the steps: it holds the picked entity and process
 * members, the embedded sub page's id, the model id and the picker-field-to-dimension map. On OK
 * the plugin checks the input, saves, hands a result map back to the parent form and closes.
 */
package kd.fi.bcm.formplugin.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.task.common.IScheduleSubPage;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;

/**
 * 智能调度方案 - 预设操作  操作参数配置页面
 */
public class DispatchParamSettingPlugin extends AbstractBaseFormPlugin implements MainPage {

    /**
     * Field keys that initialize registers as single-member pickers restricted to leaf members.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    /**
     * Page-cache key for the embedded sub page's page id: showFrom writes it, getSubPageConfig
     * reads it to find the sub view, and it is removed when the operation type has no sub form.
     */
    private static final String SUB_PAGE_ID_CACHE = "subPageId";
    /**
     * Panel whose visibility setParamVisible toggles to show or hide the sub page area.
     */
    private static final String SUB_PAGE_FLEX = "subpagepanel";
    /**
     * Container key that showFrom uses as the InContainer target when it opens the sub page.
     */
    private static final String SUB_PAGE = "subpagepanelflex";


    /**
     * Registers the single-member pickers: scenario, year, period and srcscenario pick leaf
     * members, mergeentity may pick non-leaf members. The f7Key2Dim map names the dimension behind
     * each picker field whose key is not a dimension number, e.g. srcscenario picks from scenario.
     * It goes into the page cache before initSingleMemberF7 is called.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        asMapF7toType(Collections.singletonList("srcscenario"), SingleF7TypeEnum.LEAF, map);
        Map<String, String> key2dim = new HashMap<String, String>();
        key2dim.put("mergeentity", "entity");
        key2dim.put("srcscenario", "scenario");
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button and the entity and process controls all go through click; the last two
        // open a multi-member picker.
        addClickListeners("btn_ok", "entity", "process");
    }

    /**
     * Fills the form from the caller's "initdata" map, which must be present and must hold the
     * model id as a Long. Edit mode restores the stored parameters; any other status only prepares
     * the fields for a new entry.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParam = (Map) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long modelId = (Long) customParam.get("model");
        // The scenario arrives as a nested map, e.g. {"scenario": {"id": 123}} gives 123. When it
        // is absent the value is null and the scenario field stays editable.
        Long scenarioid = null == customParam.get("scenario") ? null : (Long) ((Map) customParam.get("scenario")).get("id");
        //设置体系和情景的值
        this.getModel().setValue("model", modelId);
        // The model id is cached as text, e.g. 123 becomes "123".
        getPageCache().put("KEY_MODEL_ID", modelId + "");
        this.getModel().setValue("scenario", scenarioid);
        // A scenario preset by the caller is locked, which keeps every operation of the plan on
        // the same scenario.
        if (scenarioid != null) {
            this.getView().setEnable(false, "scenario");
        }
        //编辑状态
        if (opStatus == OperationStatus.EDIT) {
            //设置界面
            getView().setEnable(false, "dispatchtype");
            // The operation type cannot change while editing, because the stored parameters and
            // sub page config belong to the type chosen at creation.
            String dispatchtypeParam = (String) customParam.get("dispatchtype");
            String laststatusParam = (String) customParam.get("laststatus");
            //默认赋值
            this.getModel().setValue("name", customParam.get("name"));
            this.getModel().setValue("remark", customParam.get("remark"));
            this.getModel().setValue("dispatchtype", dispatchtypeParam);
            this.getModel().setValue("laststatus", laststatusParam);
            //查询操作参数实体
            Long paramId = StringUtils.isEmpty((String) customParam.get("dispatchparamid")) ? null : Long.valueOf((String) customParam.get("dispatchparamid"));
            DynamicObject dspparamentity = BusinessDataServiceHelper.loadSingle(paramId, "bcm_dspparamentity");
            if (dspparamentity != null) {
                this.getModel().setValue("resulttype", dspparamentity.get("resulttype"));
                this.getModel().setValue("sendtype", dspparamentity.get("sendtype"));
                this.getModel().setValue("receiver", dspparamentity.get("receiver"));
                // Mode 2 hands the stored sub page config to setParamVisible, so the embedded page
                // opens with the saved settings and executeorder and reexecute are not reset.
                this.setParamVisible(2, dspparamentity.getString("subpageconfig"));
            }
            // planid is parsed as a long. When the owning plan is enabled, the parameter panel and
            // OK are disabled, so an active plan's parameters stay read-only.
            String id = (String) customParam.get("planid");
            Boolean enable = getEnablePlanNumber(Long.parseLong(id));
            if (enable) {
                this.getView().setEnable(false, "flexpanelap10", "btn_ok");
            }
        } else {
            //设置参数的显示和隐藏
            this.setParamVisible(1, null);
            // 设置调度类型下拉的值
            setVisibleRpt(modelId);
        }
    }

    /**
     * Looks up the plan in bcm_intelschedule by id. It returns true only when the row exists and
     * its isenable value is exactly "1"; a missing row or any other value gives false.
     */
    private Boolean getEnablePlanNumber(Long id) {
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_intelschedule", "isenable,number", new QFilter("id", "=", id).toArray());
        if (dy == null){
            return false;
        }
        String status = dy.getString("isenable");
        if ("1".equals(status)) {
            return true;
        }

        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Save path: check the input, get the sub page's scenario and config when the type uses
        // one, save the record, then return the values to the parent and close.
        if ("btn_ok".equals(key)) {
            //保存前校验
            String dspType = (String) this.getModel().getValue("dispatchtype");
            if (!beforeSaveCheck(dspType)) {
                return;
            }
            // The same predicate as setParamVisible, so the sub page is read exactly when it was
            // shown.
            boolean isSubPageConfig = this.isSubPageConfig(dspType);
            Pair<Long, String> subPageConfig = this.getSubPageConfig(isSubPageConfig);
            IDataModel datamodel = this.getModel();
            //优先取子配置页面的情景, 否则取当前页面的情景
            Long scenario = subPageConfig.p1 != null ? subPageConfig.p1 : datamodel.getValue("scenario") == null ? null : ((DynamicObject) datamodel.getValue("scenario")).getLong("id");
            //保存操作参数及子页面配置
            Map<String, Object> resultMap = new HashMap<>(16);
            // doSave puts dispatchparamid into resultMap first; the rest of the map is then filled
            // from the model for the parent form.
            this.doSave(resultMap, scenario, subPageConfig.p2);
            resultMap.put("name", datamodel.getValue("name"));
            resultMap.put("scenario", scenario);
            resultMap.put("remark", datamodel.getValue("remark"));
            resultMap.put("resulttype", datamodel.getValue("resulttype"));
            resultMap.put("sendtype", datamodel.getValue("sendtype"));
            resultMap.put("dispatchtype", datamodel.getValue("dispatchtype"));
            resultMap.put("laststatus", datamodel.getValue("laststatus"));
            resultMap.put("collectstatus", datamodel.getValue("collectstatus"));
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        } else {
            // 组织为空时，清除缓存中已选的成员
            if ("entity".equals(key) && StringUtils.isEmpty((String) this.getModel().getValue("entity"))) {
                this.getPageCache().put(key, null);
            }
            // Any other clicked key (entity or process) opens the multi-member picker for the
            // dimension with that number.
            showMultiMemberF7(key);
        }
    }

    /**
     * Both branches copy the same parameters from the model into the record. References are stored
     * as ids, or null when the field is empty. Entity and process come from the page cache, not
     * from the model. ADDNEW creates a record and reports the id generated on save. Any other
     * status loads the record named by initdata's dispatchparamid, overwrites it and reports that
     * same id.
     */
    private void doSave(Map<String, Object> resultMap, Long scenario, String subPageConfig) {
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus == OperationStatus.ADDNEW) {
            DynamicObject dspparamentity = BusinessDataServiceHelper.newDynamicObject("bcm_dspparamentity");
            dspparamentity.set("model", this.getModel().getValue("model") == null ? null : ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
            dspparamentity.set("scenario", scenario);
            dspparamentity.set("year", this.getModel().getValue("year") == null ? null : ((DynamicObject) this.getModel().getValue("year")).getLong("id"));
            dspparamentity.set("period", this.getModel().getValue("period") == null ? null : ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
            dspparamentity.set("mergeentity", this.getModel().getValue("mergeentity") == null ? null : ((DynamicObject) this.getModel().getValue("mergeentity")).getLong("id"));
            dspparamentity.set("datapushscheme", this.getModel().getValue("datapushscheme") == null ? null : ((DynamicObject) this.getModel().getValue("datapushscheme")).getLong("id"));
            dspparamentity.set("entity", getPageCache().get("entity"));
            dspparamentity.set("process", getPageCache().get("process"));
            // Template and isscheme are multi-select collections and are passed through as they
            // are.
            dspparamentity.set("template", this.getModel().getValue("template") == null ? null : (DynamicObjectCollection) this.getModel().getValue("template"));
            dspparamentity.set("isscheme", this.getModel().getValue("isscheme") == null ? null : (DynamicObjectCollection) this.getModel().getValue("isscheme"));
            dspparamentity.set("mergeparam", (String) this.getModel().getValue("mergeparam"));
            dspparamentity.set("optype", (String) this.getModel().getValue("optype"));
            dspparamentity.set("mergeradiogroup", (String) this.getModel().getValue("mergeradiogroup"));
            dspparamentity.set("ecradiogroup", (String) this.getModel().getValue("ecradiogroup"));
            dspparamentity.set("pcradiogroup", (String) this.getModel().getValue("pcradiogroup"));
            dspparamentity.set("chkradiogroup", (String) this.getModel().getValue("chkradiogroup"));
            dspparamentity.set("rightoffsetgroup", (String) this.getModel().getValue("rightoffsetgroup"));
            dspparamentity.set("shareadjustgroup", (String) this.getModel().getValue("shareadjustgroup"));
            dspparamentity.set("executeorder", (Boolean) this.getModel().getValue("executeorder"));
            dspparamentity.set("reexecute", (Boolean) this.getModel().getValue("reexecute"));
            dspparamentity.set("collectstatus", this.getModel().getValue("collectstatus"));
            dspparamentity.set("comfortablecurrency", this.getModel().getValue("comfortablecurrency"));
            dspparamentity.set("resulttype", this.getModel().getValue("resulttype"));
            dspparamentity.set("sendtype", this.getModel().getValue("sendtype"));
            dspparamentity.set("receiver", this.getModel().getValue("receiver"));
            dspparamentity.set("mergeflowstatus", this.getModel().getValue("mergeflowstatus"));
            dspparamentity.set("srcscenario", this.getModel().getValue("srcscenario") == null ? null : ((DynamicObject) this.getModel().getValue("srcscenario")).getLong("id"));
            dspparamentity.set("yearoffset", this.getModel().getValue("yearoffset"));
            dspparamentity.set("periodoffset", this.getModel().getValue("periodoffset"));
            dspparamentity.set("caltype", this.getModel().getValue("caltype"));
            dspparamentity.set("calrange", this.getModel().getValue("calrange"));
            dspparamentity.set("staticstock", this.getModel().getValue("staticstock"));
            dspparamentity.set("dynamicstock", this.getModel().getValue("dynamicstock"));
            List<String> mergeSet = new ArrayList<String>(5);
            dspparamentity.set("mergeset", String.join(",", mergeSet));
            dspparamentity.set("commonpapers", this.getModel().getValue("commonpapers"));
            dspparamentity.set("investedtemplates", this.getModel().getValue("investedtemplates"));
            dspparamentity.set("subpageconfig", subPageConfig);
            // save returns the persisted objects; the first one carries the generated id that the
            // parent needs to reference this record.
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{dspparamentity});
            resultMap.put("dispatchparamid", ((DynamicObject) result[0]).getLong("id"));
        } else {
            // Edit path: the record to update is the one whose id the caller passed in initdata.
            Map<String, Object> customParam = (Map) this.getView().getFormShowParameter().getCustomParam("initdata");
            //查询操作参数实体
            Long paramId = StringUtils.isEmpty((String) customParam.get("dispatchparamid")) ? null : Long.valueOf((String) customParam.get("dispatchparamid"));
            DynamicObject dspparamentity = BusinessDataServiceHelper.loadSingle(paramId, "bcm_dspparamentity");
            dspparamentity.set("model", this.getModel().getValue("model") == null ? null : ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
            dspparamentity.set("scenario", scenario);
            dspparamentity.set("year", this.getModel().getValue("year") == null ? null : ((DynamicObject) this.getModel().getValue("year")).getLong("id"));
            dspparamentity.set("period", this.getModel().getValue("period") == null ? null : ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
            dspparamentity.set("mergeentity", this.getModel().getValue("mergeentity") == null ? null : ((DynamicObject) this.getModel().getValue("mergeentity")).getLong("id"));
            dspparamentity.set("datapushscheme", this.getModel().getValue("datapushscheme") == null ? null : ((DynamicObject) this.getModel().getValue("datapushscheme")).getLong("id"));
            dspparamentity.set("entity", getPageCache().get("entity"));
            dspparamentity.set("process", getPageCache().get("process"));
            dspparamentity.set("template", this.getModel().getValue("template") == null ? null : (DynamicObjectCollection) this.getModel().getValue("template"));
            dspparamentity.set("isscheme", this.getModel().getValue("isscheme") == null ? null : (DynamicObjectCollection) this.getModel().getValue("isscheme"));
            dspparamentity.set("mergeparam", (String) this.getModel().getValue("mergeparam"));
            dspparamentity.set("optype", (String) this.getModel().getValue("optype"));
            dspparamentity.set("mergeradiogroup", (String) this.getModel().getValue("mergeradiogroup"));
            dspparamentity.set("ecradiogroup", (String) this.getModel().getValue("ecradiogroup"));
            dspparamentity.set("pcradiogroup", (String) this.getModel().getValue("pcradiogroup"));
            dspparamentity.set("chkradiogroup", (String) this.getModel().getValue("chkradiogroup"));
            dspparamentity.set("rightoffsetgroup", (String) this.getModel().getValue("rightoffsetgroup"));
            dspparamentity.set("shareadjustgroup", (String) this.getModel().getValue("shareadjustgroup"));
            dspparamentity.set("executeorder", (Boolean) this.getModel().getValue("executeorder"));
            // Here reexecute is written as the string "1" or "0", while the new-record path stores
            // the Boolean itself.
            dspparamentity.set("reexecute", ((Boolean) this.getModel().getValue("reexecute")).booleanValue() ? "1" : "0");
            dspparamentity.set("resulttype", this.getModel().getValue("resulttype"));
            dspparamentity.set("sendtype", this.getModel().getValue("sendtype"));
            dspparamentity.set("receiver", this.getModel().getValue("receiver"));
            dspparamentity.set("comfortablecurrency", this.getModel().getValue("comfortablecurrency"));
            dspparamentity.set("mergeflowstatus", this.getModel().getValue("mergeflowstatus"));
            dspparamentity.set("srcscenario", this.getModel().getValue("srcscenario") == null ? null : ((DynamicObject) this.getModel().getValue("srcscenario")).getLong("id"));
            dspparamentity.set("yearoffset", this.getModel().getValue("yearoffset"));
            dspparamentity.set("periodoffset", this.getModel().getValue("periodoffset"));
            dspparamentity.set("caltype", this.getModel().getValue("caltype"));
            dspparamentity.set("calrange", this.getModel().getValue("calrange"));
            dspparamentity.set("staticstock", this.getModel().getValue("staticstock"));
            dspparamentity.set("dynamicstock", this.getModel().getValue("dynamicstock"));
            dspparamentity.set("collectstatus", this.getModel().getValue("collectstatus"));
            List<String> mergeSet = new ArrayList<String>(5);
            dspparamentity.set("mergeset", String.join(",", mergeSet));
            dspparamentity.set("commonpapers", this.getModel().getValue("commonpapers"));
            dspparamentity.set("investedtemplates", this.getModel().getValue("investedtemplates"));
            dspparamentity.set("subpageconfig", subPageConfig);
            SaveServiceHelper.save(new DynamicObject[]{dspparamentity});
            resultMap.put("dispatchparamid", paramId);
        }
    }


    /**
     * Changing the operation type rebuilds the visible parameters in mode 1, which also resets the
     * run flags for non-sub-page types.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("dispatchtype".equals(propName)) {
            setParamVisible(1, null);
        }
    }

    /**
     * Mode 1 is a fresh entry or a type change; mode 2 is an edit load that carries the saved sub
     * page config. For sub page types, the fixed panels are hidden and the sub page panel and
     * last-status panel are shown and loaded. For other types the sub page panel is hidden. With
     * no type, every parameter panel is hidden; in mode 1 the two run flags are cleared.
     */
    private void setParamVisible(int type, String config) {
        String dsptype = (String) this.getModel().getValue("dispatchtype");
        if (IntelligentScheduleConfigHelper.isUpdated(dsptype)) {
            this.getView().setVisible(false,"exportparamflex","notexportparamflex","mergeparamflex",
                    "mergeflowstatusflex","copyinvestflex", "shareholdcalflex", "createautoadjustap");
            this.getView().setVisible(true, SUB_PAGE_FLEX, "laststatusflex");
            this.showFrom(dsptype, config);
        }
        else {
            this.getView().setVisible(false, SUB_PAGE_FLEX);
            if (dsptype == null) {
                this.getView().setVisible(false,"exportparamflex","notexportparamflex","laststatusflex","mergeparamflex",
                        "mergeflowstatusflex","copyinvestflex", "shareholdcalflex", "createautoadjustap");
            }
            else if (type == 1) {
                this.setValue("executeorder", false);
                this.setValue("reexecute", false);
            }
        }
    }
    /**
     * 设置调度类型下拉的值
     *
     * @param modelId 体系ID
     */
    private void setVisibleRpt(Long modelId) {
        // In the RPT app the dropdown is filtered only by app membership. Other apps go through
        // filterDispatchtype, which also removes types turned off by settings.
        if (ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
            ComboEdit comboEdit = (ComboEdit) this.getView().getControl("dispatchtype");
            // 仅保留当前应用可用的调度类型
            List<ComboItem> comboItems = IntelligentScheduleConfigHelper.getDispatchOperators().stream()
                    .filter(combo -> combo.getApps().contains(this.getBizAppId()))
                    .map(combo -> new ComboItem(combo.getName(), combo.getNumber()))
                    .collect(Collectors.toList());

            comboEdit.setComboItems(comboItems);
        } else {
            filterDispatchtype(modelId);
        }
    }



    /**
     * Looks up the dimension by number, ignoring case, within the form's model; if there is none,
     * nothing opens. Intercompany uses its own picker form. The dimension's dseq goes to the
     * picker as text. The close callback carries the number as its action id, so the picked result
     * can be told apart per field.
     */
    private void showMultiMemberF7(String number) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject) this.getModel().getValue("model")).getLong("id"), number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))){
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else{
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject)this.getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        //如果该维度是流程，则限定查询
        if ("process".equals(number)){
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10}));
            QFilter customFilter = new QFilter("number", "not in", Lists.newArrayList(new String[]{"BPNone","TCF"}));
            customFilter.and("longnumber","not like","%TCF!%");
            params.put("customFilter", customFilter.toSerializedString());
            params.put("onlyleaf", true);
        }
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * Adds to the inherited picker types: for the create-auto-adjust operation, mergeentity uses
     * the common F7 picker, not the member picker.
     */
    @Override
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        Map<String, SingleF7TypeEnum>  dimKeys = super.getDimKeysFromCache();
        String dspType = (String) this.getModel().getValue("dispatchtype");
        if (DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(dspType)) {
            //生成自动调整 - 合并主体使用普通F7选择
            dimKeys.put("mergeentity", SingleF7TypeEnum.COMMON);
        }
        return dimKeys;
    }

    /**
     * 显示视图
     */
    private void showFrom(String dspType, String config) {
        // Without a configured form id for the type, the sub page panel is hidden. The cached page
        // id is removed too, so getSubPageConfig later finds no sub view.
        String form = IntelligentScheduleConfigHelper.getConfigFormId(dspType);
        if (StringUtils.isEmpty(form)) {
            this.getView().setVisible(false, SUB_PAGE_FLEX);
            this.getPageCache().remove(SUB_PAGE_ID_CACHE);
            return;
        }
        String pageId = getPageIdAndCache(this.getPageCache(), form, true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(SUB_PAGE);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(pageId);
        FormShowParameter customParam = this.getView().getFormShowParameter();
        // The sub page opens in the same add or edit status as this page and gets initdata, the
        // model id and the operation type. The saved config is keyed by the IScheduleSubPage
        // interface name.
        formShowParameter.setStatus(customParam.getStatus());
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("initdata", customParam.getCustomParam("initdata"));
        formShowParameter.setCustomParam("dispatchtype", dspType);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam(IScheduleSubPage.class.getName(), config);
        getPageCache().put(SUB_PAGE_ID_CACHE, pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取子配置page以及对应的scenario
     */
    private Pair<Long, String> getSubPageConfig(boolean subPageConfig) {
        // Returns (null, null) when the type has no sub page, no page id is cached, or that view
        // no longer exists. Otherwise it asks the first plugin of the sub view that implements
        // IScheduleSubPage for its scenario and config. If no plugin does, a KDBizException names
        // the operation.
        if (subPageConfig) {
            String subPageId = getPageCache().get(SUB_PAGE_ID_CACHE);
            IFormView cv;
            if (subPageId != null && (cv = this.getView().getView(subPageId)) != null) {
                String dspType = (String) this.getModel().getValue("dispatchtype");
                FormViewPluginProxy proxy = cv.getService(FormViewPluginProxy.class);
                IScheduleSubPage iSchedulePlanParam = proxy.getPlugIns().stream().filter(plugin -> IScheduleSubPage.class.isAssignableFrom(plugin.getClass())).map(IScheduleSubPage.class::cast).findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("%1$s执行参数子页面页面插件未实现接口：ISchedulePlanParam。", "DispatchParamSettingPlugin_13", "fi-bcm-formplugin", new Object[0]), IntelligentScheduleConfigHelper.getOperatorName(dspType))));
                Long sendScene = iSchedulePlanParam.sendScene();
                FormShowParameter customParam = this.getView().getFormShowParameter();
                Map<String, Object> initData = (Map<String, Object>) customParam.getCustomParam("initdata");
                // The sub page's scenario must match the scenario preset in initdata when both
                // exist. For example, 100 preset and 200 returned throws; a null from either side
                // passes.
                KDAssert.assertTrue(initData.get("scenario") == null || sendScene == null || sendScene.equals(((Map<?, ?>) initData.get("scenario")).get("id")), () -> new KDBizException(ResManager.loadKDString("执行操作情景不可修改，且每个操作之间的情景应保持一致。", "DispatchParamSettingPlugin_14", "fi-bcm-formplugin", new Object[0])));
                return Pair.onePair(sendScene, iSchedulePlanParam.sendConfig());
            } else
                return Pair.onePair(null, null);
        } else
            return Pair.onePair(null, null);
    }

    /**
     * 是否子页面配置
     */
    private boolean isSubPageConfig(String dspType) {
        return IntelligentScheduleConfigHelper.isUpdated(dspType);
    }

    /**
     * 保存前校验
     *
     * @return 是否可以保存
     */
    private boolean beforeSaveCheck(String dsptype) {
        // Checks are done in order: name first, then operation type. Only the first failure is
        // shown as a tip, and the method returns false.
        OrmLocaleValue tempname = (OrmLocaleValue) this.getModel().getValue("name");
        if (tempname == null || StringUtils.isEmpty(tempname.getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“名称”。", "DispatchParamSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.isEmpty(dsptype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择操作类型。", "DispatchParamSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else {
            return  true;
        }
    }

    /**
     * 根据功能设置解决调度类型过滤问题
     * @param modelId 体系ID
     */
    private void filterDispatchtype(Long modelId) {
        // Collects type values to drop. The merge reminder goes when notice-by-reminder is off for
        // the model, and integration V2 goes when the di app is hidden. The remaining options must
        // also belong to the current app.
        Set<String> filterValueSet = new HashSet<String>(1);
        // 功能设置校验是否消息提醒
        boolean isNotice = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_NOTICE_BY_REMINDER.getNumber());
        if (!isNotice) {
            filterValueSet.add(DispatchTypeEnum.MERGE_REMINDER.getValue());
        }

        // 数据集成V2是否可见
        if (!isDiAppVisible()) {
            filterValueSet.add(DispatchTypeEnum.INTEGRATION_NEW.getValue());
        }

        ComboEdit comboEdit = (ComboEdit) getControl("dispatchtype");
        // 按当前应用筛选调度类型，并去除需过滤的操作
        List<ComboItem> comboItems = IntelligentScheduleConfigHelper.getDispatchOperators().stream()
                .filter(combo -> combo.getApps().contains(this.getBizAppId()))
                .filter(combo -> filterValueSet.isEmpty() || !filterValueSet.contains(combo.getNumber()))
                .map(combo -> new ComboItem(combo.getName(), combo.getNumber()))
                .collect(Collectors.toList());

        comboEdit.setComboItems(comboItems);
    }
    /**
     * 数据集成V2是否显示
     *
     * @return 数据集成应用是否可见
     */
    public boolean isDiAppVisible() {
        // Looks for the app's portal row by masterid first and falls back to its id. A missing row
        // in both lookups counts as not visible.
        AppInfo diApp = AppMetadataCache.getAppInfo("di");
        DynamicObject diAppDyn = QueryServiceHelper.queryOne("bos_devportal_bizapp", "visible",
                new QFBuilder("masterid", "=", diApp.getId()).toArray());
        if (diAppDyn == null) {
            diAppDyn = QueryServiceHelper.queryOne("bos_devportal_bizapp", "visible",
                    new QFBuilder("id", "=", diApp.getId()).toArray());
        }
        return diAppDyn != null && diAppDyn.getBoolean("visible");
    }
}
