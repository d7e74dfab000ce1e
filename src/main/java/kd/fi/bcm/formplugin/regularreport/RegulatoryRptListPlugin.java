/*
 * Scopes the regulatory submission scheme list to one model (system), whose id is kept in the page
 * cache under KEY_MODEL_ID and shared by createHand, modelChange, getModelIdNotNull and
 * propertyChangedModel. Toolbar actions are refused until a model id is known. Add and copy both
 * open a modal add form. Its close callback either opens the full scheme form in a new tab (add)
 * or copies on the server the scheme, its attachments, its default formula scheme with mapping
 * entries, its RPA scheme and that scheme's file-naming rules (copy). Clicking a scheme number
 * opens it read-only or editable by status, reusing a page already open for it.
 */
package kd.fi.bcm.formplugin.regularreport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.regularreport.consts.ISFormulaMappingEntConst;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.regularreport.enums.StatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.handle.AttachmentHandle;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @desc 监管报送方案list列表
 */
public class RegulatoryRptListPlugin extends AbstractBaseListPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Binds the filter container to the bcm_regrscheme entity, so the list's filter panel
        // works against that entity.
        FilterContainer fc = getControl("filtercontainerap");
        fc.setBillFormId("bcm_regrscheme");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On a new page, picks the initial model and sets the list filter before the list is first
        // shown.
        createHand();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Property changes other than the model itself are ignored until a model is known.
        if (!"model".equals(key) && !validate()) {
            return;
        }
        switch (key) {
            case "model":
                propertyChangedModel();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is narrowed to the current model through getFilter, in addition to any
        // filters the list already has.
        e.getQFilters().add(getFilter());
    }

    /**
     * list界面创建处理
     */
    public void createHand() {
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        // An empty id or "0" both mean no model is selected.
        if (!StringUtils.isEmpty(modelId) && !modelId.equals("0")) {
            // Cached before the field is set, so the model's own change event does not save or load it again.
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getView().getModel().setValue("model", modelId);
            this.modelChange(modelId);
        } else {
            BillList billList = this.getView().getControl("billlistap");
            // With no model, the always-false condition keeps the list empty rather than showing
            // schemes from every model.
            billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
        }
    }

    private void modelChange(String modelid) {
        // Writes the cache here too, so direct callers such as propertyChangedModel leave the
        // cache matching the list filter.
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        FilterParameter fp = new FilterParameter();
        // Long.parseLong throws NumberFormatException if the id is not numeric, so callers must
        // pass a real model id.
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelid));
        fp.setFilter(filter);
        BillList billList = getControl("billlistap");
        // Replaces the whole filter parameter, so the old model filter, including the 1!=1 set in
        // createHand, is discarded.
        billList.setFilterParameter(fp);
        refreshBillList();
    }

    /***
     * @desc 刷新数据
     */
    public void refreshBillList() {
        ISImportModeUtil.getAllReplaceImport(getModelId());
        BillList billList = getControl("billlistap");
        billList.refresh();
        // Clears the selection after the reload so rows selected before the refresh are not
        // carried over.
        billList.clearSelection();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Runs after super.itemClick, and throws so that no button below acts without a model.
        if (!validate()) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin"));
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                // Id 0 marks add mode. showAddForm only sets the copy caption for ids above 0, and
                // the dialog's return is routed to the Add_CloseCallBack branch.
                showAddForm(0l, "", "", JqTypeEnum.Client.getValue(), "", "Add_CloseCallBack");
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_copy":
                BillList billList = getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // Copying needs exactly one selected row. Zero or several rows show a tip and
                // stop.
                if (rows.size() != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ControlVersionListPlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                // The cast expects the list's primary key to be a Long.
                long oldSchemeId = (long) rows.get(0).getPrimaryKeyValue();
                DynamicObject oldScheme = BusinessDataServiceHelper.loadSingle(oldSchemeId, "bcm_regrscheme_web");
                // If the row no longer loads, the click does nothing.
                if (oldScheme != null) {
                    // Prefills the dialog from the source scheme. For a number "A01" named "Tax",
                    // the dialog opens with "COPY_A01" and "Tax-副本" and the source's jqtype.
                    String number = "COPY_" + oldScheme.getString("number");
                    String name = oldScheme.getString("name");
                    String jqType = oldScheme.getString("jqtype");
                    String description = oldScheme.getString("description");
                    name = String.format(ResManager.loadKDString("%s-副本", "RegulatoryRptListPlugin_1", "fi-bcm-formplugin"), name);
                    this.showAddForm(oldSchemeId, number, name, jqType, description, "Copy_CloseCallBack");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id given to the CloseCallBack that opened the child form.
        switch (closedCallBackEvent.getActionId()) {
            // Set when the full scheme form opened after an add closes, so the new or edited
            // scheme appears in the list.
            case "bcm_schemeentity":
                refreshBillList();
                break;
            case "Add_CloseCallBack":
                // A null return means the add dialog was closed without confirming, so nothing is
                // opened.
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    BaseShowParameter formShowParameter = new BaseShowParameter();
                    formShowParameter.setCustomParam("model", this.getModelIdNotNull());
                    formShowParameter.setCustomParam("number", map.get("number"));
                    formShowParameter.setCustomParam("name", map.get("name"));
                    formShowParameter.setCustomParam("description", map.get("description"));
                    formShowParameter.setParentPageId(this.getView().getPageId());
                    // Places the scheme form in a new main tab before showForm, and the close
                    // callback makes its closing refresh this list.
                    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schemeentity"));
                    // The jqtype chosen in the dialog picks the form: web or NvWare types use
                    // bcm_regrscheme_web, all others bcm_regrscheme.
                    if (JqTypeEnum.isWebOrNvWare(map.get("jqtype").toString())) {
                        formShowParameter.setFormId("bcm_regrscheme_web");
                    } else {
                        formShowParameter.setFormId("bcm_regrscheme");
                    }
                    this.getView().showForm(formShowParameter);
                }
                break;
            case "Copy_CloseCallBack":
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    // The id is the source scheme id passed to the dialog by showAddForm.
                    long oldSchemeId = LongUtil.toLong(map.get("id"));
                    String number = (String) map.get("number");
                    Object name = map.get("name");
                    String description = (String) map.get("description");
                    // Keeps at most 50 characters. A 48-character source number becomes "COPY_"
                    // plus 48, which is 53, and is cut to its first 50.
                    if (number.length() > 50) {
                        number = number.substring(0, 50);
                    }
                    //校验编码唯一
                    if(!checkNumber(number, oldSchemeId, Long.valueOf(getModel().getValue("model_id").toString()))){
                        return;
                    }

                    // Creates the new scheme and returns its id. Every step below pairs the old
                    // and new ids, and the RPA rule copy needs the id pair from copyRPAscheme, so
                    // the order must stay.
                    Long schemeId = IntegrationUtil.copy(oldSchemeId, number, name, description, "bcm_regrscheme_web");
                    // 复制报送附件信息
                    AttachmentHandle.copyFile2New(oldSchemeId, schemeId, number, "bcm_regrscheme");
                    // 复制取数公式
                    copyFormulaMapping(oldSchemeId, schemeId);
                    // 复制上传文件配置
                    long[] rpaSchemeId = copyRPAscheme(oldSchemeId, schemeId);
                    // 复制上传文件配置规则
                    copyRpaFileModel(rpaSchemeId[0], rpaSchemeId[1]);
                    // 列表里面 增加一条新数据
                    getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    public boolean validate() {
        // Returns true whenever getModelIdNotNull gives a non-empty string, which also fills the
        // cache from the model field as a side effect.
        String modulid = getModelIdNotNull();
        if (StringUtils.isEmpty(modulid)) {
            return false;
        }
        return true;
    }

    private String getModelIdNotNull() {
        // A cached id wins unless it is null or "0". Otherwise the id is taken from the model
        // field and cached. If neither has one, the cached value is returned unchanged.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null && !"0".equals(modelId)) {
            return modelId;
        }
        if (this.getModel().getValue("model") != null && (((DynamicObject) this.getModel().getValue("model")).getLong("id") != 0L)) {
            modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id") + "";
            log.info("DISchemeListPlugin__ getModelIdNotNull modelId1：" + modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
        }
        return modelId;
    }

    /**
     * 切换模型
     **/
    public void propertyChangedModel() {
        // A null F7 id means the field was cleared. The previous cached model is written back so
        // the field never stays empty.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        if (modelId == null) {
            this.getView().getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
        } else {
            // Returning on the cached id is what keeps createHand's own setValue from saving the
            // choice and reloading the list a second time.
            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            // Stores the user's new choice, then reloads the list for that model.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.modelChange(modelId);
        }
    }

    public QFilter getFilter() {
        return new QFilter("model", "=", Long.valueOf(this.getModelId()));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Called for its caching side effect; the boolean result is not used.
        validate();
    }


    /**
     * @desc 复制rpa配置
     * @param oldSchemeId
     * @param schemeid
     * @return 原rpa配置id与新rpa配置id
     */
    private long[] copyRPAscheme(Long oldSchemeId, Long schemeid){
        // Expects an RPA scheme row for the source scheme, since queryOne's result is used without
        // a check.
        QFilter qFilter = new QFilter("scheme", "=", oldSchemeId);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isrpascheme", "id", qFilter.toArray());
        DynamicObject oldRpaDy = BusinessDataServiceHelper.loadSingle(queryOne.getLong("id"), "bcm_isrpascheme");
        // The clone keeps the source's values. Only the id, number and scheme link are replaced,
        // and the scheme is set both as reference and as scheme_id.
        DynamicObject rpaDyn = cloneDyn(oldRpaDy);
        long rpaSchemeId = GlobalIdUtil.genGlobalLongId();
        rpaDyn.set("id", rpaSchemeId);
        String number = oldRpaDy.getString("number");
        rpaDyn.set("number", "COPY_" + number);
        rpaDyn.set("scheme", schemeid);
        rpaDyn.set("scheme_id", schemeid);
        SaveServiceHelper.save(new DynamicObject[]{rpaDyn});
        // Returns the old and new RPA scheme ids in that order, which copyRpaFileModel takes as
        // its two arguments.
        return new long[]{oldRpaDy.getLong("id"), rpaSchemeId};
    }


    /**
     * @desc 复制上传文件配置
     * @param oldRpaSchemeId
     * @param rpaSchemeId
     */
    private void copyRpaFileModel(long oldRpaSchemeId, long rpaSchemeId) {
        QFilter qFilter = new QFilter("rpascheme", "=", oldRpaSchemeId);
        // Loads only the listed rule fields, so clones carry just these plus the id.
        DynamicObject[] rpaFiles = BusinessDataServiceHelper.load("bcm_isrpaschemerule",
                "rpascheme,ordernum,type,namecode,fixedvalue,joinsymbol,creater,createdate,modifier,modifydate",qFilter.toArray());

        List<DynamicObject> saveRpaFiles = new ArrayList<>(rpaFiles.length);
        for (DynamicObject oldRpaFile : rpaFiles) {
            DynamicObject rpaFile = cloneDyn(oldRpaFile);
            // Each rule gets a fresh id and points to the new RPA scheme. The audit fields are
            // reset to the current user and time, not copied.
            rpaFile.set("id", GlobalIdUtil.genGlobalLongId());
            rpaFile.set("rpascheme",rpaSchemeId);
            rpaFile.set("rpascheme_id",rpaSchemeId);
            rpaFile.set("ordernum",oldRpaFile.getString("ordernum"));
            rpaFile.set("type",oldRpaFile.getString("type"));
            rpaFile.set("namecode",oldRpaFile.getString("namecode"));
            rpaFile.set("fixedvalue",oldRpaFile.getString("fixedvalue"));
            rpaFile.set("joinsymbol",oldRpaFile.getString("joinsymbol"));
            rpaFile.set("creater",RequestContext.get().getUserId());
            rpaFile.set("createdate",TimeServiceHelper.now());
            rpaFile.set("modifier",RequestContext.get().getUserId());
            rpaFile.set("modifydate",TimeServiceHelper.now());
            saveRpaFiles.add(rpaFile);
        }
        // An RPA scheme without rules yields an empty save.
        SaveServiceHelper.save(saveRpaFiles.toArray(new DynamicObject[0]));
    }


    /**
     * @desc 复制取数公式
     * @param oldSchemeId
     * @param schemeid
     */
    private void copyFormulaMapping(Long oldSchemeId, Long schemeid){
        // Only the formula scheme numbered "default" is copied. If the source has none, the method
        // returns and no formula mappings are copied either.
        QFilter qFilter = new QFilter("scheme.id", "=", oldSchemeId).and("number","=","default");
        DynamicObject oldIsFormulaSchemeDyn = BusinessDataServiceHelper.loadSingle(
                "bcm_isformulascheme", "id,scheme,number,name,ispreset", new QFilter[]{qFilter});
        if(oldIsFormulaSchemeDyn == null){
            return;
        }
        DynamicObject isFormulaSchemeDyn = cloneDyn(oldIsFormulaSchemeDyn);
        long id = GlobalIdUtil.genGlobalLongId();
        isFormulaSchemeDyn.set("id", id);
        isFormulaSchemeDyn.set("scheme", schemeid);
        isFormulaSchemeDyn.set("scheme_id", schemeid);
        SaveServiceHelper.save(new DynamicObject[]{isFormulaSchemeDyn});

        // Mapping entries reference the formula scheme, not the regulatory scheme, so they are
        // found by the old formula scheme id and repointed to the new one below.
        DynamicObject[] oldFormulMappings = BusinessDataServiceHelper.load("bcm_isformulamappingent", ISFormulaMappingEntConst.FIELDS,
                new QFilter[]{new QFilter("scheme", "=", oldIsFormulaSchemeDyn.getLong("id"))});
        if (oldFormulMappings != null && oldFormulMappings.length > 0) {
            List<DynamicObject> saveFormulMapping = new ArrayList<>(oldFormulMappings.length);
            // 复制
            for (DynamicObject oldFormulMapping : oldFormulMappings) {
                DynamicObject formulMapping = cloneDyn(oldFormulMapping);
                formulMapping.set("id", GlobalIdUtil.genGlobalLongId());
                formulMapping.set("scheme", id);
                formulMapping.set("scheme_id", id);
                saveFormulMapping.add(formulMapping);
            }
            SaveServiceHelper.save(saveFormulMapping.toArray(new DynamicObject[]{}));
        }
    }

    public DynamicObject cloneDyn(DynamicObject oldDyb){
        // All three callers overwrite the clone's id right afterwards, so each clone is saved as a
        // new record.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        return (DynamicObject) cloneUtils.clone(oldDyb);
    }

    /**
     *  @desc  列表内唯一编码校验
     *  @param number, id, model
     *  @return boolean
     */
    private boolean checkNumber(String number, Long id, Long model) {
        // An empty number skips the check and counts as unique.
        if (kd.bos.util.StringUtils.isEmpty(number)) {
            return true;
        }
        // Looks for another scheme in the same model with the same number, leaving out the given
        // id. In the copy flow that is the source scheme's id.
        QFilter qf = new QFilter("model", "=", model)
                .and("id", "!=", id)
                .and(new QFilter("number", "=", number));
        if (QueryServiceHelper.exists("bcm_regrscheme", qf.toArray())) {
            getView().showTipNotification(ResManager.loadKDString("存在重复编码，请重试。", "PasteFloatplugin_2", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the list's default hyperlink handling. Opening is done by the listener added in
        // registerListener.
        args.setCancel(true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.addHyperClickListener(args -> {
            String fieldName = args.getFieldName();
            // Only clicks on the number column open the scheme; other hyperlink columns are
            // ignored.
            if ("number".equals(fieldName)) {
                Object pkId = ((BillListHyperLinkClickEvent) args).getCurrentRow().getPrimaryKeyValue();
                edit(pkId);
            }
        });
    }

    /**
     *  @desc 新建列表 弹出界面
     *  @param callBackId
     */
    private void showAddForm(long id, String number, String name, String jqType, String description, String callBackId) {
        // These parameters prefill the modal add form. callBackId decides which branch of
        // closedCallBack handles its return data.
        Map<String, Object> params = new HashMap<>(4);
        params.put("model", this.getModelIdNotNull());
        params.put("id", id);
        params.put("number", number);
        params.put("name", name);
        params.put("jqtype", jqType);
        params.put("description", description);
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_regrscheme_add");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParams(params);
        if (id > 0) {
            formShowParameter.setCaption(ResManager.loadKDString("复制方案", "RegulatoryRptListPlugin_2", "fi-bcm-formplugin"));
        }
        getView().showForm(formShowParameter);
    }


    /**
     * @desc 点击单据编号查看编辑
     * @param pkId
     */
    public void edit(Object pkId){
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IFormView mainPageView = view.getMainView();
        // The page id is unique per list page, app, user and scheme. For list page "p1", app
        // "bcm", user 100 and key 5 it is "p1bcm100-5", which lets a second click find the page
        // already open.
        String pageId = view.getPageId() + this.getBizAppId() + getUserId() + '-' + pkId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            // Activates the open page and pushes the action to the client instead of opening a
            // duplicate.
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId,
                    "bcm_regrscheme_web");

            String formId = JqTypeEnum.isWebOrNvWare(dynamicObject.getString("jqtype")) ? "bcm_regrscheme_web" : "bcm_regrscheme";
            // Enabled schemes open read-only; any other status opens editable.
            OperationStatus status = StatusEnum.ENABLE.getValue().equals(dynamicObject.getString("status")) ? OperationStatus.VIEW : OperationStatus.EDIT;

            Map<String, Object> openParameter = new HashMap(2);
            openParameter.put("formId", formId);
            openParameter.put("pkId", String.valueOf(pkId));
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setPageId(pageId);
            formShowParameter.setStatus(status);
            // Hands the model id to the scheme form so it works within the same model as this
            // list.
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), view, formShowParameter);
                view.showForm(formShowParameter);
            } else {
                // When the list is hosted inside a parent view, the form is shown through that
                // parent, and the action is then sent to the parent so it reaches the client.
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }

}
