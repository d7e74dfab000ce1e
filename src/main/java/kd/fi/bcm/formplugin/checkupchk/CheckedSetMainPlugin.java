/*
 * Drives the main editing page for a check-formula setting, keeping the working ChkFormulaModel
 * both in the checkmodel field and serialized in the page cache. On creation it embeds three child
 * forms into tabs, each seeded with a serialized copy of the model. Toolbar clicks are turned into
 * CommandParam messages sent to those child pages, and commands coming back are dispatched in
 * dealMsg. A save checks permissions, rebuilds the setting record with its formulas and effective
 * periods, and replaces the stored record inside one transaction. Adding a level resets the model,
 * lets the user edit its basic info in a modal, then opens the result in a new tab and closes this
 * page.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LangMapUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 设置主页面
 **/
public class CheckedSetMainPlugin extends AbstractBaseFormPlugin implements MainPage {

    // 勾稽公式模型
    protected ChkFormulaModel checkmodel;

    /**
     * Operation name written to the operation log when saveModel stores a model that is not
     * flagged as edit.
     */
    private OpNameMultiLangEnumBridge getOperationSave() {
        return new OpNameMultiLangEnumBridge("新增保存", "CheckedSetMainPlugin_0", "fi-bcm-formplugin",
                "Add Save");// 新增保存
    }

    /**
     * Operation name written to the operation log when saveModel stores a model flagged as edit.
     */
    private OpNameMultiLangEnumBridge getOperationModifySave() {
        return new OpNameMultiLangEnumBridge("修改保存", "CheckedSetMainPlugin_5", "fi-bcm-formplugin",
                "Update Save");// 修改保存
    }

    /**
     * Localized status text passed to both operation-log writes at the end of saveModel.
     */
    private String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功","CheckedSetMainPlugin_1","fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Hooks the toolbar so that itemClick receives the bar_save, bar_base, bar_itemaddlevel and
     * bar_close keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each child tab receives the same current model, so all three start from one state.
        showFromView("base", "bcm_checkedbasicinfo");
        showFromView("spreadpanel", "bcm_chksettingrpt");
        showFromView("formula", "bcm_checkedformula");
        // Snapshot of the model as the page opened; bar_close and the confirm branches of dealMsg
        // compare against it to detect unsaved edits, and saveModel refreshes it after a
        // successful write.
        getPageCache().put("oldCheckModel", toByteSerialized(getChkFormulaModel()));
        String operaType = (String) getView().getFormShowParameter().getCustomParams().get("operation");
        // In add mode adding a level stays disabled until the first successful save, where
        // saveModel enables it again.
        if ("add".equals(operaType)) {
            getView().setEnable(false, "bar_itemaddlevel");
        }

