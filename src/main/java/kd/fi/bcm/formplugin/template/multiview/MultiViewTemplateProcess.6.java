package kd.fi.bcm.formplugin.template.multiview;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.reportenum.ReportAreaEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.language.ExcelTemplateGenerator;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * Form plugin for the multi-view template editor. It routes toolbar clicks for the style, member
 * and cross views to the matching dialog or action.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    public void showFormulaView(String json){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole spread model is handed to the formula view as JSON, together with the raw JSON
        // argument, template id and model id.
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("templateId", this.getTemplateModel().getId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);
    }


    /**
     * Save is routed by the active tab. Off the style tab, the click switches to the style tab and
     * is usually cancelled with a "dosave" flag cached. It only goes through when the template is
     * marked changed, the model enables isSupportNewMytemplate, and a new org template exists. On
     * the style tab, plain templates switch to the value view first and then save there.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(itemKey.equals("btn_save")){
            String entityId = this.getView().getEntityId();
            String perId = "bcm_templatelist";
            if("bcm_mytemplatemulview".equals(entityId)){
                perId = "bcm_mytemplate";
            }
            // The permission id depends on the entity: the my-template multi view checks
            // bcm_mytemplate, and every other entity checks bcm_templatelist. A non-null "read"
            // parameter is passed as the read-only flag.
            QueryAnalysisPermHelper.checkModelFunctionPerm(this.getModelId(), this.getBizAppId(), perId, this.getFormCustomParam("read") != null);// 校验-是否有模板编辑权限
            if (!"tab_style".equals(this.getPageCache().get("tab_current_key"))) {
                Tab reporttab = this.getControl("tab_view");
                reporttab.activeTab("tab_style");
                // The null check must come first, because the cast unboxes the cached value and
                // would throw on a missing "isChange" entry.
                if (this.template.get("isChange") == null
                        || (boolean) this.template.get("isChange") == false
                        || !ConfigServiceHelper
                                .getBoolParam(Long.valueOf(this.getModelId()),
                                        "isSupportNewMytemplate")
                        || !MyTemplateUtil.isExitNewOrgTemplate(this.getTemplateModel(),
                                "bcm_orgrpttemplate")) {
                    evt.setCancel(true);
                    cacheTrueOrFalseFlag("dosave", true);
                }
            } else {
                // Subclasses whose isFromMyTemplate returns true let the click through without the
                // forced value-view switch.
                if(!isFromMyTemplate()) {
                    evt.setCancel(true);
                    switchSpreadView("SwitchView_ValueView");
                    invokeSaveEvent();
                }
            }
        }
    }



    /**
     * Handles style view buttons; unknown keys are ignored.
     */
    private void handleStyleViewItemClickEvent(String itemKey) {
        switch (itemKey) {
            case "btn_baseinfo":
                openFormPage("bcm_templateentity", "callBack4BaseSetting");
                break;
            case "btn_weaveexplain":
                openFormPage("bcm_templateentity", "callBack4BaseweaveSetting");
                break;
            case "btn_weaveinfo":
                // The weave info dialog is opened only when the data position check passes.
                if (!checkDataPositionSettingCondition2()) {
                    return;
                }
                openFormPage("bcm_weaveinfoentity", "callBackweaveinfo");
                break;
            case "btn_rptparam":
                openFormPage("bcm_reportparam", "callBack4paramSetting");
                break;
            case "btn_component":
                showComponentView();
                break;
            case "btn_formula_import":
                // A non-null "read" parameter marks the template read-only, which blocks formula
                // import while export stays open.
                if(this.getFormCustomParam("read") != null) {
                    throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。","MultiViewTemplateProcess_12","fi-bcm-formplugin",new Object[0]));
                }
                importFormulas();
                break;
            case "btn_formula_export":
                exportFormulas();
                break;
            case "btn_setreportdata":
                // Report data settings and commit version settings need the template to already
                // exist in bcm_templateentity; unsaved templates only get a tip.
                if(!QueryServiceHelper.exists("bcm_templateentity",this.getTemplateModel().getId())){
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存模板。","ComponentEditPlugin_3","fi-bcm-formplugin",new Object[0]));
                    break;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("model",this.getModelId());
                params.put("template",this.getTemplateModel().getId());
                this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal, ResManager.loadKDString("默认页面维成员设置","TemplateListPlugin_14","fi-bcm-formplugin",new Object[0]),null,null,params));
                break;
            case "btn_commitversionset":
                if(!QueryServiceHelper.exists("bcm_templateentity",this.getTemplateModel().getId())){
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存模板。","ComponentEditPlugin_3","fi-bcm-formplugin",new Object[0]));
                    break;
                }
                showCommitVersionView();
                break;
            case "bar_language":
                showLanguageForm();
                break;
            case "bar_exportlang":
                exportLangEvent();
                break;
            case "bar_importlang":
                importLangEvent();
                break;
            default:
                break;
        }

    }


    /**
     * Only a failed permission check is logged as a failure, and the original exception is
     * rethrown. Errors later in the export propagate without a log entry. Success is logged after
     * the download is started.
     */
    private void exportLangEvent(){
        try{
            checkPerm("bar_exportlang");
        }catch (Exception e){
            writeOperationLog(new OpNameMultiLangEnumBridge(
                    "词条导出",
                    "TempLangImportPlugin_2","fi-bcm-formplugin","langexport"), getTemplateModel().getNumber(), getTemplateModel().getName(), ResManager.loadKDString("失败", "TempLangImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
            throw e;
        }
        List<DynamicObject> cellDys = SpreadLanguageService.getTempMultiLangCellDatas(getTemplateModel().getId());
        List<Map<String,Object>> datas = SpreadLanguageService.buildTempMultiLangDatas(cellDys);
        String url = ExcelTemplateGenerator.getExportLangExcelUrl(getTemplateModel().getName(),datas);
        downloadFile(url, "bcm_templatelist", "47150e89000000ac");
        writeOperationLog(new OpNameMultiLangEnumBridge(
                "词条导出",
                "TempLangImportPlugin_2","fi-bcm-formplugin","langexport"), getTemplateModel().getNumber(), getTemplateModel().getName(), ResManager.loadKDString("成功", "TempLangImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Only the permission-failure path is logged here; the import itself is reported back through
     * the "importtemplang" close callback.
     */
    private void importLangEvent(){
        try{
            checkPerm("bar_langimport");
        }catch (Exception e){
            writeOperationLog(new OpNameMultiLangEnumBridge(
                    "词条导入",
                    "TempLangImportPlugin_1","fi-bcm-formplugin","langimport"), getTemplateModel().getNumber(), getTemplateModel().getName(),  ResManager.loadKDString("失败", "TempLangImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
            throw e;
        }
        showImportTempLang();

    }

    private void showImportTempLang(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_templangimport");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("templateid", getTemplateModel().getId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "importtemplang"));
        this.getView().showForm(showParameter);
    }


    private void showLanguageForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_languageselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this,"bar_language");
        showParameter.setCloseCallBack(callBack);
        showParameter.setCustomParam("language", getEffectiveSheet().getLanguage());
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(showParameter);
    }


    public void showCommitVersionView(){
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_rptversionmembset");
        fp.setCustomParam("KEY_MODEL_ID", this.getModelId());
        fp.setCustomParam("tmpid", this.getTemplateModel().getId());
        fp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fp);
    }

    /**
     * Import needs a saved template. The org member id is passed only for my-template, and the
     * result returns through the "importFormulas" callback.
     */
    private void importFormulas() {
        long id = this.getTemplateModel().getId();
        if(!QueryServiceHelper.exists("bcm_templateentity",id)){
            this.getView().showTipNotification(ResManager.loadKDString("模板请先保存后再进行公式导入。","MultiViewTemplateProcess_116","fi-bcm-formplugin",new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_templateimport");
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.setCustomParam("templateId", id);
        showParameter.setCaption(String.format(ResManager.loadKDString("%s模板公式导入","MultiViewTemplateProcess_115","fi-bcm-formplugin",new Object[0]),getMyTemTips()));
        showParameter.setCustomParam("importFormulas", true);
        if(isFromMyTemplate()) {
            showParameter.setCustomParam("orgId", getOrgMemId());
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importFormulas"));
        this.getView().showForm(showParameter);
    }

    private String getMyTemTips(){
        return isFromMyTemplate()?ResManager.loadKDString("我的","MyTemplateProcessPlugin_8","fi-bcm-formplugin",new Object[0]):"";
    }
    /**
     * Hook for subclasses; the defaults describe a plain template, with no my-template caption, no
     * org spread manager and an org member id of 0.
     */
    protected boolean isFromMyTemplate() {
        return false;
    }

    protected SpreadManager getOrgRptSpreadManager() {
        return null;
    }

    protected long getOrgMemId(){
        return 0;
    }



    /**
     * The current spread model is serialized into the template model before export, so edits not
     * yet saved are included.
     */
    private void exportFormulas() {
        TemplateModel templateModel = this.getTemplateModel();
        templateModel.setData(JsonSerializerUtil.toJson(this.getSpreadModel()));
        TemplateExportPlugin exportor = new TemplateExportPlugin();
        String modelSNumberById = MemberReader.findModelSNumberById(getModelId());
        // The file prefix is the model short number. For my-template it is also joined with "_"
        // and the org member number, e.g. model "M01" and org "ORG1" give "M01_ORG1".
        String prefis = modelSNumberById;
        if(isFromMyTemplate()) {
            prefis = modelSNumberById + "_" + MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), getOrgMemId()).getNumber();
        }
        OpNameMultiLangEnumBridge tips =  isFromMyTemplate()? new OpNameMultiLangEnumBridge(
                "我的模板公式导出", "MultiViewTemplateProcess_122","fi-bcm-formplugin","My template export"):  new OpNameMultiLangEnumBridge(
                "模板公式导出", "MultiViewTemplateProcess_123","fi-bcm-formplugin","Template export");
        try {
            String url = exportor.exportFormulas(templateModel,
                    String.format(ResManager.loadKDString("%1$s_%2$s模板公式_","MultiViewTemplateProcess_110","fi-bcm-formplugin",new Object[0]),prefis ,getMyTemTips()), this.getOrgRptSpreadManager());
            // An empty URL skips the download, but the export is still logged as successful.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_templatelist", "47150e89000000ac");
            }
            writeOperationLog(tips,templateModel.getNumber(), templateModel.getName(),ResManager.loadKDString("操作成功。","MultiViewTemplateProcess_112","fi-bcm-formplugin",new Object[0]));
        }catch (Exception e){
            writeOperationLog(tips,templateModel.getNumber(), templateModel.getName(),ResManager.loadKDString("操作失败。","MultiViewTemplateProcess_113","fi-bcm-formplugin",new Object[0]));
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s模板公式导出失败，%2$s。","MultiViewTemplateProcess_114","fi-bcm-formplugin",new Object[0]),getMyTemTips(), ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10)));
        }
    }


    /**
     * Handles member view buttons; unknown keys are ignored.
     */
    private void handleMemberViewItemClickEvent(String itemKey) {
        switch (itemKey) {
            case "btn_areasetting":
                confirmSettingArea(ReportAreaEnum.FIX);
                break;
            case "btn_dimsetting":
                openFormPage("bcm_template_dimsetting", "callBack4DimSetting");
                break;
            case "btn_membsetting":
                if (!checkMembSettingConditional()) {
                    return;
                }
                // The area under the selection decides the dialog. An extend area runs the
                // extended-template dimension check, then opens the extend dialog. An analytical
                // area with a source model opens the analytical dialog. Anything else, including
                // no overlap, falls back to the rank setting. The inner breaks skip that fallback.
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e != null) {
                    PositionInfo positionInfo = this.getSpreadModel().getAreaManager()
                            .searchStorePositionInfo(e.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        TemplateExtendModelRefUtil.isExtTemplateCheckDimension(this.getTemplateModel(),
                                ResManager.loadKDString("设置拓展数据区域失败。请检查您的设置是否正确。",
                                        "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                        openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
                        break;
                    }
                    if (positionInfo != null && positionInfo.getAnalyPosInfo() != null && positionInfo.getAnalyPosInfo().getSourceModel() != null) {
                        openFormPage("bcm_analyreportrc_set", "callBack4AnalyMembSetting");
                        break;
                    }
                }
                openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
                break;
            case "btn_floatsetting":
                openFloatSetting();
                break;
            case "btn_analyfloatsetting":
                openFloatSetting_Analy();
                break;
            case "btn_seqsetting":
                openSeqSetting();
                break;
            case "btn_deletearea":
                handleDeleteAreaEvent();
                break;
            case "btn_extendareasetting":
                TemplateExtendModelRefUtil.isExtTemplateCheckDimension(this.getTemplateModel(),
                        ResManager.loadKDString("设置拓展数据区域失败",
                                "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                confirmSettingArea(ReportAreaEnum.EXTEND);
                break;
            case "btn_analyarea":
                confirmSettingArea(ReportAreaEnum.ANALY);
                break;
            case "btn_extendmembsetting":
                openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
                break;
            case "btn_extdatacalsetting":
                if (!checkMembSettingConditional()) {
                    return;
                }
                // The tip is shown unless the selection overlaps an area whose position info
                // carries extend info.
                boolean isShowTips = true;
                AreaRangeEntry e2 = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e2 != null) {
                    PositionInfo positionInfo = this.getSpreadModel().getAreaManager()
                            .searchStorePositionInfo(e2.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        isShowTips = false;
                        openFormPage("bcm_extarea_calsetting", "callBack4ExtDataCalSetting");
                    }
                }
                if (isShowTips) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置拓展数据区域。", "MultiViewTemplateProcess_81", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Any overlap with an existing data area stops the request and lists the overlapping ranges.
     * The "diminfo" cache entry is cleared before that check, so even a rejected attempt drops it.
     */
    private void confirmSettingArea(ReportAreaEnum areaEnum) {
        String selectorRect = getSelectorRect();
        // 非浮动区域在目前的处理下，不支持相交
        List<PositionInfo> positionInfoList = getOverlapPositions(selectorRect);
        this.getPageCache().remove("diminfo");
        if (!positionInfoList.isEmpty()) {
            List<String> areas = positionInfoList.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList());
            this.getView().showMessage(String.format(ResManager.loadKDString("所选区域已存在数据区域(%s)，请先删除后再新增，或选择其他区域新增。",
                    "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), areas));
            return;
        }
        switch (areaEnum) {
            // FLOAT falls through and opens the dialog as FIX, so both produce a fixed area here.
            case FIX:
            case FLOAT:
                openFloat("area", ReportAreaEnum.FIX);
                break;
            case EXTEND:
                // 先选择可以拓展的数据模型
                openFormPage("bcm_extdatamodel_select", "callBack4ExtendAreaSetting");
                break;
            case ANALY:
                openFloat("area", ReportAreaEnum.ANALY);
                break;
            default:
                break;
        }
    }

    private void handleCrossViewItemClickEvent(String itemKey) {
        SpreadSelector spreadSelector = this.getSpreadSelector();

        // Clear, restore and modify are rejected up front for cells inside an extend area, before
        // any case runs.
        if (isExtDataAreaRanage(spreadSelector.getRangePosition())
                && Arrays.asList("btn_clearcross", "btn_restorecross", "btn_modifycross").contains(itemKey)) {
            throw new KDBizException(ResManager.loadKDString("选定单元格位于拓展数据区域内，无法修改成员组合。",
                    "MultiViewTemplateProcess_101", "fi-bcm-formplugin", new Object[0]));
        }

        switch (itemKey) {
            case "btn_clearcross":
                checkIsInDynaScopeModify();
                handleDimCrossSetting(true);
                break;
            case "btn_restorecross":
                checkIsInDynaScopeModify();
                handleDimCrossSetting(false);
                break;
            case "btn_modifycross":
                // Modification is refused where the start cell's range has a float setting.
                // Otherwise the start position is cached as "f7select" for the dialog that
                // follows.
                boolean can = TemplateFloatUtil.checkIfCanChangeMember(
                        TemplateFloatUtil.getPositionInfobyCell(this.getSpreadModel(), spreadSelector.getStartPosition()),
                        spreadSelector.getStartPosition());
                if (!can) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前范围设置了浮动，不允许修改组合。",
                                    "MultiViewTemplateProcess_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.getPageCache().put("f7select", spreadSelector.getStartPosition());
                handleModifyCrossSetting();
                break;
            default:
                break;
        }
        // The selector is re-cached after every handled key, including unknown ones. It is not
        // reached on the early return or when an exception is thrown.
        getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(spreadSelector));
    }



}
