/*
 * Drives the report-template list page: the model picker, a tree of template catalogs or cycle
 * tables, a list of templates, and the toolbar actions on the selected rows. The page cache holds
 * the shared state: KEY_MODEL_ID, currentview (templateview or cycletableview), the focused tree
 * node, the history-hiding flag and the permission flags. Toolbar clicks go through itemClick,
 * which either works on the selected rows directly or opens a dialog or background job. Dialog
 * results come back through closedCallBack or confirmCallBack, keyed by action id, which finish
 * the work, for example delete after confirmation or status reset after parameters are chosen.
 * Most operations end by writing one operation log entry per affected template through
 * writeTemplateLog.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TempCatalogMembScopeUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateDeleteUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * List plugin for the template entity; getBizEntityNumber names that entity. Most state is kept in
 * the page cache rather than in fields, so it survives between separate requests on the same page.
 */
public class TemplateListPlugin extends AbstractTemplateListPlugin implements IRefreshList {

    /**
     * Close-callback id of the template import dialog; closedCallBack only refreshes the bill list
     * for it.
     */
    private static final String IMPORTDATABACK = "importdataback";

    /**
     * Action id matched in closedCallBack to log a template move; the moved rows are read back
     * from the page cache key "selectData" as a serialized ListSelectedRowCollection.
     */
    private static final String MOVEBACK = "bcm_templatemove";

    /**
     * Serves both as the toolbar key and as the close-callback id of the version list dialog, so
     * the returned template id is opened for editing and logged in closedCallBack.
     */
    private static final String BTN_VERSION = "btn_version";
    private static final String MODEL = "model";
    private static final String MODELBD = "modelbd";
    private static final String SEQUENCE = "sequence";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String TEMPLATE = "template";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String GROUP = "group";
    private static final String VERSION_NUMBER = "versionnumber";
    /**
     * Key of the toolbar item that hides history versions; the opposite item is btn_showhistory,
     * and showBtnhistory keeps exactly one of the two visible.
     */
    private static final String BTN_HIDEHISTORY = "btn_hidehistory";
    /**
     * Page-cache key whose presence, not its value, tells getTemplateIdsQFilter to drop older
     * versions from the list.
     */
    private static final String IS_HIDEHISTORY = "isHideHistory";
    /**
     * One confirm callback id shared by all four delete confirmations in deleteTemplate;
     * confirmCallBack acts on it only when the user answers Yes.
     */
    private static final String DELETE_TEMPLATE_CONFIRM = "deletetemplate_comfirm";
    /**
     * Key of the commit-version button; its visibility follows the model parameter CM069 in
     * showOrHideBtn.
     */
    public static final String BTN_COMMITVERSIONSET = "btn_commitversionset";

    /**
     * Each of these helpers builds a new multilingual operation name or loads a localized string
     * on every call, so log text follows the current user's language; they are used as the
     * operation and status parts of template log entries.
     */
    private static final OpNameMultiLangEnumBridge getOperationDel() {
        return new OpNameMultiLangEnumBridge("删除", "TemplateListPlugin_0", "fi-bcm-formplugin", "delete");
    }

    private static final OpNameMultiLangEnumBridge getOperationViewe() {
        return new OpNameMultiLangEnumBridge("查看", "TemplateListPlugin_1", "fi-bcm-formplugin", "check");
    }

    private static final String getOperationCopy() {
        return ResManager.loadKDString("复制", "TemplateListPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static final OpNameMultiLangEnumBridge getOperationExport() {
        return new OpNameMultiLangEnumBridge("模板导出", "TemplateListPlugin_3", "fi-bcm-formplugin", "Template Export");
    }
    
    private static final OpNameMultiLangEnumBridge getOperationFormulaExport() {
        return new OpNameMultiLangEnumBridge("模板公式导出", "TemplateListPlugin_22", "fi-bcm-formplugin", "Formula Export");
    }
    
    private static final String getOperationExportMem() {
        return ResManager.loadKDString("成员组合导出", "TemplateListPlugin_26", "fi-bcm-formplugin", new Object[0]);
    }

    private static final OpNameMultiLangEnumBridge getOperationVersion() {
        return new OpNameMultiLangEnumBridge("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin", "Versioning");
    }

    private static final OpNameMultiLangEnumBridge getOperationReset() {
        return new OpNameMultiLangEnumBridge("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin", "Reset Status");
    }

    private static final OpNameMultiLangEnumBridge getOperationRepeat() {
        return new OpNameMultiLangEnumBridge("清除重复记录", "TemplateListPlugin_90", "fi-bcm-formplugin", "Clear Duplicatedata");
    }

    /**
     * Success and failure texts used as the suffix of each template log entry; statusControl,
     * copy, export and reset pick one per template.
     */
    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "TemplateListPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "TemplateListPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    private static final OpNameMultiLangEnumBridge getOperationDisadle() {
        return new OpNameMultiLangEnumBridge("禁用", "TemplateListPlugin_8", "fi-bcm-formplugin", "Disable");
    }

    private static final OpNameMultiLangEnumBridge getOperationAdle() {
        return new OpNameMultiLangEnumBridge("启用", "TemplateListPlugin_9", "fi-bcm-formplugin", "Enable");
    }

    private static final OpNameMultiLangEnumBridge getOperationMove() {
        return new OpNameMultiLangEnumBridge("移动", "TemplateListPlugin_10", "fi-bcm-formplugin", "move");
    }
    
    private static OpNameMultiLangEnumBridge getOperationAnalysisLink() {
        return new OpNameMultiLangEnumBridge("解析V公式联查成员", "TemplateListPlugin_71", "fi-bcm-formplugin", "Parse V formula");
    }
    
    private static final String getSyncFormulasReport() {
        return ResManager.loadKDString("模板公式同步报告（全量）", "TemplateListPlugin_84", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getSyncFormulas() {
        return ResManager.loadKDString("模板公式同步（全量）", "TemplateListPlugin_85", "fi-bcm-formplugin", new Object[0]);
    }

    // 获取模板分类根节点名称
    @Override
    protected String getRootName() {
        // Any currentview value other than cycletableview, including no value at all, selects the
        // template-catalog tree and its root caption.
        if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
            return ResManager.loadKDString("套表", "TemplateListPlugin_66", "fi-bcm-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[0]);
        }
    }

    // 获取模板分类过滤条件
    @Override
    protected QFilter getCatalogtypeQFilter() {
        if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
            // The condition 1 = 1 matches every row, so the cycle-table tree applies no
            // catalog-type restriction.
            return new QFilter("1", "=", 1);
        } else {
            // Takes the catalog-type filter from the base class and ORs in rows with parent.id 0,
            // so top-level catalog nodes stay in the tree whatever catalog type they carry.
            QFilter qFilter = super.getCatalogtypeQFilter();
            return qFilter.or("parent.id", "=", 0);
        }
    }

    /**
     * Entity behind the tree nodes: cycle tables in cycle-table view, template catalogs otherwise.
     * Permission class caching and isUsePermissionCross both depend on this choice.
     */
    @Override
    protected String getTemplateCataLogEntryEntity() {
        if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
            return "bcm_cycletable";
        } else {
            return "bcm_templatecatalog";
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The ordering is set after the base filter runs, so the order from TemplateUtil replaces
        // any ordering the base class set.
        super.setFilter(e);
        e.setOrderBy(TemplateUtil.getListEntryOrderBy(true));
    }

    @Override
    protected String getSelectFields() {
        // Cycle-table nodes carry a scenario while catalog nodes carry a catalog type; both keep
        // id, name, number and parent for building the tree.
        if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
            return "id,name,number,scenario,parent";
        } else {
            return "id,name,number,parent,catalogtype";
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // btn_stage is hidden when the inherited isRPT check holds; nothing in this file shows it
        // again.
        if (isRPT()) {
            this.getView().setVisible(false, "btn_stage");
        }
        // 使用编辑页面传入的模型参数
        Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // A model id passed in by the opening page wins and is saved as the user's selection; an
        // empty value or "0" counts as no model, and then the model remembered for the user under
        // the modelbd field is used instead.
        if (modelId != null && !StringUtils.isEmpty(modelId.toString()) && !"0".equals(modelId.toString())) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId.toString());
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELBD);
        }