        // 校验组织设置
        String orgId = this.getFormCustomParam("org").toString();
        // The org custom param must be present and numeric, or toString or parseLong throws. When
        // checkOrg rejects the org, the page becomes view-only: save and add level are hidden, and
        // the isNotCreateOrg flag lets bar_close close without asking.
        if (!CheckedSettingUtil.checkOrg(getModelId(), getChkFormulaModel().getOrg(), Long.parseLong(orgId))) {
            getView().showTipNotification(ResManager.loadKDString("非当前组织创建的勾稽关系，不允许修改。", "CheckedSetMainPlugin_2", "fi-bcm-formplugin"));
            getView().setVisible(false, "bar_save", "bar_itemaddlevel");
            getPageCache().put("isNotCreateOrg", "true");
        }
    }

    /**
     * 初始化页签
     *
     * @param tab  页签id
     * @param form 页面
     */
    private void showFromView(String tab, String form) {
        // Embeds one child form into the tab container named by tab, under the page id that
        // getPageIdAndCache returns for that form.
        FormShowParameter formShowParameter = new FormShowParameter();
        String pageId = getPageIdAndCache(getPageCache(), form);

        // 判断打开形式
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(pageId);
        // The child inherits every custom param of this page, then checkmodel is overwritten with
        // the current model rather than the one the page was opened with.
        formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("checkmodel", toByteSerialized(getChkFormulaModel()));
        this.getView().showForm(formShowParameter);
    }

    private void showBaseInfo(ChkFormulaModel model) {// 将数据库查到的基本信息传入
        // The page id is derived from this page's id, so there is at most one base-info modal per
        // main page; a repeated bar_base click activates the open one instead of opening another.
        String pageId = "chkBaseInfo-" + this.getView().getPageId();

        IFormView baseInfoView = this.getView().getView(pageId);

        if (baseInfoView == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(pageId);

            // 判断打开形式
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chkinfosubpage");
            formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            formShowParameter.setCustomParam("checkmodel", toByteSerialized(model));

            // The action id equals the form id; closedCallBack matches on it to pick up the edited
            // model.
            CloseCallBack cb = new CloseCallBack(this, "bcm_chkinfosubpage");
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);

        } else {
            baseInfoView.activate();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Restores the parent page id from the pageId custom param when one was passed in.
        if (this.getFormCustomParam("pageId") != null) {
            // 回填ParentPageId
            this.getView().getFormShowParameter().setParentPageId((String) this.getFormCustomParam("pageId"));
        }
        // A number taken from the code rule is handed back when the page closes unsaved (see
        // isNeedRecycleNumber) and the model is not an existing record being edited.
        if (this.isNeedRecycleNumber() && !this.getChkFormulaModel().isEdit()) {
            CodeRuleUtil.recycleCodeRuleNumber("bcm_chkformulasetting", this.getChkFormulaModel().getNumber());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only returns from the base-info modal that carry data are handled; closing it without
        // returned data leaves the model as it was.
        if ("bcm_chkinfosubpage".equals(key) && closedCallBackEvent.getReturnData() != null) {
            ChkFormulaModel model = (ChkFormulaModel) getReturnData(closedCallBackEvent);
            //addlevelFlag为1表示添加层级操作，更换窗口打开
            if ("1".equals(getPageCache().get("addlevelFlag"))) {
                ChkFormulaModel newCkm = initAddLevelChkFormulaModel(model, 2);
                openNewTabForAddLevel(newCkm);
                this.getView().close();
                return;
            }
            //设置当前勾稽关系为编辑状态
            if (QueryServiceHelper.exists("bcm_chkformulasetting", model.getId())) { // 编辑
                model.setEdit(true);
            }
            //如果组织改变了就更新基础信息页面
            if (model.getOrg() != getChkFormulaModel().getOrg()) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo", "changeOrg", model);
                sendMsg(this.getView(), com);
            }
            if (model.isLink() != getChkFormulaModel().isLink()) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo", "changeIsLink", model);
                sendMsg(this.getView(), com);
            }
            // Writes the page cache only; getChkFormulaModel still prefers the checkmodel field
            // over this cache entry while the field is set.
            cacheChkFormulaModel(model);
            // 如果有多套报表
            if (CollectionUtils.isNotEmpty(model.getMultiTemplate())) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_chksettingrpt", "changeTmp", model);
                sendMsg(this.getView(), com);
            }
        }
    }

    /**
     * 初始化添加层级时传参到新窗口的 Model
     *
     * @param model  参考的Model
     * @param opttype 操作方式: 点击按钮、点击弹框是、编辑页的点击是否ok
     */
    private ChkFormulaModel initAddLevelChkFormulaModel(ChkFormulaModel model, int opttype) {
        // Always copies model id, number and org, forces enabled status and uses id 0 so the later
        // save treats it as a new record.
        ChkFormulaModel newCkm = new ChkFormulaModel();
        newCkm.setId(0L); // 保存时会判断新增还是编辑
        newCkm.setModelId(model.getModelId());
        newCkm.setNumber(model.getNumber());
        newCkm.setOrg(model.getOrg());
        newCkm.setStatus(CHKFormulaStatusEnum.enable.getIndex()); // 默认启用
        // Only opttype 2, the path taken after editing basic info, carries over name, tolerance,
        // effect type, templates, schemes, effective periods, stages, description and link flag;
        // with 0, as addLevel(0) passes, those stay unset.
        if (opttype == 2){
            newCkm.setName(model.getName());
            newCkm.setAllowamount(model.getAllowamount());
            newCkm.setChkeffecttype(model.getChkeffecttype());
            newCkm.setUmtemp(model.getUmtemp());
            newCkm.setMultiTemplate(model.getMultiTemplate());
            newCkm.setMulCslscheme(model.getMulCslscheme());
            newCkm.setEffectivePeriod(model.getEffectivePeriod());
            newCkm.setPeriodTxt(model.getPeriodTxt());
            newCkm.put("effectivedata", model.get("effectivedata"));
            newCkm.setMulStage(model.getMulStage());
            newCkm.setDescription(model.getDescription());
            newCkm.setIsLink(model.isLink());
        }
        return newCkm;
    }

    /**
     * 添加层级时，新建一个tab，根据传参初始化
     *
     * @param newCkm Model
     */
    private void openNewTabForAddLevel(ChkFormulaModel newCkm) {
        IFormView parentView = getView().getParentView();
        FormShowParameter showParameter = new FormShowParameter();// 定义表单参数
        Map<String, Object> params = new HashMap<>(16);
        // Copies this page's custom params, such as org and operation, so the new page is opened
        // in the same context, then replaces checkmodel with the new model.
        params.putAll(getView().getFormShowParameter().getCustomParams());
        params.put("checkmodel", toByteSerialized(newCkm));
        // The temp param is added only when the template list is non-null.
        if (newCkm.getMultiTemplate() != null) {
            params.put("temp", toByteSerialized(newCkm.getMultiTemplate()));
        }

        showParameter.setFormId("bcm_checkedmainpage");

        // 获取新pageid
        String pageId = "bcm_checkedmainpage" + UUID.randomUUID().toString().replace("-", "");
        showParameter.setPageId(pageId);
        showParameter.setCustomParams(params);
        // The new tab is shown on the parent view, and sendFormAction then forwards the parent's
        // queued actions, since this request belongs to the current view.
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, showParameter);
        parentView.showForm(showParameter);
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Stamps createTime on the cached model and asks the basic-info page to save; persistence
        // itself happens in saveModel when a saveModel command reaches dealMsg.
        if ("bar_save".equals(key)) { // 保存
            ChkFormulaModel chkFormulaModel = getChkFormulaModel();
            chkFormulaModel.setCreateTime(TimeServiceHelper.now());
            CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo", "saveModel", getChkFormulaModel());
            sendMsg(this.getView(), com);
        }
        if ("bar_base".equals(key)) {
            showBaseInfo(getChkFormulaModel());
        }
        // The formula page decides how to continue; dealMsg handles the addLevel and
        // addlevelConfirm commands that follow.
        if ("bar_itemaddlevel".equals(key)) { // 添加层级
            CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedformula", "addLevel", getChkFormulaModel());
            sendMsg(this.getView(), com);
        }
        if ("bar_close".equals(key)) { // 关闭
            // View-only pages for another org close at once, with no change check.
            if (Boolean.parseBoolean(getPageCache().get("isNotCreateOrg"))) {
                this.getView().close();
                return;
            }
            // Compares the byte-serialized model with the snapshot; any difference asks whether to
            // save, otherwise the basic-info page gets a closed command so it can run its own
            // check.
            if (!toByteSerialized(getChkFormulaModel()).equals(getPageCache().get("oldCheckModel"))) {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closedConfirm", this));
            } else {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo", "closed", getChkFormulaModel());
                sendMsg(this.getView(), com);
            }
        }

    }

    /**
     * Option 0 takes a fresh number and opens the new tab straight away, leaving this page open.
     * Option 1 first requests a save, then does the same as option 2: it resets the current model
     * for a new level and opens the base-info modal, and closedCallBack finishes the flow. Other
     * values do nothing.
     */
    private void addLevel(int opt) {
        //OPT=0表示不保存直接执行添加层级操作
        if (opt == 0) {
            ChkFormulaModel ckm = getChkFormulaModel();
            // The fresh number is also written into this page's own model before being copied into
            // the new one.
            ckm.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime"));
            ChkFormulaModel newCkm = initAddLevelChkFormulaModel(ckm, 0);
            openNewTabForAddLevel(newCkm);
        } else if (opt == 1 || opt == 2) {//OPT=1表示先保存再执行添加层级操作
            if (opt == 1) {
                CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo", "saveModel", getChkFormulaModel());
                sendMsg(this.getView(), com);
            }
            ChkFormulaModel model = getChkFormulaModel();
            // Read by closedCallBack to tell an add-level return from a plain edit of basic info.
            getPageCache().put("addlevelFlag", "1");
            // These resets change the instance held by the checkmodel field, so this page's model
            // now describes the new level: blank name, new number, id 0, default effect type, zero
            // tolerance, no templates and no base scheme.
            model.setName("");
            model.setNumber(CodeRuleUtil.getCodeRuleNumber("bcm_chkformulasetting", "createtime"));
            model.setId(0L);
            model.setChkeffecttype(CHKCheckEffectEnum.TipAndNotReport.getIndex());
            model.setAllowamount(0.0);
            model.setMultiTemplate(new ArrayList<>(0));
            // 取消基准方案勾选
            model.setMulCslscheme(null);
            showBaseInfo(model);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("saveModel".equals(com.getOperation())) {
            saveModel(com);
        } else if ("addLevel".equals(com.getOperation())) {
            // The first parameter must be an Integer for this unboxing cast; 0, 1 or 2 select the
            // addLevel path. The button then stays disabled until a save enables it again.
            int opt = (int) com.getParam().get(0);
            addLevel(opt);
            getView().setEnable(false, "bar_itemaddlevel");
        } else if ("closedConfirm".equals(com.getOperation())) {
            // A String parameter simply repeats the prompt. Otherwise the parameter's text is
            // compared with the snapshot's text: any difference prompts, and equal text closes the
            // page.
            if (com.getParam().get(0) instanceof String) {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closedConfirm", this));
            } else {
                String newFormula = com.getParam().get(0).toString();
                String oldFormula = deSerializedBytes(getPageCache().get("oldCheckModel")).toString();
                if (newFormula != null && !newFormula.equals(oldFormula)) {
                    this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closedConfirm", this));
                } else {
                    this.getView().close();
                }
            }
        } else if ("addlevelConfirm".equals(com.getOperation())) {
            // Same comparison as for closing, but an unchanged model goes straight to addLevel(2)
            // with no save.
            if (com.getParam().get(0) instanceof String) {
                this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addlevelConfirm", this));
            } else {
                String newFormula = com.getParam().get(0).toString();
                String oldFormula = deSerializedBytes(getPageCache().get("oldCheckModel")).toString();
                if (newFormula != null && !newFormula.equals(oldFormula)) {
                    this.getView().showConfirm(ResManager.loadKDString("勾稽公式已变化，是否需要保存？", "CheckedSetMainPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addlevelConfirm", this));
                } else {
                    addLevel(2);
                }
            }
        }
    }

    /**
     * 保存model
     *
     * @param com 参数
     */
    private void saveModel(CommandParam com) {
        // Permission is checked before anything else; a zero result without root permission on the
        // model throws, so nothing is written.
        int permission = PermissionServiceHelper.checkPermission(getUserId(), "bcm_model", this.getModelId(),
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), "bcm_checkuplist",
                "4715a0df000000ac");
        if(permission==0 && !MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))
                ) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "CheckedSetMainPlugin_8","fi-bcm-formplugin"));
        }

        // A String parameter is shown as an error and nothing is saved.
        if (com.getParam().get(0) instanceof String) {
            this.getView().showErrorNotification(com.getParam().get(0).toString());
        } else {
            ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
            // 判断是否维度组合过大
            if (ChkCheckServiceHelper.isCheckDimCombOver(model)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前勾稽设置可能产生较多数据，在校验时会花费较长时间，建议缩小或者减少适用维度范围。",
                        "CheckedSetMainPlugin_6", "fi-bcm-formplugin"));
                return;
            }
            // 保存多套报表
            DynamicObjectCollection doc = new DynamicObjectCollection();
            List<MultiTemplateModel> multiTemplateModels = model.getMultiTemplate();
            if (CollectionUtils.isNotEmpty(multiTemplateModels)) {
                // Maps template number to id for the model's current templates; a number found
                // there wins over the id stored in the model, and otherwise the stored getTempId
                // is used.
                Map<String,Long> tempNumberid = getTempIdMap(multiTemplateModels);
                for (MultiTemplateModel multiTemplateModel : multiTemplateModels) {
                    // A blank setting object is created only to obtain the row type of its
                    // multitemplate collection; each row gets a fresh global id.
                    DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
                    DynamicObject dynamicObject = new DynamicObject(
                            chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(), DB.genGlobalLongId());
                    long tid = tempNumberid.containsKey(multiTemplateModel.getNumber()) ? tempNumberid.get(multiTemplateModel.getNumber()) :
                            multiTemplateModel.getTempId();
                    DynamicObject dybase = new DynamicObject(multiTemplateModel.getBasetype(),tid);
                    dynamicObject.set("fbasedataid",dybase);
                    doc.add(dynamicObject);
                }
            }

            DynamicObject oo = model.genDynamicObject();
            oo.set("name", model.getMultiLangName());
            // The template rows are built in every case but attached only when umtemp is true;
            // otherwise the collection is stored empty.
            if (model.getUmtemp()) {
                oo.set("multitemplate", doc);
            } else {
                oo.set("multitemplate", new DynamicObjectCollection());
            }
            // Stage rows are recreated with new ids, copying only fbasedataid; an empty or null
            // list clears the stages.
            if (CollectionUtils.isNotEmpty(model.getMulStage())) {
                DynamicObjectCollection mulStage = new DynamicObjectCollection();
                model.getMulStage().forEach(c -> {
            		DynamicObject dynamicObject = new DynamicObject(c.getDynamicObjectType(), DB.genGlobalLongId());
                	dynamicObject.set("fbasedataid", c.get("fbasedataid"));
            		mulStage.add(dynamicObject);
                });
                oo.set("mulstage", mulStage);
            } else {
                oo.set("mulstage", new DynamicObjectCollection());
            }
            // When isDistcslscheme is true, getMulCslscheme must return a non-null list; the
            // scheme rows are rebuilt the same way as the stages.
            if (model.isDistcslscheme()) {
                DynamicObjectCollection mulCslscheme = new DynamicObjectCollection();
                model.getMulCslscheme().forEach(c -> {
                    DynamicObject dynamicObject = new DynamicObject(c.getDynamicObjectType(), DB.genGlobalLongId());
                    dynamicObject.set("fbasedataid", c.get("fbasedataid"));
                    mulCslscheme.add(dynamicObject);
                });
                oo.set("mulcslscheme", mulCslscheme);
            } else {
                oo.set("mulcslscheme", new DynamicObjectCollection());
            }

            //保存的时候将代码格式的勾稽公式转换成中文格式的勾稽公式
            long modelid = getModelId();
            // Reads lformulatemp, rformulatemp and comparetype from oo, so it must run after
            // genDynamicObject and before the record is written.
            changeFormula(modelid, oo);
            // 保存有效年期
            saveEffectiveInfo(oo, model);
            oo.set("vrangetxt", ChkCheckServiceHelper.buildChkScope(model));
            oo.set("vfixdimtxt", ChkCheckServiceHelper.buildChkSuitDim(model));
            oo.set("modifier", RequestContext.getOrCreate().getUserId());
            oo.set("modifytime", TimeServiceHelper.now());
            // Checks the number against the other settings of this model, passing the model's own
            // id, before the transaction opens.
            CheckedFormulaUtil.existsFormula("number", model.getNumber(), ResManager.loadKDString("编码", "CheckedSetMainPlugin_9", "fi-bcm-formplugin"), model.getId(), getModelId());
            // Replaces the stored record as a whole: the row with oo's primary key is deleted,
            // then oo is saved, for example deleting id 123 and inserting the rebuilt 123 with all
            // child collections. Any failure marks rollback and rethrows, so the old record stays.
            try (TXHandle tx = TX.required("bcm_chkformulasetting_save")) {
                try {
                    BusinessDataWriter.delete(oo.getDataEntityType(), new Object[]{oo.getPkValue()});
                    SaveServiceHelper.save(oo.getDataEntityType(), new Object[]{oo});
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }

            //已保存，不再回收单号
            getPageCache().put("needRecycleNumber", "false");
            // Cache, field and snapshot are all refreshed, so an immediate bar_close sees no
            // change.
            cacheChkFormulaModel(model);
            checkmodel = model;
            getPageCache().put("oldCheckModel", toByteSerialized(getChkFormulaModel()));
            getView().setEnable(true, "bar_itemaddlevel");
            this.getPageCache().remove("ismodifer");
            // The edit flag chooses both the logged operation and the success message.
            if (model.isEdit()) {
                writeOperationLog(getOperationModifySave(),oo.getString("number"),oo.getString("name"),getOperationStstusSuccess());
                this.getView().showSuccessNotification(ResManager.loadKDString("勾稽公式设置已更新。请重新执行勾稽检查，以更新检查结果。", "CheckedSetMainPlugin_7", "fi-bcm-formplugin"));
            } else {
                writeOperationLog(getOperationSave(),oo.getString("number"),oo.getString("name"),getOperationStstusSuccess());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckedSetMainPlugin_3", "fi-bcm-formplugin"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // closedConfirm answered Yes saves and keeps the page open. For addlevelConfirm, Yes saves
        // then resets for a new level through addLevel(1), and No opens a new tab without saving.
        // Any other case, including closedConfirm answered No, closes the page.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("closedConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            ChkFormulaModel chkFormulaModel = getChkFormulaModel();
            chkFormulaModel.setCreateTime(TimeServiceHelper.now());
            CommandParam com = new CommandParam("bcm_checkedmainpage", "bcm_checkedbasicinfo", "saveModel", getChkFormulaModel());
            sendMsg(this.getView(), com);
        } else if ("addlevelConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                addLevel(1);
            } else {
                addLevel(0);
            }
        } else {
            this.getView().close();
        }
    }

    /**
     * 根据模型ID,集合编号 查询出<编码,ID>
     *
     * @param tmps
     * @return
     */
    private Map<String, Long> getTempIdMap(List<MultiTemplateModel> tmps) {
        // Collects the numbers of the given templates, one per entry, for the in filter.
        List<String> numbers = new ArrayList<>(tmps.size());
        for (MultiTemplateModel multiTemplateModel : tmps) {
            numbers.add(multiTemplateModel.getNumber());
        }

        // Limits the query to this model, template types "0" and "1" and version number 1.0.
        QFilter ft = new QFilter("model", "=", this.getModelId()).and(new QFilter("number", "in", numbers))
                .and(new QFilter("templatetype", "in", new String[] { "0", "1" })
                        .and("versionnumber", "=", new BigDecimal("1.0")));

        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id,number",
                new QFilter[] { ft });
        Map<String, Long> result = new HashMap<>();
        // A null cache result gives an empty map; a repeated number keeps the last id loaded.
        if (doc != null) {
            for (DynamicObject obj : doc.values()) {
                result.put(obj.getString("number"), obj.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 保存有效年期
     *
     * @param oo
     * @param model
     */
    private void saveEffectiveInfo(DynamicObject oo, ChkFormulaModel model) {
        // With an effectivedata map on the model the util writes it. Without one, the existing
        // periods of the stored record with the same key are copied onto oo, because the later
        // delete-then-save would otherwise drop them.
        Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) model.get("effectivedata");
        if (effectiveMap != null) {
            EffectiveYearPeriodUtil.saveEffectiveInfo(oo, effectiveMap);
        } else {
            Object pkValue = oo.getPkValue();
            if (pkValue != null) {
                DynamicObject chkdy = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bcm_chkformulasetting",
                        "effective.seq, effective.applytype, effective.yearscope, "
                                + "effective.effectiveyear, effective.effectiveperiod");
                if (chkdy != null) {
                    DynamicObjectCollection effectiveDys = chkdy.getDynamicObjectCollection("effective");
                    if (!effectiveDys.isEmpty()) {
                        DynamicObjectCollection effectives = oo.getDynamicObjectCollection("effective");
                        DynamicObjectType effectiveType = effectives.getDynamicObjectType();
                        // Each stored row is copied field by field; year and period are taken as
                        // the ids of the referenced objects.
                        for (DynamicObject dy : effectiveDys) {
                            DynamicObject effective = new DynamicObject(effectiveType);
                            effective.set("seq", dy.getInt("seq"));
                            effective.set("applytype", dy.getString("applytype"));
                            effective.set("yearscope", dy.getString("yearscope"));
                            effective.set("effectiveyear", dy.getLong("effectiveyear.id"));
                            effective.set("effectiveperiod", dy.getLong("effectiveperiod.id"));
                            effectives.add(effective);
                        }
                    }
                }
            }
        }

    }

    /**
     * 如果没有过保存，就回收单号
     *
     * @return
     */
    private boolean isNeedRecycleNumber() {
        // A missing flag counts as true; only an explicit false set by saveModel stops recycling,
        // e.g. null gives true, "true" gives true and "false" gives false.
        return this.getPageCache().get("needRecycleNumber") == null
                || Boolean.parseBoolean(this.getPageCache().get("needRecycleNumber"));
    }

    /**
     * 保存的时候将代码格式的勾稽公式转换成中文格式的勾稽公式
     */
    private void changeFormula(long modelid, DynamicObject oo) {
        // Loads the model's display settings: type 1 is the Chinese view and type 2 the code view,
        // and if several share a type the last one loaded wins.
        QFilter qFilter = new QFilter("model", "=", modelid);
        DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims",
                new QFilter[] { qFilter });
        DynamicObject vSetting = null;
        DynamicObject chineseSettring = null;
        for (DynamicObject dot : settings) {
            if (dot.getInt("type") == 1) { //1中文视图的配置
                chineseSettring = dot;
            }
            if (dot.getInt("type") == 2) { //2代码视图的配置
                vSetting = dot;
            }
        }
        //选择的维度放入这个集合
        List<String> dimList = new ArrayList<>();
        if (chineseSettring != null) {
            dimList.addAll(Arrays.asList(chineseSettring.getString("selectdims").split(";")));
        }
        if (vSetting != null) {
            dimList.addAll(Arrays.asList(vSetting.getString("selectdims").split(";")));
        }
        if (dimList.isEmpty()) {
            dimList.add(DimTypesEnum.ACCOUNT.getNumber());
        }
        //查询模型下的可取值的固定模板和动态模板
        QFilter typeFilter = new QFilter("templatetype", "in",
                Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),
                        String.valueOf(TemplateTypeEnum.DYNA.getType())));
        QFilter stsFilter = new QFilter("status", "=", "1");
        DynamicObject[] templateArray = BusinessDataServiceHelper.load("bcm_templateentity", "number,name",
                new QFilter[] { qFilter, typeFilter, stsFilter }, "versionnumber desc");

        DynamicObjectCollection templates = new DynamicObjectCollection();
        if (templateArray != null) {
            templates.addAll(Arrays.asList(templateArray));
        }
        // The code-view formula is left side plus comparison symbol plus right side, both sides
        // translated in mode 2 with the code-view setting; the mixed formula uses mode 1, the
        // Chinese setting and "mix".
        String right = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("rformulatemp"), modelid, 2, vSetting,
                templates);
        //代码格式的勾稽公式
        String vFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 2, vSetting,
                templates) + ChkFormulaServiceHelper.changeNum2Symbol(oo.getString("comparetype")) + right;
        //中文格式的勾稽公式
        String mixFormula = ChkFormulaServiceHelper.tranFormulasQuick(oo.getString("lformulatemp"), modelid, 1,
                chineseSettring, templates, "mix") + ChkFormulaServiceHelper
                .changeNum2Symbol(oo.getString("comparetype")) + ChkFormulaServiceHelper
                .tranFormulasQuick(oo.getString("rformulatemp"), modelid, 1, chineseSettring, templates, "mix");
        oo.set("vformula", vFormula);
        oo.set("mformula", mixFormula);

        // chineseformula gets one translated text for each enabled language.
        List<Lang> langList = LanguageUtil.getCurrentEnvEnableLang();
        LocaleString chineseFormulaLocale = buildChineseFormulaLocale(oo.getString("lformulatemp"),
                oo.getString("rformulatemp"), oo.getString("comparetype"), modelid, chineseSettring, templates,
                langList);
        oo.set("chineseformula", chineseFormulaLocale);

    }

    private LocaleString buildChineseFormulaLocale(String lFormula, String rFormula, String compareType, long modelid,
            DynamicObject displaySetting, DynamicObjectCollection templates, List<Lang> langList) {
        // The comparison symbol is resolved once and placed between the translated left and right
        // sides for every language, keeping language order; an empty language list yields an empty
        // map, and zh_CN is passed as the base language.
        String compareSymbol = ChkFormulaServiceHelper.changeNum2Symbol(compareType);
        Map<Lang, String> langMap = new LinkedHashMap<>(16);
        // 后台按启用的语言生成多语言公式
        for (Lang lang : langList) {
            String left = ChkFormulaServiceHelper.tranFormulasQuick(lFormula, modelid, 1, displaySetting, templates, lang);
            String right = ChkFormulaServiceHelper.tranFormulasQuick(rFormula, modelid, 1, displaySetting, templates, lang);
            langMap.put(lang, left + compareSymbol + right);
        }
        return LangMapUtil.toLocaleString(langMap, Lang.zh_CN);

    }

    /**
     * 取模型
     *
     * @return
     */
    protected ChkFormulaModel getChkFormulaModel() {
        // Lookup order is field, then page cache, then the checkmodel custom param, then a new
        // empty model. Only the cache-miss path writes the cache. For example, on a new page with
        // no param an empty model is created and cached, and a later request with the field unset
        // deserializes it.
        if (checkmodel != null) {// 先取变量的
            return checkmodel;
        }
        String serial = getPageCache().get("checkmodel");
        Predicate<String> p = StringUtils::isEmpty;
        if (p.test(serial)) {// 如果缓存的没有，再取动态参数
            serial = (String) getFormCustomParam("checkmodel");
            if (!p.test(serial)) {// 如果取到动态参数里的
                checkmodel = ((ChkFormulaModel) deSerializedBytes(serial));
            } else {
                checkmodel = new ChkFormulaModel();// 都没有就new
            }
            // 放缓存
            getPageCache().put("checkmodel", toByteSerialized(checkmodel));
        } else {// 否则将缓存的取出即可
            checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
        }
        return checkmodel;
    }

    /**
     * 缓存model
     */
    protected void cacheChkFormulaModel(ChkFormulaModel model) {
        // Updates only the cache entry; the checkmodel field keeps its current value.
        getPageCache().put("checkmodel", toByteSerialized(model));
    }
}