        // With no usable model the list filter 1 != 1 matches nothing, so the list stays empty;
        // button visibility is still applied before returning.
        if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            showOrHideBtn();
            return;
        }

        // Writes the resolved model into the picker, then modelChange caches its id, sets the list
        // filter and rebuilds tree and list.
        this.getModel().setValue("modelbd", modelId);

        modelChange(modelId.toString());
        showOrHideBtn();
    }

    /**
     * Applies the button visibility that depends on parameters: the global isShowSynscFormulas
     * switch for formula sync, CM069 for commit-version setting and CM071 for the language import
     * and export items.
     */
    private void showOrHideBtn() {
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isShowSynscFormulas"), "btn_sync_formulas", "btn_sync_formulas_report");
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), "btn_commitversionset");
        showBtnofView();
        setVisibleByIsHwApp();
        // Starts the page with history versions hidden: IS_HIDEHISTORY is put in the cache and,
        // because isClick is false, no log entry is written.
        showBtnhistory(true, false);
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM071"), "bar_langimport","bar_langexport");
    }

    private void showBtnofView() {
        // The two calls show mutually exclusive button sets, so in each view exactly one of
        // template_view and cycletable_view is offered as the switch to the other view.
        this.getView().setVisible(isCycleTableView(), "btn_distocycletable","btn_distoentity","template_view");
        this.getView().setVisible(!isCycleTableView(),"btn_movetemplate","btn_distribution","cycletable_view");
    }

    private boolean isCycleTableView() {
        return "cycletableview".equals(getPageCache().get("currentview"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on a list row re-runs the permission check of the focused tree node, so the
        // enabled state of the guarded buttons is refreshed on every row click.
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                excTreeNodeBtnEnablePerm();
            }
        });
    }

    @Override
    public void checkPerm(String opkey) {
        // For add, modify, delete, up and down, any non-null categoryReadOnly entry in the page
        // cache blocks the action with an exception; the stored value is not examined. The message
        // names a cycle table or a template catalog depending on the current view.
        if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up")
                || opkey.equals("btn_down")) && getPageCache().get("categoryReadOnly") != null) {
            String tips = isCycleTableView()
                    ? ResManager.loadKDString("当前套表您仅有“只读”权限，不能进行此操作。", "AbstractBaseListPlugin_14", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。", "AbstractBaseListPlugin_12", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(tips);
        } else {
            // All other keys, and these keys without the read-only flag, go through the base
            // permission check.
            super.checkPerm(opkey);
        }
    }

    @Override
    @SdkDeprecated
    protected QFilter getCatalogqFilter(boolean isContainNull) {
        // Building the catalog filter also re-evaluates the focused node's permission, so button
        // enabled state is updated every time the base class asks for this filter.
        QFilter qf = super.getCatalogqFilter(isContainNull);
        // 树节点是否启用权限按钮
        excTreeNodeBtnEnablePerm();
        return qf;
    }

    /**
     * 根据当前树节点的权限启用或禁用按钮
     */
    private void excTreeNodeBtnEnablePerm() {
        try {
            // Does nothing until a tree node is focused; the tree is read from the JSON list
            // cached under TemplateConstant.TREELIST.
            if (getPageCache().get(FOCUS_NODE_ID) != null) {
                List<Map<String, String>> treeList = SerializationUtils
                        .fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class);
                String nodeid = getPageCache().get(FOCUS_NODE_ID);
                Map<String, String> treeNode = getCurTreeNode(treeList, (nodeid));
                // Model managers get the buttons enabled without any permission lookup; for other
                // users the permission classes of the current tree entity are cached first.
                boolean modelManager = MemberPermHelper.isModelManager(getModelId());
                if (!modelManager) {
                    cachePermClass(getTemplateCataLogEntryEntity());
                }
                // For non-managers the buttons are enabled when the node is found in the cached
                // tree and findReadParentNode returns false; a node that is not found leads to
                // disabled buttons.
                if (modelManager || (treeNode != null && !findReadParentNode(treeList, treeNode))) {
                    getView().setEnable(true, btnAuth);// 当前模板分类不是只读权限，按钮启用
                } else {
                    getView().setEnable(false, btnAuth);// 当前模板分类是只读权限，按钮禁用
                    // The inherited isCategoryReadOnly field is set here but not cleared again by
                    // this method when the buttons are later enabled.
                    isCategoryReadOnly = "true";
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the buttons keep whatever enabled state
            // they had before.
            log.error(e);
        }
    }

    private void setVisibleByIsHwApp() {
        // barnewdytemp is hidden unless ConfigServiceHelper reports the HW application; this
        // method never shows it.
        boolean isHwApp = ConfigServiceHelper.isHwApp();
        if (!isHwApp) {
            this.getView().setVisible(Boolean.FALSE, "barnewdytemp");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The modelchange flag is put into ThreadCache around the base handling so that code
        // running on the same thread during super.propertyChanged can tell a model switch apart;
        // it is removed right after the call returns.
        if (MODELBD.equals(key)) {
            ThreadCache.put("modelchange", true);
        }
        super.propertyChanged(e);
        // 结束后删除
        ThreadCache.remove("modelchange");
        switch (key) {
        case MODELBD:
            // Clearing the model removes KEY_MODEL_ID and refreshes; choosing the model already
            // cached is ignored, so reselecting the same model does not rebuild the page.
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODELBD);
            if (modelId == null) {
                this.getPageCache().remove("KEY_MODEL_ID");
                refreshPage();
            } else if (!modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                // A real switch saves the user's choice, runs modelChange and re-applies the CM071
                // language buttons for the new model.
                modelChange(modelId);
                this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM071"), "bar_langimport","bar_langexport");
                // After a switch treecheckbox is reset to true; getTemplateIdsQFilter reads it to
                // decide whether the root node shows every template of the model.
                this.getModel().setValue("treecheckbox", true);
            }
            break;
        default:
            break;
        }
    }

    private void refreshPage() {
        // Order matters: permission caches and the cached tree list are removed first, so
        // refrushTree reads the tree again from storage before the list is reloaded.
        clearPermClassCache();
        this.getPageCache().remove(TemplateConstant.TREELIST);
        this.refrushTree();
        this.refrushBillList();
    }

    private void clearPermClassCache() {
        // Removes every permission-related cache entry for the three tree and list entities plus
        // the read-only template and category flags, so a new model or view never reuses the
        // previous one's permissions.
        this.getPageCache().remove("permClass");
        PermClassCache.removePermissionCache(getPageCache(), "bcm_templateentity");
        PermClassCache.removePermissionCache(getPageCache(), "bcm_templatecatalog");
        PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
        this.getPageCache().remove("readOnlytemplates");
        this.getPageCache().remove("categoryReadOnly");
    }

    private void modelChange(String modelid) {
        // KEY_MODEL_ID is cached first because the rest of the page, including the dialogs opened
        // from it, reads the current model from this entry.
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        FilterParameter fp = new FilterParameter();
        // The model id arrives as a string and LongUtil.toLong converts it for the list filter on
        // the model field.
        QFilter filter = new QFilter(MODEL, "=", LongUtil.toLong(modelid));
        fp.setFilter(filter);
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.setFilterParameter(fp);
        String istemplateview = this.getPageCache().get("currentview");
        // Makes sure the root cycle table exists for the model before the tree is rebuilt.
        addNewRoot(modelid);
        // 套表视图下切换模型后，清除当前选中节点
        if ("cycletableview".equals(istemplateview)) {
            this.getPageCache().put("currentview", "cycletableview");
            this.getPageCache().remove(FOCUS_NODE_ID);
            this.getPageCache().remove(TemplateConstant.PARENT);
        } else {
            this.getPageCache().put("currentview", "templateview");
        }
        this.refreshPage();
    }

    // 新增套表跟节点
    private void addNewRoot(String modelid) {
        // Looks for a cycle table with number "root" in the model; when one exists nothing is
        // written, so repeated model changes create at most one root per model.
        QFilter mqFilter = new QFilter("model", "=", LongUtil.toLong(modelid));
        QFilter nqFilter = new QFilter("number", "=", "root");
        boolean exists = QueryServiceHelper.exists("bcm_cycletable", new QFilter[] { mqFilter, nqFilter });
        if (exists) {
            return;
        }
        // The new root is named with the localized cycle-table caption and marked as not a leaf so
        // children can be placed under it.
        DynamicObject cycleTable = BusinessDataServiceHelper.newDynamicObject("bcm_cycletable");
        cycleTable.set("model", modelid);
        cycleTable.set("number", "root");
        cycleTable.set("name", ResManager.loadKDString("套表", "TemplateListPlugin_66", "fi-bcm-formplugin", new Object[0]));
        cycleTable.set("isleaf", false);
        SaveServiceHelper.save(cycleTable.getDynamicObjectType(), new Object[] { cycleTable });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class handles its own items first; when the inherited validator fails no action
        // below runs.
        super.itemClick(evt);
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
        case "btn_addcustomtemplate":
            // 模板视图下才能对模板操作
            if ("cycletableview".equals(getPageCache().get("currentview"))) {
                getView().showTipNotification(ResManager.loadKDString("请在模板视图下操作。", "TemplateListPlugin_61", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 创建自定义模板
            openFormPage("bcm_templateentity", false, false);
            break;
        case "btn_template_order":
            showTemplateOrderView();
            break;
        case "btn_deltemplate":
            deleteTemplate();
            break;
        case "btn_refrush":
            refreshPage();
            break;
        case "btn_export":
            export(false);
            break;
        case "btn_import":
            // 模板视图下才能对模板操作
            if ("cycletableview".equals(getPageCache().get("currentview"))) {
                getView().showTipNotification(ResManager.loadKDString("请在模板视图下操作。", "TemplateListPlugin_61", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            importTemplate(false);
            break;
        case "btn_setorder":
            setDataCollectOrder();
            break;
        case "btn_distribution":
            showDistributionView("bcm_template_distribution");
            break;
        case "barcopy":
            // 模板视图下才能对模板操作
            if ("cycletableview".equals(getPageCache().get("currentview"))) {
                getView().showTipNotification(ResManager.loadKDString("请在模板视图下操作。", "TemplateListPlugin_61", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            copyReportTemp();
            break;
        case "btn_reset":
            deleteRoport();
            break;
        case "btn_clearrepeat":
            repeatRoport();
            break;
        case "btn_version":
            versionReportTpl();
            break;
        case "btn_enable":
        case "btn_disable":
            statusControl(key);
            break;
        case "btn_showhistory":
        case BTN_HIDEHISTORY:
            // Clicking hide-history yields true, so the show-history button appears, the flag is
            // cached and a log entry is written; the list is then reloaded so
            // getTemplateIdsQFilter applies the new flag.
            boolean isShowHistory = StringUtil.equals(BTN_HIDEHISTORY, key);
            showBtnhistory(isShowHistory, true);
            this.refrushBillList();
            break;
        case "btn_setreportdata":
            // Opens the default page-dimension member setting as a modal form for the current
            // model.
            this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal,
                    ResManager.loadKDString("默认页面维成员设置", "TemplateListPlugin_14", "fi-bcm-formplugin", new Object[0]), null, null, getModelId()));
            break;
        case "btn_sync_formulas":
            repairTemplateFormulas(getModelId());
            break;
        case "btn_sync_formulas_report":
            // Opens the formula-sync report list in a new main tab under the parent page, passing
            // the model, and logs the action as successful once the form is requested.
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_formulasreport_list");
            if (this.getView().getParentView() != null) {
                param.setRootPageId(this.getView().getParentView().getPageId());
            }
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), param);
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCaption(ResManager.loadKDString("模板公式同步报告详情列表", "TemplateListPlugin_51", "fi-bcm-formplugin", new Object[0]));
            this.getView().showForm(param);
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("模板公式同步报告（全量）", "TemplateListPlugin_84", "fi-bcm-formplugin", "FormulaSync all"),
                    new OPDescMultiLangEnumBridge("成功", "TemplateListPlugin_6", "fi-bcm-formplugin", null));
            break;
        case "template_view":
            // Switching to template view clears the focused node and parent because cycle-table
            // node ids are not catalog ids; switching to cycle-table view keeps them.
            this.getPageCache().put("currentview", "templateview");
            this.getPageCache().remove(FOCUS_NODE_ID);
            this.getPageCache().remove(TemplateConstant.PARENT);
            showBtnofView();
            refreshPage();
            break;
        case "cycletable_view":
            this.getPageCache().put("currentview", "cycletableview");
            showBtnofView();
            refreshPage();
            break;
        case "btn_distocycletable":
            showDistributionView("bcm_tempdis_cycletable");// 模板分配套表
            break;
        case "btn_distoentity":
            showDistributionView("bcm_cycletabledis_entity");// 套表分配组织
            break;
        case "btn_analysis_link_member":
            updateLinkInfo();
            break;
        case  "btn_formula_import":
            // The formula variants reuse the permission keys of plain import and export; checkPerm
            // throws when the user lacks them, stopping the action.
            checkPerm("btn_import");
            importTemplate(true);
            break;
        case  "btn_formula_export":
            checkPerm("btn_export");
            export(true);
            break;
        case "btn_modulelist":
            moduleList();
            break;
        case "btn_dc_pagesetting":
            showPageDimSetting();
            break;
        case "btn_export_memcomb":
            exportMemCombin();
            break;
        case "btn_queryTempReport":
            // getSelectTemplateIds throws a business exception when no row is selected, so the
            // record view opens only with at least one template.
            List<Long> templateIds = getSelectTemplateIds();
            showTemplateOrganizationRecodeView(templateIds);
            break;
        case "btn_stage":
            showDistributionView("bcm_template_stage");
            break;
        case "btn_commitversionset":
            showCommitVersionView();
            break;
        case "btn_membscope":
            // Member scope is set per catalog, so a focused tree node is required; its id, the
            // model, the catalog type and the tree parent feed the form parameter.
            String catelogId = getPageCache().get(FOCUS_NODE_ID);
            if (catelogId == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。", "TemplateListPlugin_57", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter baseShowParam = TempCatalogMembScopeUtil.getMembScopeShowParameter(catelogId, getModelId(), getCatalogType(), getCatalogTreeParentId());
            this.getView().showForm(baseShowParam);
            break;
        case "bar_langexport":
            langExportEvent("bar_langexport");
            break;
        case "bar_savelangexport":
            langExportEvent("bar_savelangexport");
            break;
        case "bar_langimport":
            langImportEvent();
            break;
        case "redirect":
            showDistributionView("bcm_templateredirect");// 模板转向设置
            break;
        case "btn_funcbtnsetting":
            funcButtonSetting();
            break;
        // baritemnofinancial and unknown keys fall through with no action here.
        case "baritemnofinancial":
        default:
            break;
        }

    }

    /**
     * Opens the template language import dialog; no selection is needed.
     */
    private void langImportEvent() {
        this.showImportTempLang();
    }
    /**
     * Runs the language export as a realtime background job with LangExportTask; the result
     * returns through the taskcloseback callback, where taskCloseCallBack downloads the file.
     */
    private void langExportEvent(String itemKey) {
        List<Long> ids = getSelectTempIds();
        // getSelectTempIds has already shown a tip when it returns null.
        if (ids == null){
            return;
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.template.language.LangExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("selTempIds", ids);
        params.put("KEY_MODEL_ID", getModelId());
        // KEY picks plain export or save-then-export; taskCloseCallBack reads KEY back from the
        // task result to choose the log text.
        if ("bar_savelangexport".equals(itemKey)){
            params.put("KEY", "LangSaveExport");
        }else {
            params.put("KEY", "LangExport");
        }
        jobInfo.setParams(params);
        // The job runs with the current user's language and user id, so texts in the exported file
        // follow that user.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, this.getView(), closeCallBack);
    }
    /**
     * Wraps the job for the client progress form: it cannot be moved to the background, its
     * timeout is 4 * 60 * 60 = 14400, and the parent page id routes the close callback back to
     * this page.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(false);
        clientJobInfo.setTimeout(4 * 60 * 60);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }
    public String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Converts each selected primary key through its string form to a Long; returns null, after
     * showing a tip, when nothing is selected, and never an empty list.
     */
    public List<Long> getSelectTempIds(){
        Object[] selectTemps = getSelectTemplate();
        List<Long> ids = new ArrayList<>(16);
        if (Objects.isNull(selectTemps)) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的报表模板。", "TemplateListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        for (Object selectTemp : selectTemps) {
            ids.add(Long.valueOf(selectTemp.toString()));
        }
        return ids;
    }
    /**
     * Opens the language import form modally for the current model with close callback id
     * importtemplang.
     */
    private void showImportTempLang() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_templangimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "importtemplang"));
        getView().showForm(showParameter);
    }

    /**
     * Opens the report-version member setting modally for the current model; this button is
     * visible only when CM069 is on.
     */
    public void showCommitVersionView() {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_rptversionmembset");
        fp.setCustomParam("KEY_MODEL_ID", getModelId());
        fp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fp);
    }

    /**
     * 成员组合导出，无维度模板不导出
     */
    private void exportMemCombin() {
        // Loads the selected templates, exports member combinations for those saved by dimension
        // and collects one notice per skipped template. For example, three selected templates of
        // which one has no dimensions give an export of two and a notice naming one.
        Object[] selectTemplateIds = getSelectTemplate();
        if (Objects.isNull(selectTemplateIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的报表模板。", "TemplateListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<>(selectTemplateIds.length);
        Arrays.stream(selectTemplateIds).forEach(id -> ids.add(LongUtil.toLong(id)));
        // Keyed by id so the loop below follows the selection order; ids that no longer exist are
        // skipped without any message.
        Map<Long, DynamicObject> map = QueryServiceHelper
                .query("bcm_templateentity", "id,model,name,number,versionnumber,issavebydim,rptdata,rptspreadjson",
                        new QFilter("id", "in", ids).toArray())
                .stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        List<DynamicObject> dyos = new ArrayList<>(ids.size());
        StringBuffer message = new StringBuffer();
        ids.forEach(id -> {
            DynamicObject dynamicObject = map.get(id);
            if (Objects.nonNull(dynamicObject)) {
                if (dynamicObject.getBoolean("issavebydim")) {
                    dyos.add(dynamicObject);
                } else {
                    // The version is formatted from the integer part, so a version number of 2
                    // appears as V2.0 in the notice.
                    message.append(String.format(
                            ResManager.loadKDString("模板【%1$s V%2$s.0】是无维度报表模板，未导出；", "TemplateListPlugin_17", "fi-bcm-formplugin",
                                    new Object[0]),
                            dynamicObject.getString("name"), dynamicObject.getInt("versionnumber")));
                }
            }
        });
        // When every selected template lacks dimensions nothing is exported and only a tip is
        // shown.
        if (dyos.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("勾选模板皆为无维度模板，不执行导出。", "TemplateListPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showLoading(
                ResManager.getLocaleString("成员组合导出中...", "TemplateListPlugin_19", "fi-bcm-formplugin"));
        // hasException decides in the finally block whether the skipped-template notice is shown;
        // after a failure only the failure message appears.
        boolean hasException = false;
        try {
            // The exporter returns a file URL; an empty URL means no download is offered, but the
            // success log entries are still written.
            String url = new TemplateExportPlugin().exportMemCombin(dyos);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_templatelist", "1G2FW/G3YIL8");
            }
            dyos.forEach(d -> {
                writeTemplateLog(new OpNameMultiLangEnumBridge("成员组合导出", "TemplateListPlugin_26", "fi-bcm-formplugin",
                        "Combination Export"), d, getOperationExportMem(), getOperationStstusSuccess());
            });
        } catch (Exception e) {
            hasException = true;
            String info = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 15);
            log.error(info);
            this.getView().showMessage(getOperationStstusFail());
        } finally {
            if (!hasException && org.apache.commons.lang3.StringUtils.isNotEmpty(message)) {
                // Each notice ends with a full-width semicolon; the last one is replaced by a full
                // stop before the text is logged and shown.
                message.deleteCharAt(message.length() - 1);
                message.append("。");
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("成员组合导出失败", "TemplateListPlugin_95",
                        "fi-bcm-formplugin", "Member Export fail"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
                this.getView().showMessage(message.toString());
            }
           // Runs in finally so the loading mask is removed on both success and failure.
           this.getView().hideLoading();
        }
    }

    /**
     * 显示公式取数默认页面维成员设置界面
     */
    private void showPageDimSetting() {
        // Checks in order: at least one row, exactly one row, a template saved by dimension, and
        // at least one page dimension or page property entry; each failed check throws a business
        // exception with its own message.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection dys = billList.getSelectedRows();

        if (CollectionUtils.isEmpty(dys)) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        if (dys.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("公式取数默认页面维设置不支持多个模板同时设置，请选择一行后操作。",
                    "TemplateListPlugin_78", "fi-bcm-formplugin", new Object[0]));
        }
        Object pkId = dys.get(0).getPrimaryKeyValue();
        TemplateModel tm = ModelDataProvider.getTemplateModel(dys.get(0).getPrimaryKeyValue());
        // If no template model is found for the key the method returns without a message.
        if (tm == null) {
            return;
        }

        if (!tm.isSaveByDim()) {
            throw new KDBizException(ResManager.loadKDString("无维度模板不支持设置公式取数默认页面维设置，请选择有维度模板再操作。",
                    "TemplateListPlugin_79", "fi-bcm-formplugin", new Object[0]));
        }

        if (tm.getPageDimensionEntries().isEmpty() && tm.getPagePropEntries().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("选中模板无页面维，不需要设置公式取数默认页面维设置。",
                    "TemplateListPlugin_68", "fi-bcm-formplugin", new Object[0]));
        }

        // The popup receives the model id and the template primary key in its custom parameter
        // map.
        Map<String, Object> map = new HashMap<>(16);
        map.put("modelId", getModelId());
        map.put("pkId", pkId);
        this.getView()
                .showForm(FormShowParameterUtil.getFormShowParameter("bcm_templatepagemember", ShowType.Modal,
                        ResManager.loadKDString("页面维成员选择", "DataCollectedNewPlugin_36",
                                "fi-bcm-formplugin", new Object[0]),
                        null, "", map));
    }

    /**
     * 启动/禁用状态控制
     * 
     * @param key
     */
    private void statusControl(String key) {
        // Enables or disables the selected templates through TemplateUtil and shows the combined
        // operation result.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection dys = billList.getSelectedRows();

        if (dys == null || dys.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(dys.size());
        // Any key other than btn_enable is treated as a disable request.
        TemplateModel.TplStatus enable = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE : TemplateModel.TplStatus.DISABLE;
        // Current status rows are loaded by id; updateReportStatus records which ids were changed
        // in operationResult's success list.
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
        TemplateUtil.updateReportStatus(enable, templateStatus, operationResult, false, getModelId());
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (!templateStatus.isEmpty()) {
            OpNameMultiLangEnumBridge operation = StringUtil.equals("btn_enable", key) ? getOperationAdle() : getOperationDisadle();
            // One log entry per loaded template, marked success when its id is in the success list
            // and failure otherwise.
            templateStatus.forEach((k, v) -> writeTemplateLog(operation, v, operation.loadKDString(),//
                    successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail()));
        }
        if (CollectionUtils.isNotEmpty(successPkIds)) {
            // Template model cache and the model's dispense cache are cleared only when at least
            // one template changed.
            TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), successPkIds.toArray());
            AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
        }

        ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
        refrushBillList();
    }
    
    /**
     * Starts an asynchronous formula sync for every new-style template of the common types in the
     * model; progress and results are kept in the bcm_sync_formulas_report rows.
     */
    public void repairTemplateFormulas(Long modelId) {
        //查询要处理的模板
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", new QFilter(MODEL, "=", modelId)
                .and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType())
                .and("isOldTemplate", "=", "0").toArray(), null, -1);
        // With no candidate templates a success notice explains there is nothing to sync, while
        // the log records the run as failed.
        if (ids.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("没有可以执行公式同步的新模板，不需要同步。", "TemplateListPlugin_55", "fi-bcm-formplugin", new Object[0]));
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("模板公式同步（全量）", "TemplateListPlugin_85", "fi-bcm-formplugin", "Sync Formula (all)"),
                    new OPDescMultiLangEnumBridge("失败", "TemplateListPlugin_7", "fi-bcm-formplugin", null));
            return;
        }

        // getTemplateId removes templates whose sync is already waiting or running, so a second
        // click does not queue them twice.
        ids = getTemplateId(ids);

        // 初始化模板公式同步表数据状态，待执行
        TemplateUtil.updateSyncFormulasStatus(ids, modelId, TemplateSyncFormulaStatusEnum.READYTOEXECUTE);
        //逐个模板异步处理
        ids.forEach(object -> {
            // Each template is loaded on the calling thread and handed to the pool task; the task
            // marks it running and then syncs it.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(object, "bcm_templateentity");
            ThreadPoolService.runTemplateFormularsSyncThread(() -> {
                try {
                    //修改状态为执行中
                    TemplateUtil.updateSyncFormulasStatus(Collections.singletonList(object), modelId, TemplateSyncFormulaStatusEnum.INEXECUTION);
                    syncSingleTempFormulas(template);
                } catch (Exception e) {
                    // A failure inside the task is not rethrown; getErrorLog turns the existing
                    // report row into an executed row carrying the error text.
                    DynamicObject errorLog = getErrorLog(template, String.format(ResManager.loadKDString("公式同步失败：%s", "TemplateListPlugin_56", "fi-bcm-formplugin", new Object[0]), DataCollectUtil.getErrorMsg(e)));
                    SaveServiceHelper.save(new DynamicObject[]{errorLog});
                }
            });
        });
        // The notice is shown right after the tasks are submitted, before they finish, so the
        // result has to be read from the report list later.
        getView().showSuccessNotification(ResManager.loadKDString("模板公式批量同步修复中，请稍后查看结果。",
                "TemplateListPlugin_50", "fi-bcm-formplugin", new Object[0]));
        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("模板公式同步（全量）", "TemplateListPlugin_85", "fi-bcm-formplugin", "Sync Formula (all)"),
                new OPDescMultiLangEnumBridge("成功", "TemplateListPlugin_6", "fi-bcm-formplugin", null));
    }

    /**
     * Loads the report row of the template and marks it executed with the current user and time;
     * returns null when no row exists.
     */
    private DynamicObject getErrorLog(DynamicObject template, String error) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_sync_formulas_report", "reportdetails,status,creator,createtime",
                new QFilter(MODEL, "=", getModelId()).and(TEMPLATE, "=", template.getLong("id")).toArray());
        if (dynamicObject != null) {
            dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
            dynamicObject.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
            dynamicObject.set("createtime", TimeServiceHelper.now());
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(error)) {
                // Error texts longer than 500 characters are cut: an 800-character error becomes
                // "traceId:" plus the request trace id plus its first 500 characters.
                dynamicObject.set("reportdetails", error.length() > 500 ? "traceId:" + RequestContext.get().getTraceId() + error.substring(0, 500) : error);
            }
        }
        return dynamicObject;
    }

    /**
     * Removes from the passed list, in place, every template that has a report row in the ready or
     * running state for this model, and returns the same list.
     */
    private List<Object> getTemplateId(List<Object> ids) {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status",
                new QFilter(MODEL, "=", getModelId())
                        .and("status", "in", Arrays.asList(TemplateSyncFormulaStatusEnum.INEXECUTION.getIndex(), TemplateSyncFormulaStatusEnum.READYTOEXECUTE.getIndex())).toArray());
        if (query != null && !query.isEmpty()) {
            query.forEach(dynamicObject -> ids.remove(dynamicObject.get(TEMPLATE)));
        }
        return ids;
    }

    /**
     * Copies the formulas of the template's spreadJson into both the data and the rptdata spread
     * models; flag records whether either changed, so the template is saved only then.
     */
    private void syncSingleTempFormulas(DynamicObject template) {
        boolean flag = Boolean.FALSE;
        SpreadManager dataSm = JsonSerializerUtil.toSpreadManager(template.getString("data"));
        StringBuffer sb = new StringBuffer();
        String message = TemplateVerification.syncFormulaToSm(template.getString("spreadJson"), dataSm,
                template.getString("name"));
        if (StringUtils.isNotEmpty(message)) {
            // When both parts change the detail text reads "data :" plus the first message, then
            // "。 rptdata :" plus the second.
            sb.append("data :").append(message);
            template.set("data", JsonSerializerUtil.toJson(dataSm));
            flag = Boolean.TRUE;
        }
        //同步rptdata中的公式
        SpreadManager rptdataSm = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
        message = TemplateVerification.syncFormulaToSm(template.getString("spreadJson"), rptdataSm,
                template.getString("name"));
        if (StringUtils.isNotEmpty(message)) {
            sb.append("。 rptdata :").append(message);
            template.set("rptdata", JsonSerializerUtil.toJson(rptdataSm));
            flag = Boolean.TRUE;
        }

        long currUserId = LongUtil.toLong(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        // One transaction saves the changed template, replaces the report row of this template and
        // model with an executed row, then drops the data-layer and global template caches.
        try (TXHandle tx = TX.required("bcm_template_sync_formulas")) {
            try {
                if (flag) {
                    template.set("modifier", currUserId);
                    template.set("modifytime", now);
                    SaveServiceHelper.update(Collections.singletonList(template).toArray(new DynamicObject[0]));
                }

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
                dynamicObject.set(TEMPLATE, template.getLong("id"));
                dynamicObject.set(MODEL, getModelId());
                dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
                dynamicObject.set("creator", currUserId);
                dynamicObject.set("createtime", now);
                // The detail is the collected change text when something changed, otherwise a note
                // that front-end and back-end formulas already agree.
                dynamicObject.set("reportdetails", flag ? sb : ResManager.loadKDString("前后端公式一致，不需要同步。", "TemplateListPlugin_52", "fi-bcm-formplugin", new Object[0]));

                //清除旧数据
                DeleteServiceHelper.delete("bcm_sync_formulas_report", new QFilter(MODEL, "=", getModelId())
                        .and(TEMPLATE, "=", template.getLong("id")).toArray());
                SaveServiceHelper.save(Collections.singletonList(dynamicObject).toArray(new DynamicObject[0]));
                //数据层缓存
                AppCacheServiceHelper.remove(template.getString("id"));
                //通用缓存
                GlobalCacheServiceHelper.invalidateTemplateModel(template.getString("id"));
            } catch (Throwable e) {
                // Any throwable rolls the transaction back and is rethrown as a business exception
                // naming the template number and the cause text.
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%1$s”报表模板，公式同步失败。失败原因为：“%2$s”。", "TemplateListPlugin_53", "fi-bcm-formplugin", new Object[0]),
                        template.getString("number"), ThrowableHelper.toString(e)));
            }
        }
    }

    /**
     * 展示报表模板删除提示
     * 
     * @param templateId
     */
    private void showTemplateDeleteInfoView(List<Long> templateId) {
        // Shows which templates still have report records; its close callback showRecord opens the
        // organization record view with the data the popup returns.
        Map<String, Object> customs = new HashMap<>(16);
        customs.put("KEY_MODEL_ID", getModelId());
        customs.put("templateId", templateId);
        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_deleteinfo_popup", ShowType.Modal,
                ResManager.loadKDString("报表模板删除提示", "TemplateListPlugin_67", "fi-bcm-formplugin", new Object[0]),
                new CloseCallBack(this, "showRecord"), null, customs));
    }

    /**
     * 显示模板编制记录
     * 
     * @param returnData
     */
    private void showTemplateOrganizationRecodeView(Object returnData) {
        // Opens the organization records for the given templates in a new main tab and logs the
        // query as successful.
        Map<String, Object> customs = new HashMap<>(16);
        customs.put("KEY_MODEL_ID", getModelId());
        customs.put("templateId", returnData);
        FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter("bcm_organizationrecord",
                ShowType.MainNewTabPage, ResManager.loadKDString("报表模板编制记录", "TemplateListPlugin_75", "fi-bcm-formplugin", new Object[0]),
                null, null, customs);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
        this.getView().showForm(formShowParameter);

        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("报表模板编制记录查询", "TemplateListPlugin_91", "fi-bcm-formplugin", "orgrecord query"),
                new OPDescMultiLangEnumBridge("报表模板编制记录查询成功", "TemplateListPlugin_92", "fi-bcm-formplugin", null));
    }

    // 展示模板顺序设置
    private void showTemplateOrderView() {
        // The order popup is rooted at the parent page when there is one; its refresh callback
        // reloads the list when the popup returns true.
        String rootPageId = null;
        if (getView().getParentView() != null) {
            rootPageId = getView().getParentView().getPageId();
        }
        this.getView()
                .showForm(FormShowParameterUtil.getFormShowParameter("bcm_template_order_popup", ShowType.Modal, ResManager.loadKDString("模板顺序（支持拖拽移动排序）",
                        "TemplateListPlugin_15", "fi-bcm-formplugin", new Object[0]), new CloseCallBack(this, "refresh"), rootPageId, getPageCache().get("KEY_MODEL_ID")));
    }

    /**
     * 切换显示或隐藏历史模板按钮
     * 
     * @param isShowHistory
     *            为true时隐藏历史模板并显示“显示历史”按钮
     * @param isClick
     *            是否由按钮点击触发，是则记录日志
     */
    private void showBtnhistory(Boolean isShowHistory, boolean isClick) {
        this.getView().setVisible(isShowHistory, "btn_showhistory");
        this.getView().setVisible(!isShowHistory, BTN_HIDEHISTORY);
        // Only the presence of IS_HIDEHISTORY matters to getTemplateIdsQFilter, so removing it is
        // how history versions are shown again.
        if (isShowHistory) {
            getPageCache().put(IS_HIDEHISTORY, "true");
        } else {
            getPageCache().remove(IS_HIDEHISTORY);
        }
        // The log name is chosen from the new state, hide or show history, and is written only for
        // user clicks.
        OpNameMultiLangEnumBridge opName = isShowHistory ? OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.HIDEHISTORY.getMultiLangEnumBridge(), "hidehistory")
                : OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SHOWHISTORY.getMultiLangEnumBridge(), "showhistory");
        // 日志记录
        if (isClick) {
            this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("成功", "ResultStatusEnum_1", "fi-bcm-common", null));
        }
    }

    /**
     * 复制报表模板
     */
    private void copyReportTemp() {
        // Copies the selected templates as new version-1 templates with new numbers, copies their
        // external model references and cell language entries, and gives default distributions to
        // copies without dimensions.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要复制的模板记录。", "TemplateListPlugin_20", "fi-bcm-formplugin", new Object[0]));
        if (tempObjs == null || tempObjs.length <= 0) {
            return;
        }

        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(tempObjs.length);
        /**
         * 版本化情况下需要过滤掉选中列表中编码相同，但版本较低的模板
         */
        Map<String, DynamicObject> dyoMap = new HashMap<>(16);
        for (DynamicObject obj : tempObjs) {
            BigDecimal decimal = obj.getBigDecimal(VERSION_NUMBER);
            String number = obj.getString(NUMBER);
            DynamicObject dyo = dyoMap.get(number);
            // Keeps one template per number, the highest version. If A V1.0 comes before A V2.0,
            // V2.0 replaces it without an error entry; if A V2.0 comes first, A V1.0 is rejected
            // with an error; of two equal versions the later one is rejected.
            if (dyo != null && dyo.getBigDecimal(VERSION_NUMBER).compareTo(decimal) >= 0) {
                String version = String.format("V%.1f", decimal.floatValue());
                String message = String.format(ResManager.loadKDString("【%1$s %2$s %3$s】：所选数据中存在编码一致更高版本的模板，该模板不执行复制操作。", "TemplateListPlugin_69", "fi-bcm-formplugin", new Object[0]),
                        number, obj.getString(NAME), version);
                TemplateUtil.addOperateErrorInfo(message, operationResult);
            } else {
                dyoMap.put(number, obj);
            }
        }

        // Maps each kept template id to its new number; an entry whose number is empty marks a
        // copy whose number would be longer than 50 characters, reported below.
        Map<Long, String> result = TemplateUtil.generateNumbersForTemplate(getModelId(), dyoMap.values());
        List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
        Map<Long, DynamicObject> map = new HashMap<>(tempObjs.length);
        List<Long> ids = new ArrayList<>(16);
        // Fills saveObj with the new objects, map with old id to new object, and ids with the new
        // ids of copies that are not saved by dimension.
        dynaToTemplateModel(saveObj, map, ids, dyoMap.values(), result);

        if (!saveObj.isEmpty()) {
            // All new objects share one entity type, so the type of the first is used to save the
            // whole batch.
            BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
            if (!ids.isEmpty()) {
                // Default distribution is applied only to copies not saved by dimension.
                defautDistribu(ids);
            }
            // The success keys reported to the user are the ids of the new copies, not of the
            // source templates.
            operationResult.setSuccessPkIds(saveObj.stream().map(c -> c.getLong("id")).collect(Collectors.toList()));
            copyExtModelRefTemplate(map);
            Map<Long, Long> oldIdToNewIdMap = new HashMap<>(map.size());
            map.forEach((oldId, newDy) -> oldIdToNewIdMap.put(oldId, newDy.getLong("id")));
            // Language entries of the cells are copied from each source template to its copy using
            // the old-to-new id map.
            SpreadLanguageService.copyTempCellLangEntries(oldIdToNewIdMap);
        }

        // Every selected template gets a log entry; templates dropped by the version filter have
        // no new number, so they are logged as failed without a length error.
        Arrays.stream(tempObjs).forEach(e -> {
            long id = e.getLong("id");
            String s = result.get(id);
            BigDecimal decimal = e.getBigDecimal(VERSION_NUMBER);
            String number = e.getString(NUMBER);
            String version = String.format("V%.1f", decimal.floatValue());
            if (result.containsKey(id) && StringUtils.isEmpty(s)) {
                String message = String.format(
                        ResManager.loadKDString("【%1$s %2$s %3$s】：复制后模板编码长度超出50个字符，复制操作失败。", "TemplateListPlugin_60", "fi-bcm-formplugin", new Object[0]),
                        number, e.getString(NAME), version);
                TemplateUtil.addOperateErrorInfo(message, operationResult);
            }
            String desc = String.format("%s%s%s", e.getString(NAME), " ", version);
            if (StringUtils.isNotEmpty(s)) {
                writeOperationLog(getOperationCopy(), e.getString(NUMBER), desc, getOperationStstusSuccess());
            } else {
                writeOperationLog(getOperationCopy(), e.getString(NUMBER), desc, getOperationStstusFail());
            }
        });
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
        refrushBillList();
    }

    /**
     * Turns each source template into a new one: templates without a generated number are skipped,
     * and the copy gets the name suffix "copy", permission scope "0" and the new number.
     */
    private void dynaToTemplateModel(List<DynamicObject> saveObj, Map<Long, DynamicObject> map, List<Long> ids, Collection<DynamicObject> values, Map<Long, String> result) {
        for (DynamicObject obj : values) {
            long id = obj.getLong("id");
            String newNum = result.get(id);
            if (StringUtils.isEmpty(newNum)) {
                continue;
            }
            TemplateModel model = new TemplateModel();
            model.loadDynaObj2Model(obj);
            model.setPermScope("0");
            model.setName(model.getName() + "copy");
            model.setNumber(newNum);
            setSpreadJsonCopyName(model);

            // New ids are generated for the template and every entry in its five entry
            // collections, so the copy shares no keys with the source rows.
            model.setId(GlobalIdUtil.genGlobalLongId());
            model.getAreaRangeEntries().forEach((key) -> {
                key.setId(GlobalIdUtil.genGlobalLongId());
            });

            model.getPageDimensionEntries().forEach((key) -> {
                key.setId(GlobalIdUtil.genGlobalLongId());
            });

            model.getViewPointDimensionEntries().forEach((key) -> {
                key.setId(GlobalIdUtil.genGlobalLongId());
            });
            model.getPagePropEntries().forEach((key) -> {
                key.setId(GlobalIdUtil.genGlobalLongId());
            });

            model.getFilterDimensionEntries().forEach((key) -> {
                key.setId(GlobalIdUtil.genGlobalLongId());
            });

            Date time = new Date();
            model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
            model.setCreateTime(time);

            model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
            model.setModifyTime(time);

            // The copy starts disabled, at version 1.0, with an enabled version status and a new
            // group id, so it begins its own version chain instead of joining the source's.
            DynamicObject t = model.genDynamicObject();
            t.set("status", TemplateModel.TplStatus.DISABLE.getStatuValue());
            t.set(VERSION_NUMBER, "1.0");
            t.set("versionstatus", TemplateModel.TplStatus.ENABLE.getStatuValue());
            t.set("group", GlobalIdUtil.genGlobalLongId());
            saveObj.add(t);
            map.put(id, t);
            if (!model.isSaveByDim()) {
                ids.add(model.getId());
            }
        }
    }

    /**
     * Runs only when model parameter CM016 is on; each given template is distributed to the member
     * found for the entity dimension number, with range VALUE_40 and the APPLY effect, and the
     * dispense cache is cleared.
     */
    private void defautDistribu(List<Long> ids) {
        long modelId = getModelId();
        if (ConfigServiceHelper.getBoolParam(modelId, "CM016")) {
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber());
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            ids.forEach((id) -> {
                DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                dd.set("model", modelId);
                dd.set(TEMPLATE, id);
                dd.set("entity", treeNode.getId());
                dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
                dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
                dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[0]));
                dynamicObjects.add(dd);
            });
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
            //清除模板分配缓存
            AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
        }
    }

    /**
     * Finds the external model references of the source templates in this model and saves a deep
     * clone of each, pointed at the new template object mapped from the old template id.
     */
    private void copyExtModelRefTemplate(Map<Long, DynamicObject> map) {
        if (!map.isEmpty()) {
            QFilter filter = new QFilter(TEMPLATE, "in", map.keySet());
            filter.and(MODEL, "=", getModelId());
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_extmodelref", "id",
                    filter.toArray());
            if (!dynamicObjectCollection.isEmpty()) {
                List<DynamicObject> saveList = new ArrayList<>(dynamicObjectCollection.size());
                DynamicObject[] load = BusinessDataServiceHelper.load(
                        dynamicObjectCollection.stream().map(v -> v.getLong("id")).toArray(),
                        MetadataServiceHelper.getDataEntityType("bcm_extmodelref"));
                if (load != null && load.length > 0) {
                    CloneUtils cloneUtil = new CloneUtils(true, true);
                    Stream.of(load).forEach(c -> {
                        DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
                        temp.set(TEMPLATE, map.get(c.getLong(TEMPLATE + ".id")));
                        saveList.add(temp);
                    });
                }
                if (!saveList.isEmpty()) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * The stored spread JSON is "base64" followed by Base64 of gzipped JSON; the six-character
     * prefix is skipped before decoding and added back after encoding.
     */
    private void setSpreadJsonCopyName(TemplateModel model) {
        String ssjson = new String(
                GZIPUtils.uncompress(Base64.getDecoder().decode(model.getSpreadJson().substring(6))));
        JSONObject object = JSONObject.parseObject(ssjson, Feature.OrderedField);
        JSONObject sheets = (JSONObject) object.get("sheets");
        String temName = model.getName();
        JSONObject reNameSheets = new JSONObject();
        // Each sheet is cloned, given the template name as its name, and stored under that name as
        // its key.
        for (Map.Entry<String, Object> kv : sheets.entrySet()) {
            JSONObject copyValue = (JSONObject) ObjectUtils.clone(kv.getValue());
            copyValue.put(NAME, temName);
            reNameSheets.put(temName, copyValue);
        }
        object.put("sheets", reNameSheets);
        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
        String bbs = new String(bb);
        model.setSpreadJson("base64" + bbs);
    }

    /**
     * 报表模板版本化
     */
    private void versionReportTpl() {
        // Exactly one selected template is required; its group id filters the version list so all
        // versions sharing the group are shown.
        String loadKDString = ResManager.loadKDString("请选择“模板”。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(loadKDString);
        } else {
            if (selectedRows.size() == 1) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // A row deleted since the list was loaded yields null and a refresh tip.
                DynamicObject tempSimple = QueryServiceHelper.queryOne("bcm_templateentity",
                        "number, name, group",
                        QFilter.of("id = ?", new Object[]{primaryKeyValues[0]}).toArray());
                if (tempSimple != null) {
                    FormShowParameter formShowParameter = new ListShowParameter();
                    formShowParameter.setFormId("bcm_tplversionlist");
                    formShowParameter.setCustomParam(GROUP, tempSimple.getLong(GROUP));
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                    String strVersion = ResManager.loadKDString("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin", new Object[0]);
                    // The caption is the localized word for versioning followed by the template
                    // number and name, for example "-A01 Balance ".
                    formShowParameter.setCaption(String.format(strVersion + "-%s %s ", tempSimple.getString(NUMBER), tempSimple.getString(NAME)));

                    formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_VERSION));
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("模板不存在，请刷新后重试。", "TemplateListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只允许选择一个模板进行版本化操作。", "TemplateListPlugin_28", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 状态重置
     */
    private void deleteRoport() {
        // Only opens the parameter dialog; the reset itself runs in deleteReportData when the
        // dialog returns, using the rows still selected at that time.
        String loadKDString = ResManager.loadKDString("请选择“模板”。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
        BillList billList = this.getView().getControl("billlistap");
        if (billList.getSelectedRows().isEmpty()){
            this.getView().showTipNotification(loadKDString);
            return ;
        }

        // 当前体系ID
        String modelkey = this.getPageCache().get("KEY_MODEL_ID");
        // 打开状态重置参数界面
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bcm_reportentry_delete");
        fsp.setCloseCallBack(new CloseCallBack(this, "bcm_reportentry_delete"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("KEY_MODEL_ID", modelkey);
        this.getView().showForm(fsp);
    }

    /**
     * 清除重复编制记录
     */
    private void repeatRoport() {
        // Deletes duplicate report records of the selected templates and reports how many were
        // removed; each selected template is logged as a success.
        BillList billList = this.getView().getControl("billlistap");
        String loadKDString = ResManager.loadKDString("请选择“模板”。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]);
        if (billList.getSelectedRows().isEmpty()){
            this.getView().showTipNotification(loadKDString);
            return ;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        int num = ReportRecordHelper.clearRepeatRoport(primaryKeyValues);
        this.getDocForWriteLog(new QFilter("id", "in", primaryKeyValues)).forEach(d -> writeTemplateLog(getOperationRepeat(), d, getOperationRepeat().loadKDString(), getOperationStstusSuccess()));
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s张重复记录", "TemplateListPlugin_72", "fi-bcm-formplugin", new Object[0]), num));

    }

    /**
     * 模板导出
     * 
     */
    private void export(boolean isExportFormula) {
        // Exports the selected templates, or only their formulas when isExportFormula is set; with
        // no selection a tip is shown.
        if (getSelectTemplate() != null) {
            exportTemplate(getSelectTemplate(),isExportFormula);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择需要导出的报表模板。", "TemplateListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 模板导出
     * 
     * @param selectTemplateIds
     */
    private void exportTemplate(Object[] selectTemplateIds,boolean isExportFormula) {
        // The rows for the log are loaded before the export so failure entries can be written when
        // the export fails.
        DynamicObjectCollection objects = getDocForWriteLog(new QFilter("id", "in", selectTemplateIds));
        OpNameMultiLangEnumBridge opName = isExportFormula ? getOperationFormulaExport() :getOperationExport();
        try {
            TemplateExportPlugin exportor = new TemplateExportPlugin();
            exportor.setModelId(getModelId());
            // Formula exports use a file prefix containing the model's short number; plain exports
            // use a fixed import and export prefix.
            String url = exportor.export("bcm_templateentity", selectTemplateIds, isExportFormula ?
                    String.format(ResManager.loadKDString("%s_模板公式_", "TemplateListPlugin_73", "fi-bcm-formplugin", new Object[0]),MemberReader.findModelSNumberById(getModelId())) :
                    ResManager.loadKDString("报表模板导入导出_", "TemplateListPlugin_30", "fi-bcm-formplugin", new Object[0]),isExportFormula);
            // An empty URL skips the download, but success is still logged for every template.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_templatelist", "1G2FW/G3YIL8");
            }
            objects.forEach(d -> writeTemplateLog(opName, d, opName.loadKDString(), getOperationStstusSuccess()));
            return;
        } catch (IOException e) {
            // Only IOException is turned into failure log entries and a business exception; other
            // exceptions pass through without log entries.
            objects.forEach(d -> writeTemplateLog(opName, d, opName.loadKDString(), getOperationStstusFail()));
            throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateListPlugin_31", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Formula import gets its own caption and no catalog; plain import passes the focused catalog
     * id, which is null when no node is focused.
     */
    private void importTemplate(boolean isImportFormula) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_templateimport");
        showParameter.setCustomParam("modelid", getModelId());
        if (isImportFormula){
            showParameter.setCaption(ResManager.loadKDString("模板公式导入", "TemplateListPlugin_74", "fi-bcm-formplugin", new Object[0]));
        }else {
            showParameter.setCustomParam("templatecatalog", getPageCache().get(FOCUS_NODE_ID));
        }
        showParameter.setCustomParam("importFormulas", isImportFormula);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATABACK));
        getView().showForm(showParameter);
    }

    /**
     * 模板删除
     */
    private void deleteTemplate() {
        // Validates the selection and asks for confirmation; the actual deletion runs in
        // comfirmDeleteTemplate after the user answers Yes.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要删除的模板记录。", "TemplateListPlugin_32", "fi-bcm-formplugin", new Object[0]));
        if (tempObjs == null) {
            return;
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        StringBuilder distributedNames = new StringBuilder();
        List<String> numberList = new ArrayList<>(tempObjs.length);
        Set<String> version1 = new HashSet<>(tempObjs.length);
        for (DynamicObject tempObj : tempObjs) {
            // Names of templates already distributed to organizations are joined with a full-width
            // comma and space for the confirmation text.
            Set<Long> orgIds = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(modelId, tempObj.getLong("id"));
            if (!orgIds.isEmpty()) {
                distributedNames.append(tempObj.getString(NAME)).append("， ");
            }
            numberList.add(tempObj.getString(NUMBER));
            // Numbers of selected templates at version 1 are collected to check whether higher
            // versions still exist.
            if (tempObj.getInt(VERSION_NUMBER) == 1) {
                version1.add(tempObj.getString(NUMBER));
            }
        }

        QFilter[] filter = new QFilter[2];
        QFilter filter1 = new QFilter(MODEL, "=", Long.valueOf(modelId));
        filter[0] = filter1;
        QFilter filter3 = new QFilter("multitemplate.fbasedataid.number", "in", numberList);
        filter[1] = filter3;
        QFilter filter4 = new QFilter(NUMBER, "in", numberList);
        // Together with the model and number filters this finds versions other than 1 of the
        // selected numbers, including higher versions that are themselves selected.
        QFilter filter5 = new QFilter(VERSION_NUMBER, "!=", 1);

        // 查询编码相同，版本号不为1的高版本模版
        DynamicObjectCollection versions = QueryServiceHelper.query("bcm_templateentity", "number,name",
                new QFilter[]{ filter1, filter4, filter5 });

        // 所选待删除模版中，包含对应高版本模版，不允许删除
        if (!versions.isEmpty()) {
            Set<String> versionnumber = versions.stream().map(o -> o.getString(NUMBER)).collect(Collectors.toSet());
            // Deletion is blocked when a selected version-1 template has another version of the
            // same number. For example, selecting A V1 alone while A V2 exists is refused, and so
            // is selecting A V1 together with A V2.
            version1.retainAll(versionnumber);
            if (!version1.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject version : versions) {
                    sb.append(version.getString(NUMBER)).append(' ').append(version.getString(NAME)).append(", ");
                }
                sb.deleteCharAt(sb.lastIndexOf(","));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("模板%s存在高版本模板，请先删除高版本模板再删除低版本模板。", "TemplateListPlugin_70", "fi-bcm-formplugin", new Object[0]), sb.toString()));
                return;
            }
        }

        // Finds balance-check settings that reference any selected template number in their
        // multi-template field.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", // 查询关联的勾稽设置
                "id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid", filter);
        // The confirmation text is chosen in order: distributed and linked, distributed only,
        // linked only, then a plain question; every path uses the same callback id.
        if (StringUtils.isNotEmpty(distributedNames.toString()) && !doc.isEmpty()) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("%s已经分配且已关联相关勾稽设置，是否继续删除？", "TemplateListPlugin_34", "fi-bcm-formplugin", new Object[0]), distributedNames), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
            return;
        }

        if (StringUtils.isNotEmpty(distributedNames.toString())) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("%s已经分配，是否继续删除？", "TemplateListPlugin_33", "fi-bcm-formplugin", new Object[0]), distributedNames), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
            return;
        }

        if (!doc.isEmpty()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("当前所选模板已关联相关勾稽设置，删除将会删除相关勾稽设置及报告信息，是否继续删除？", "TemplateListPlugin_59", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
            return;
        }

        // Reached only when no template is distributed, so the plain question is the remaining
        // case.
        if (StringUtils.isEmpty(distributedNames.toString())) {
            this.getView().showConfirm(ResManager.loadKDString("是否删除？", "TemplateListPlugin_35", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
            return;
        }

    }

    /**
     * Templates referenced by a task configuration fail with a message naming the task catalogs;
     * all others are added to the success id and number lists.
     */
    private void verifyTemp(DynamicObject tempObj, OperationResult operationResult, List<Object> successIds, List<String> successNums) {
        QFilter filter3 = new QFilter("templates.template.id", "in", tempObj.getLong("id"));
        //查询引用该模板的任务
        DynamicObjectCollection tasks = QueryServiceHelper.query("bcm_taskconfig",
                "id, templates.template.id, templates.template.name, name, taskcatalog.name",
                new QFilter[] { filter3 });
        if (tasks != null && !tasks.isEmpty()) {
            StringBuilder taskNames = new StringBuilder();
            // Catalog names are joined with a full-width comma and the last name is added without
            // one, so catalogs X, Y and Z give X，Y，Z.
            for (int i = 0; i < tasks.size() - 1; ++i) {
                // 去查任务分类名称
                taskNames.append(tasks.get(i).getString("taskcatalog.name")).append('，');
            }
            taskNames.append(tasks.get(tasks.size() - 1).getString("taskcatalog.name"));
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(taskNames.insert(0, ResManager.loadKDString("已经被", "TemplateListPlugin_37", "fi-bcm-formplugin", new Object[0]))
                    .insert(0, tempObj.getString("name")).append(ResManager.loadKDString("引用。", "TemplateListPlugin_38", "fi-bcm-formplugin", new Object[0])).toString());
            operationResult.addErrorInfo(operateErrorInfo);
        } else {
            successIds.add(tempObj.get("id"));
            successNums.add(tempObj.getString(NUMBER));
            operationResult.setMessage(ResManager.loadKDString("删除成功。", "TemplateListPlugin_39", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Deletes the selected templates that pass verifyTemp and have no report records; templates
     * with records are not deleted and are listed in the delete-information popup.
     */
    private void comfirmDeleteTemplate(String modelId) {
        // The selection is read again at confirmation time, so rows changed while the dialog was
        // open are what get processed.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs();
        if (tempObjs == null) {
            return;
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(tempObjs.length);
        List<Object> successIds = new ArrayList<>(16);
        List<String> successNums = new ArrayList<>(16);

        List<Long> templateId = new ArrayList<>(16);
        for (DynamicObject tempObj : tempObjs) {
            verifyTemp(tempObj, operationResult, successIds, successNums);
            templateId.add(tempObj.getLong("id"));
        }
        QFilter filter1 = new QFilter(MODEL, "=", Long.valueOf(modelId));
        QFilter filter2 = new QFilter("template.id", "in", templateId);
        QFilter[] filters = { filter1, filter2 };

        QFilter filter = new QFilter("id", "in", templateId);
        DynamicObjectCollection tempCollection = getDocForWriteLog(filter);

        // Report records of the model for the selected templates; recordIds holds the distinct
        // template ids among them.
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_reportentity", "template.id",
                filters);
        Set<Long> recordIds = records.stream().map(dyn -> dyn.getLong("template.id")).collect(Collectors.toSet());
        // When every selected template has records nothing is deleted, only the popup is shown,
        // and no operation result appears.
        if (recordIds.size() == templateId.size()) {
            showTemplateDeleteInfoView(templateId);
        } else {

            if (!recordIds.isEmpty()) {
                operationResult.setMessage(ResManager.loadKDString("部分删除成功。", "TemplateListPlugin_94", "fi-bcm-formplugin", new Object[0]));
            }
            if (!successIds.isEmpty()) {
                // Deletes verified templates without records; the bill count is reset to the
                // number actually deleted so the result dialog counts match.
                List<Object> delete = successIds.stream().filter(su -> !recordIds.contains(LongUtil.toLong(su)))
                        .collect(Collectors.toList());
                operationResult.setBillCount(delete.size());
                for (Object successId : delete) {
                    operationResult.addSuccessPkId(successId);
                }
                TemplateDeleteUtil.deleteTemplates(ConvertUtil.convertStrToLong(modelId), delete, successNums,
                        operationResult);
            }
            if (!recordIds.isEmpty()) {
                showTemplateDeleteInfoView(new ArrayList<>(recordIds));
            }
            refrushBillList();
            this.getView().showOperationResult(operationResult);
        }

        // One result text for all log entries: success with no records, a failure text when every
        // template has records, and a partial-failure text otherwise.
        String reslut = "";
        if (recordIds.isEmpty()) {// 没有编制记录，全部删除成功；
            reslut = getOperationStstusSuccess();
        } else if (recordIds.size() == templateId.size()) {// 全部模板都存在编制记录，全部删除失败；
            reslut = ResManager.loadKDString("模板存在编制记录，删除失败", "TemplateListPlugin_36", "fi-bcm-formplugin", new Object[0]);
        } else {
            reslut = ResManager.loadKDString("部分模板存在编制记录，删除失败。", "TemplateListPlugin_93", "fi-bcm-formplugin", new Object[0]);
        }
        for (DynamicObject object : tempCollection) {
            String prefixTips = "";
            String suffixTips = reslut;
            // Task references take precedence: a template not in the success list gets the
            // task-reference message, the others get the delete operation name as prefix.
            if (!successIds.contains(object.get("id"))) {// 以任务关联为准
                suffixTips = ResManager.loadKDString("模板被任务引用，删除失败", "TemplateListPlugin_21", "fi-bcm-formplugin", new Object[0]);
            } else {
                prefixTips = getOperationDel().loadKDString();
            }
            writeTemplateLog(getOperationDel(), object, prefixTips, suffixTips);
        }
    }

    /**
     * Loads only the fields writeTemplateLog needs: id, number, name and version number.
     */
    private DynamicObjectCollection getDocForWriteLog(QFilter qFilter) {
        return QueryServiceHelper.query("bcm_templateentity", "id, number, name,versionnumber",
                new QFilter[] { qFilter });
    }

    /**
     * Writes one entry in the form "number name version,prefixsuffix"; the version defaults to
     * V1.0 unless the row holds a BigDecimal, where 2.5 becomes V2.5.
     */
    public void writeTemplateLog(OpNameMultiLangEnumBridge opName, DynamicObject dyo, String prefixTips, String suffixTips) {
        String version = "V1.0";
        if (dyo.get(VERSION_NUMBER) instanceof BigDecimal) {
            BigDecimal versionNumber = (BigDecimal) dyo.get(VERSION_NUMBER);
            version = String.format("V%.1f", versionNumber.floatValue());
        }
        writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s,%4$s%5$s",
                "TemplateListPlugin_45", "fi-bcm-formplugin", new String[]{dyo.getString(NUMBER), dyo.getString(NAME), version, prefixTips, suffixTips}));
    }

    /**
     * Returns the ids of the selected templates and throws a business exception when nothing is
     * selected.
     */
    private List<Long> getSelectTemplateIds() {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs();
        List<Long> templateId = new ArrayList<>(16);
        if (tempObjs == null) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        for (DynamicObject tempObj : tempObjs) {
            templateId.add(tempObj.getLong("id"));
        }
        return templateId;
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_templateentity";
    }

    // 展示模板分配页面
    private void showDistributionView(String form) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(form);
        if (this.getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        param.setStatus(OperationStatus.ADDNEW);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), param);
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        Set<String> rows = getSelectTemplateNumber();
        if (rows != null && !rows.isEmpty()) {
            param.setCustomParam("rows", rows.toArray(new String[rows.size()]));
        }
        if ("bcm_template_distribution".equals(form)) {
            param.setCaption(ResManager.loadKDString("模板分配组织", "TemplateListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }else if("bcm_tempdis_cycletable".equals(form)){
            String currentnode = getPageCache().get(FOCUS_NODE_ID);
            String parent = getPageCache().get(TemplateConstant.PARENT);
            // Distribution to cycle tables needs a focused child cycle table: no parent, an empty
            // parent, no focused node or a focused node equal to its parent leads to a tip and no
            // form.
            if(parent == null
                    || "".equals(parent)
                    || currentnode == null
                    || currentnode.equals(parent)){
                getView().showTipNotification(ResManager.loadKDString("请选择下级套表后再操作。",
                        "TemplateListPlugin_62", "fi-bcm-formplugin", new Object[0]));
               return;
            }
            param.setCaption(ResManager.loadKDString("模板分配套表", "TemplateListPlugin_63", "fi-bcm-formplugin", new Object[0]));
            param.setCustomParam("cycletableid", currentnode);
            param.setCustomParam(TemplateConstant.PARENT, parent);
        } else if ("bcm_cycletabledis_entity".equals(form)){
            param.setCaption(ResManager.loadKDString("套表分配组织", "TemplateListPlugin_64", "fi-bcm-formplugin", new Object[0]));
        } else if ("bcm_template_stage".equals(form)){
            // The stage form receives the scenario from the user's saved selection when it belongs
            // to the current model and is not 0.
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            DynamicObject userSelect =  UserSelectUtil.getUserSelectDynamicObject("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
            long modelId = getModelId();
                if (userSelect != null && modelId == userSelect.getLong("model")) {
                    long sceneMemberId = userSelect.getLong("scenario");
                    if (sceneMemberId != 0){
                        // Users with root permission on the model get the scenario passed
                        // directly; others get it only when isAllNoPerm reports false for that
                        // scenario member.
                        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()));
                        if (isAdmin){
                            param.setCustomParam("scenario", sceneMemberId);
                        } else {
                            Long dimId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
                            boolean allNoOrReadPerm = PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimId, DimEntityNumEnum.SCENARIO.getEntityNum(), Collections.singleton(sceneMemberId));
                            if (!allNoOrReadPerm){
                                param.setCustomParam("scenario", sceneMemberId);
                            }
                        }
                    }

                }
        }
        getView().showForm(param);
    }

    /**
     * Starts parsing of V-formula link members for the selected templates and logs each as
     * successful; the tip tells the user the result is available later.
     */
    private void updateLinkInfo() {
        Object[] selectTemplate = getSelectTemplate();
        if (selectTemplate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“模板”。", "TemplateListPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        
        List<Long> templateIds = new ArrayList<>(10);
        for (Object o : selectTemplate) {
            templateIds.add((Long) o);
        }
        kd.fi.bcm.business.util.TemplateUtil.updateTemplateMemberInfos(templateIds);
        getDocForWriteLog(new QFilter("id", "in", templateIds)).forEach(//
                d -> writeTemplateLog(getOperationAnalysisLink(), d, getOperationAnalysisLink().loadKDString(), getOperationStstusSuccess()));
        this.getView().showTipNotification(ResManager.loadKDString("V公式联查解析中，请稍后查看。", "TemplateListPlugin_76", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * Returns the primary keys of the selected rows, or null rather than an empty array when
     * nothing is selected.
     */
    private Object[] getSelectTemplate() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        getModel().getDataEntity();
        if (!rows.isEmpty()) {
            List<Object> list = new ArrayList<>(16);
            rows.forEach(e -> list.add(e.getPrimaryKeyValue()));
            return list.toArray(new Object[0]);
        }
        return null;
    }

    /**
     * Collects the numbers of the selected rows into a set, so different versions sharing a number
     * appear once.
     */
    private Set<String> getSelectTemplateNumber() {
        Set<String> templateNumber = new HashSet<>();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        rows.stream().forEach((p) -> {
            templateNumber.add(p.getNumber());
        });
        return templateNumber;
    }

    // 创建自定义模板或修改自定义模板基本信息
    private void openFormPage(String formId, boolean isnofinancial, boolean isEdit) {
        // A model id of 0 means no model is selected and stops with an exception; a focused
        // catalog is also required.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "TemplateListPlugin_41", "fi-bcm-formplugin", new Object[0]));
        }

        String catelogId = getPageCache().get(FOCUS_NODE_ID);
        if (catelogId == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。", "TemplateListPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The catalog is passed as JSON carrying the focused node id and an empty name.
        JSONObject catalog = new JSONObject();
        catalog.put("id", catelogId);
        catalog.put("name", "");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = null;
        // The non-financial form gets its own caption and the nofinancialClose callback; in edit
        // mode it also receives the template model cached under template_model by
        // handleOpenProcess. Other forms use their form id as the callback id.
        if (isnofinancial) {
            formShowParameter.setCaption(ResManager.loadKDString("非财务信息", "TemplateListPlugin_42", "fi-bcm-formplugin", new Object[0]));
            if (isEdit) {
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("template_model", getPageCache().get("template_model"));
            }
            formShowParameter.setCustomParam("isnofinancial", "yes");
            closeCallBack = new CloseCallBack(this, "nofinancialClose");
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TemplateListPlugin_43", "fi-bcm-formplugin", new Object[0]));
            closeCallBack = new CloseCallBack(this, formId);
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
        // Without return data this case stops; with return data it falls through to the
        // custom-template case and opens the editor in the same way.
        case "eb_fixedtemplateentity":// 创建标准报表
            if (evt.getReturnData() == null) {
                break;
            }
        case "bcm_templateentity":// 创建自定义报表
            if (evt.getReturnData() != null) {
                String tempser = (String) evt.getReturnData();
                // The returned string is a serialized TemplateModel, which is deserialized and
                // passed to the template editor.
                TemplateModel template = (TemplateModel) (ObjectSerialUtil.deSerializedBytes(tempser));
                PeriodUtils.getLastPeriod(this.getModel().getDataEntity().getDynamicObject("modelbd").getString(NUMBER),
                        "M_M01", true);
                openTemplateProcessPage(template);
            }
            break;
        case "nofinancialClose":
            if (evt.getReturnData() != null) {
                saveData(evt);
            }
            break;
        // Import and editor close both only reload the list.
        case IMPORTDATABACK:
        case "processClosedCallBack":
            refrushBillList();
            break;
        case "bcm_reportentry_delete":
            if (evt.getReturnData() != null) {
                deleteReportData(evt);
            }
            break;
        case BTN_VERSION:
            if (returnData != null) {
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData,
                        "bcm_templateentity");
                // Opens the version chosen in the version dialog the same way as a double click,
                // then logs versioning as successful.
                handleOpenProcess(dyna);
                writeTemplateLog(getOperationVersion(), dyna, getOperationVersion().loadKDString(),
                        getOperationStstusSuccess());
                // The newversion cache entry triggers a one-time notice and is removed once shown.
                if (this.getPageCache().get("newversion") != null) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("新增好了", "TemplateListPlugin_44", "fi-bcm-formplugin", new Object[0]));
                    this.getPageCache().remove("newversion");
                }
            }
            break;
        case MOVEBACK:
            if (returnData != null) {
                String selectData = this.getPageCache().get("selectData");
                ListSelectedRowCollection data = (ListSelectedRowCollection) deSerializedBytes(selectData);
                if (CollectionUtils.isNotEmpty(data)) {
                    getDocForWriteLog(new QFilter("id", "in", data.getPrimaryKeyValues())).forEach(
                            d -> writeTemplateLog(getOperationMove(), d, getOperationMove().loadKDString(), getOperationStstusSuccess()));
                }
            }
            break;
        case "refresh":
            if (returnData != null) {
                // The order popup returns a Boolean; only true shows the success notice and
                // reloads the list.
                boolean isRefresh = ((Boolean) returnData).booleanValue();
                if (isRefresh) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("修改成功", "TemplateListOrderPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    this.refrushBillList();
                }
            }
            break;
        case "showRecord":
            if (returnData != null) {
                showTemplateOrganizationRecodeView(returnData);// 展示模板编制记录
            }
            break;
        case "taskcloseback":
            taskCloseCallBack(evt);
            break;
        default:
            break;
        }
    }

    /**
     * Ends silently when there is no return data, no taskinfo entry, the task has not ended or the
     * result has no success key; a non-empty message is shown as a tip instead of downloading.
     */
    private void taskCloseCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        Object returnData = evt.getReturnData();
        Map<String, Object> result = (Map<String, Object>) returnData;
        if(!result.containsKey("taskinfo")){
            return;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if(!taskInfo.isTaskEnd()){
            return;
        }
        String data = taskInfo.getData();
        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
        if(!dataObj.containsKey("success")){
            return;
        }
        String message = (String)dataObj.get("message");
        if(StringUtils.isNotEmpty(message)){
            getView().showTipNotification(message);
            return;
        }
        String url = dataObj.getString("url");
        downloadFile(url, "bcm_templatelist", "47150e89000000ac");
        // KEY in the task result, set by langExportEvent, picks the log text for save-then-export
        // or plain export.
        if ("LangSaveExport".equals(dataObj.get("KEY"))){
            writeOperationLog(ResManager.loadKDString("词条批量保存后导出", "TemplateListPlugin_100", "fi-bcm-formplugin", new Object[]{"langexport"}),
                    ResManager.loadKDString("成功", "TempLangImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }else {
            writeOperationLog(ResManager.loadKDString("词条批量导出", "TemplateListPlugin_98", "fi-bcm-formplugin", new Object[]{"langexport"}),
                    ResManager.loadKDString("成功", "TempLangImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Deletes the report records of the selected templates for the chosen years and periods, after
     * several checks that can keep a record; the outcome is shown per record and logged per
     * template.
     */
    private void deleteReportData(ClosedCallBackEvent evt) {
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        List<Object> yearColl = (List<Object>) returnData.get("year");
        List<Object> periodColl = (List<Object>) returnData.get("period");
        // The dialog returns a flag for also resetting the submission process; without it only
        // records in certain statuses are selected.
        boolean isResetReportProcess = (boolean) (returnData.get("isresetreportprocess"));// 是否同时重置提交过程状态
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        final String modelkey = getPageCache().get("KEY_MODEL_ID");
        OperationResult operationResult = new OperationResult();
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", LongUtil.toLong(modelkey));
        qfBuilder.add(new QFilter("template", "in", primaryKeyValues));
        qfBuilder.add(new QFilter("fyear", "in", yearColl));
        qfBuilder.add(new QFilter("period", "in", periodColl));
        if (!isResetReportProcess){
            // Without the isResetStatus parameter only in-progress and returned records qualify;
            // with it, completed and committed records qualify as well.
            if (!ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")) {
                qfBuilder.add(new QFilter("reportstatus", "in", new Object[]{ReportStatusEnum.WEAVING.status(), ReportStatusEnum.BACK.status()}));
            }else {
                qfBuilder.add(new QFilter("reportstatus", "in", new Object[]{ReportStatusEnum.WEAVING.status(),
                        ReportStatusEnum.BACK.status(), ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()}));
            }
        }
        String selectFields = "id,template,reportstatus,template.id,template.number,template.versionnumber,fyear.id,fyear.number,fyear.name,period.id,period.number,period.name,entity.id,entity.number,entity.name,scene.id,scene.number,scene.name";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", selectFields, qfBuilder.toArray());
        Set<Long> successIds = new HashSet<>(10);
        Set<Long> commitCompleteIds = new HashSet<>(10);
        Set<Long> failIds = new HashSet<>(10);
        // 重置成功的模板ID列表
        Set<Long> successTemplateIds = new HashSet<>(10);
        Set<Long> failTemplateIds = new HashSet<>(10);
        // 是否开启期间管理
        boolean periodManage = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelkey),"CM012");
        doc.forEach( p -> {
            Long sceneId1 = p.getLong("scene.id");
            Long yearId1 = p.getLong("fyear.id");
            Long periodId1 = p.getLong("period.id");
            Long entityId = p.getLong("entity.id");
            Long reportId = p.getLong("id");
            Long templateId = p.getLong("template.id");
            String entityNumber = p.getString("entity.number");
            String templateNumber = p.getString("template.number");
            String sceneNumber = p.getString("scene.number");
            String yearNumber = p.getString("fyear.number");
            String periodNumber = p.getString("period.number");
            String templateVersion = p.getString("template.versionnumber");
            String reportstatus = p.getString("reportstatus");
            // Records without an organization number are reset at once and skip every other check.
            if (StringUtils.isEmpty(entityNumber)) {
                //组织编码为空的记录直接重置
                successIds.add(reportId);
                successTemplateIds.add(templateId);
                return;
            }

            // A failed period check does not return, so later checks may still add the same record
            // to the success set; the later removal of failIds settles this so failure wins.
            if(periodManage){//若开启期间管理,只有期间管理中数据状态开启才允许状态重置
                Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(modelkey), entityNumber, sceneId1, yearId1, periodId1,"datastatus");
                if(null!=dataStatus && dataStatus){
                    successIds.add(reportId);
                    successTemplateIds.add(templateId);
                }else {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();

                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板，%2$s版本，%3$s情景，%4$s财年，%5$s期间，%6$s组织，错误原因：期间管理状态已关闭或未开启。", "TemplateListPlugin_80", "fi-bcm-formplugin", new Object[0]), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin", new Object[0]));
                    operationResult.addErrorInfo(operateErrorInfo);

                    failIds.add(reportId);
                    failTemplateIds.add(templateId);
                }
            }
            // 检查是否是无维度报表，无维度报表不允许重置已编制完成/已提交的状态
            if (kd.fi.bcm.business.util.TemplateUtil.getTemplateModel(p.getLong("template")).isSaveByDim() == false
                    && (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus")) || ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus")))) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();

                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板，%2$s版本，%3$s情景，%4$s财年，%5$s期间，%6$s组织，错误原因："
                                + "已上报/编制完成的无维度报表不允许重置状态。", "TemplateListPlugin_89", "fi-bcm-formplugin", new Object[0]), templateNumber,
                        templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin", new Object[0]));
                operationResult.addErrorInfo(operateErrorInfo);

                failIds.add(reportId);
                failTemplateIds.add(templateId);
            }
            // Organizations whose merge flow is submitted or archived block the reset unless
            // isResetStatus is on; with it on, completed or committed records are kept and their
            // data cleared instead of being deleted.
            Set<Long> orgIds = IntegrationUtil.getMergeECFlowstatusOfOrgs(LongUtil.toLong(modelkey),
                    sceneId1,yearId1, periodId1, new Long[]{entityId});
            if (!orgIds.isEmpty() && !ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")) {// 智能合并流程状态不能为提交
                // 获得错误原因
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();

                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板，%2$s版本，%3$s情景，%4$s财年，%5$s期间，%6$s组织，错误原因:智能合并流程状态已提交或已归档。",
                        "TemplateListPlugin_87", "fi-bcm-formplugin", new Object[0]), templateNumber, templateVersion, sceneNumber,
                        yearNumber, periodNumber, entityNumber));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin", new Object[0]));
                operationResult.addErrorInfo(operateErrorInfo);

                failIds.add(reportId);
                failTemplateIds.add(templateId);
            }else if(!orgIds.isEmpty() && ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")){
                if(ReportStatusEnum.COMMIT.status().equals(reportstatus) || ReportStatusEnum.COMPLETE.status().equals(reportstatus)){
                    commitCompleteIds.add(reportId);
                }else {
                    successIds.add(reportId);
                    successTemplateIds.add(templateId);
                }
            } else {
                successIds.add(reportId);
                successTemplateIds.add(templateId);
            }

        });
        // Failure wins over success for records, and a template with any failed record drops out
        // of successTemplateIds even if other records succeeded.
        successIds.removeAll(failIds);
        successTemplateIds.removeAll(failTemplateIds);
        QFBuilder reportQf = new QFBuilder("id", "in", successIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", selectFields, reportQf.toArray());
        // The remaining candidates are loaded again and grouped by scenario, then by year and
        // period, to check versioned organizations.
        Map<Long, List<DynamicObject>> reportByScene = reports.stream().collect(Collectors.groupingBy(r -> r.getLong("scene.id")));
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        for(Map.Entry<Long, List<DynamicObject>> scene2eports : reportByScene.entrySet()){
            Long sceneId = scene2eports.getKey();
            // In scenarios for which isQuoteScene holds, each record whose organization is not in
            // the versioned set for that scenario, year and period fails.
            if(MergeControlHelper.isQuoteScene(modelId, sceneId)){
                Map<Long, Map<Long, List<DynamicObject>>> reportByYearAndPeriod = scene2eports.getValue().stream().collect(Collectors.groupingBy(r -> r.getLong("fyear.id"),
                        Collectors.groupingBy(r -> r.getLong("period.id"))));
                for(Map.Entry<Long, Map<Long, List<DynamicObject>>> year2period2report : reportByYearAndPeriod.entrySet()){
                    Long yearId = year2period2report.getKey();
                    Map<Long, List<DynamicObject>> period2reports = year2period2report.getValue();
                    for(Map.Entry<Long, List<DynamicObject>> period2report : period2reports.entrySet()){
                        Long periodId = period2report.getKey();
                        Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, sceneId, yearId, periodId);
                        List<DynamicObject> reportList = period2report.getValue();
                        for(DynamicObject report : reportList){
                            String orgNum = report.getString("entity.number");
                            if(StringUtils.isNotEmpty(orgNum) && !versionOrgs.contains(orgNum)){
                                recordVersionOrgFail(operationResult, failIds, failTemplateIds, report);
                            }
                        }
                    }
                }
            }
        }
        // The second removal covers the records failed by the version check.
        successIds.removeAll(failIds);
        successTemplateIds.removeAll(failTemplateIds);
        // For templates with at least one reset record, committed or completed cycle-table reports
        // in the chosen years and periods are deleted too.
        if (!successTemplateIds.isEmpty()) {
            // 删除关联的已提交或已完成的套表报表
            QFBuilder qf = new QFBuilder(MODEL, "=", LongUtil.toLong(modelkey));
            qf.add(new QFilter("report_entry.template", "in", successTemplateIds));
            qf.add(new QFilter("fyear", "in", yearColl));
            qf.add(new QFilter("period", "in", periodColl));
            qf.add(new QFilter("cycletabstatus", "in", new Object[]{ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status()}));
            DynamicObjectCollection objects = QueryServiceHelper
                    .query("bcm_cycletablereport", "id", qf.toArray());

            if (!objects.isEmpty()) {
                Set<Long> ids = objects.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_cycletablereport"), ids.toArray());
            }

        }
        // Deletes the report records that passed every check.
        if (!successIds.isEmpty()) {
            // 删除报表编制记录
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"),
                    successIds.toArray());
        }
        // Data is cleared only for the records kept under isResetStatus. Any error here is logged
        // and those records are counted as failed.
        try{
            // Records kept under isResetStatus keep their row but lose their data and spread JSON.
            if(!commitCompleteIds.isEmpty()){
                DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_reportentity",
                        "data,spreadjson", new QFilter[] { new QFilter("id", "in", commitCompleteIds) });
                for(DynamicObject dy : dys){
                    dy.set("data", null);
                    dy.set("spreadjson", null);
                }
                BusinessDataWriter.save(dys[0].getDynamicObjectType(), dys);
            }
        }catch(Exception e){
            log.error(e);
            failIds.addAll(commitCompleteIds);
            commitCompleteIds.clear();
        }
        // The reset count includes both deleted records and records whose data was cleared.
        if (failIds.isEmpty()) {
            this.getView().showMessage(String.format(
                    ResManager.loadKDString("状态重置成功，共重置%s条记录。", "TemplateListPlugin_86", "fi-bcm-formplugin", new Object[0]),
                    successIds.size() + commitCompleteIds.size()));
        } else {
            // 失败数据以错误日志中呈现，可下载查看
            String message = String.format(ResManager
                            .loadKDString("状态重置成功%1$s条，失败%2$s条，可点击查看更多查看或下载错误日志。", "TemplateListPlugin_88", "fi-bcm-formplugin", new Object[0]),
                    successIds.size() + commitCompleteIds.size(), failIds.size());
            // With failures, the per-record error entries collected above are shown together with
            // the summary counts.
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, null, this.getView(), message, failIds.size(), 0);
        }

        // 记录状态重置日志
        DynamicObjectCollection objects = getDocForWriteLog(new QFilter("id", "in", primaryKeyValues));
        if (CollectionUtils.isNotEmpty(objects)){
            objects.forEach(d ->
                    writeTemplateLog(getOperationReset(), d, getOperationReset().loadKDString(),
                            (failIds.isEmpty() || successTemplateIds.contains(d.getLong("id")))
                                    ? getOperationStstusSuccess()
                                    : getOperationStstusFail()));

        }
    }

    /**
     * Adds the versioned-organization error for one report record and marks its record and
     * template as failed.
     */
    private static void recordVersionOrgFail(OperationResult operationResult, Set<Long> failIds, Set<Long> failTemplateIds, DynamicObject report) {
        Long reportId = report.getLong("id");
        Long templateId = report.getLong("template.id");
        String entityNumber = report.getString("entity.number");
        String templateNumber = report.getString("template.number");
        String sceneNumber = report.getString("scene.number");
        String yearNumber = report.getString("fyear.number");
        String periodNumber = report.getString("period.number");
        String templateVersion = report.getString("template.versionnumber");

        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();

        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因: 版本化情景下，未执行版本化的组织不可状态重置。", "TemplateListPlugin_83", "fi-bcm-formplugin", new Object[0]), templateNumber, templateVersion, sceneNumber,
                yearNumber, periodNumber, entityNumber));
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin", new Object[0]));
        operationResult.addErrorInfo(operateErrorInfo);
        failIds.add(reportId);
        failTemplateIds.add(templateId);
    }

    /**
     * 保存非财务信息模板
     * 
     * @param evt
     */
    private void saveData(ClosedCallBackEvent evt) {
        // The dialog returns the TemplateModel itself; it is stamped with the current user and
        // time, marked as non-financial and given a blank version number.
        TemplateModel template = (TemplateModel) evt.getReturnData();
        template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
        template.setModifyTime(TimeServiceHelper.now());
        DynamicObject t = template.genDynamicObject();
        t.set("isfintemplate", "0");
        t.set(VERSION_NUMBER, " ");

        // Delete followed by save inside one transaction replaces the stored row; any throwable
        // rolls back and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
                BusinessDataWriter.save(t.getDataEntityType(), new Object[] { t });
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }

        refrushBillList();
    }

    // 进入模板编制
    public static void openTemplateProcessPage(TemplateModel template, IFormView view, IFormPlugin plugin) {
        if (template.getTemplateType() != null
                && TemplateTypeEnum.DYNAMICREPORT.getType() == template.getTemplateType().intValue()) {
            // 动态报表模板
            SaveTemplateUtil.openTemplateProcessPage(template, "bcm_dynamictemplate", view, plugin);
        } else {
            SaveTemplateUtil.openTemplateProcessPage(template, null, view, plugin);
        }
    }

    // 进入普通模板编制界面
    private void openTemplateProcessPage(TemplateModel template) {
        IFormView mainPageView = this.getView().getMainView();
        // The editor page id is the list page id plus the template id, so opening the same
        // template again activates the tab already open.
        String pageId = this.getView().getPageId() + template.getId();
        IFormView parentView = this.getView().getParentView();
        // 页面已打开则直接激活
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
            return;
        }

        // 存量模板不可编制
        boolean isNewPage = !template.isOldTemplate();
        // Old-style templates cannot be edited; a tip is shown instead.
        if (!isNewPage) {
            SaveTemplateUtil.showOldTemplateTips(getModelId(), this.getView());
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multiviewtemplate");
        formShowParameter.setPageId(pageId);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
        formShowParameter.setCustomParam("isNew", true);
        BigDecimal versionNumber = (BigDecimal) template.get(VERSION_NUMBER);
        // The caption shows the template name and its version, for example "V1.0".
        String version = String.format("V%.1f", versionNumber.floatValue());
        formShowParameter.setCaption(String.format(
                ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin", new Object[0]), template.getName(), version));

        formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
        formShowParameter.setCustomParam("rank", getPageCache().get("rank"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
        formShowParameter.setCloseCallBack(closeCallBack);

        // Without a parent view the editor opens from this page; otherwise it opens through the
        // parent so it lands in the parent's tab area.
        if (parentView == null) {
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(),
                    formShowParameter);
            getView().showForm(formShowParameter);
        } else {
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setParentFormId(parentView.getEntityId());
            parentView.showForm(formShowParameter);
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String callBackId = mbce.getCallBackId();
        // Only Yes on the shared delete confirmation starts deletion; other answers and other
        // callback ids do nothing here.
        if (DELETE_TEMPLATE_CONFIRM.equals(callBackId) && MessageBoxResult.Yes == mbce.getResult()) {
            comfirmDeleteTemplate(modelId);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        if (!list.getSelectedRows().isEmpty()) {
            // Opens the focused row and logs a view; the event is cancelled in every case so the
            // default row action does not run.
            DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
            handleOpenProcess(dyna);
            writeTemplateLog(getOperationViewe(), dyna, getOperationViewe().loadKDString(), getOperationStstusSuccess());
        }
        evt.setCancel(true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // Logs the view first and then opens the template; the default hyperlink action is
        // cancelled.
        DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
        writeTemplateLog(getOperationViewe(), dyna, getOperationViewe().loadKDString(), getOperationStstusSuccess());
        handleOpenProcess(dyna);
        args.setCancel(true);
    }

    private boolean isSynchronizingFormula(Object pkId){
        // A sync row in the running state for this template and model blocks editing with a tip.
        if (QueryServiceHelper.exists("bcm_sync_formulas_report", new QFilter(MODEL, "=", getModelId())
                .and(TEMPLATE, "=", pkId)
                .and("status", "=", TemplateSyncFormulaStatusEnum.INEXECUTION.index).toArray())) {
            getView().showTipNotification(ResManager.loadKDString("当前模板正在执行公式同步，请稍后再编辑模板。", "TemplateListPlugin_54", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private void handleOpenProcess(DynamicObject dyna) {
        if (isSynchronizingFormula(dyna.get("id"))) {
            return;
        }
        // Permissions of the template are handled first, then the template model is built from the
        // row.
        dealTemplatePermission(dyna.getLong("id"));
        TemplateModel template = constructTemplateModel(dyna);
        boolean isnofi = dyna.getBoolean("isfintemplate");
        // Templates whose isfintemplate flag is false are cached and opened in the non-financial
        // edit form; the others open in the template editor.
        if (!isnofi) {
            this.getPageCache().put("template_model", ObjectSerialUtil.toByteSerialized(template));
            this.openFormPage("bcm_templateentity", true, true);
        } else {
            openTemplateProcessPage(template, this.getView(), this);
        }
    }

    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {
        // In cycle-table view the list shows templates assigned to the focused cycle table; at the
        // root node it shows all of the model's templates, or, with treecheckbox unchecked, those
        // with cycletable 0.
        if ("cycletableview".equals(getPageCache().get("currentview"))) {
            qFilter1 = getCycletableFilter();
            // 套表分类为根节点，则显示模型下所有套表
            if (getPageCache().get(TemplateConstant.HEADNODEID).equals(getPageCache().get(FOCUS_NODE_ID))) {
                qFilter1 = new QFilter(MODEL, "=", getModelId());
                if (!Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString())) {
                    qFilter1 = qFilter1.and(new QFilter("cycletable", "=", 0));
                }
            }
        }
        // At the root node with treecheckbox checked, the model filter is ANDed with whatever
        // filter was built so far.
        if (getPageCache().get(TemplateConstant.HEADNODEID).equals(getPageCache().get(FOCUS_NODE_ID))
                && Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString())) {
            String modelID = getPageCache().get("KEY_MODEL_ID");
            QFilter qFilterOld = qFilter1;
            qFilter1 = new QFilter(MODEL, "=", ConvertUtil.convertStrToLong(modelID));
            qFilter1.and(qFilterOld);
        }
        // Restricts to the common template types, then collects matching templates by id.
        qFilter1.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id, number, versionnumber", qFilter1.toArray());
        Map<Object, DynamicObject> templates = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            templates.put(dynamicObject.getLong("id"), dynamicObject);
        }
        // With history hidden, filterVersionTemplateTree filters the collected templates and the
        // remaining ids become the list filter; otherwise all collected ids are used.
        if (getPageCache().get(IS_HIDEHISTORY) != null) {
            Collection<DynamicObject> values = templates.values();
            kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(values);
            List<Long> ids = new ArrayList<>(16);
            values.forEach(t -> ids.add(t.getLong("id")));
            return new QFilter("id", "in", ids);
        } else {
            return new QFilter("id", "in", new ArrayList<>(templates.keySet()));
        }
    }

    /**
     * Builds an id filter from the template assignments of the focused cycle table in the current
     * model.
     */
    private QFilter getCycletableFilter() {
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and("cycletable", "=", LongUtil.toLong(getPageCache().get(FOCUS_NODE_ID)));
        String selectFields = "id, model, template, cycletable";
        DynamicObjectCollection disObjs = QueryServiceHelper.query("bcm_tempdiscycletable", selectFields,
                new QFilter[] { filter });
        List<Long> tempIds = new ArrayList<>(16);
        disObjs.forEach(o -> tempIds.add(o.getLong(TEMPLATE)));
        return new QFilter("id", "in", tempIds);
    }

    // 数据收集顺序
    private void setDataCollectOrder() {
        // Opens the data collection order form modally for the current model with close callback
        // id setOrder.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacol_setorder");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setOrder");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    //组件列表
    private void moduleList() {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String formId = "fidm_sectionlist";
        String pageId = this.getView().getPageId() + formId;

        // The component list needs a disclosure model row whose id equals the current model id;
        // otherwise an error notice is shown.
        QFilter filter = new QFilter("id", "=", getModelId());
        Boolean exists = QueryServiceHelper.exists("fidm_model", new QFilter[] { filter });
        if (!exists) {
           this.getView().showErrorNotification(ResManager.loadKDString("当前体系未启用披露管理功能，无法查看组件列表。", "TemplateListPlugin_77", "fi-bcm-formplugin", new Object[0]));
           return;
        }
        // If the component list page of this list page is already open it is activated instead of
        // opened again.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
            return;
        }

        Map<String, Object> customParams = new HashMap<>(8);
        DynamicObject modelDy = (DynamicObject) getModel().getValue(MODELBD);
        customParams.put("dmmodelid", modelDy == null ? "" : modelDy.getString("id"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setPageId(pageId);

        // The form is opened through the parent view; without a parent view the method ends
        // without showing it.
        if (parentView != null) {
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
            parentView.showForm(formShowParameter);
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    protected boolean isUsePermissionCross() {
        // Cross permission applies only when the model parameter is on and the tree shows template
        // catalogs, so cycle-table view does not use it.
        return ConfigServiceHelper.getBoolParam(getModelId(),
                ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && "bcm_templatecatalog".equals(getTemplateCataLogEntryEntity());
    }

    /**
     * 功能按钮设置
     */
    private void funcButtonSetting() {
        // Opens the function-button layout setting in a new main tab.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_report_funcbtnlayout");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }



}
