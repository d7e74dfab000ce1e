/*
 * Runs a simplified report workbench page: a chosen work scheme fixes model, scenario, year,
 * period, currency and consolidation scheme, the user picks an organization in a tree, and report
 * tabs are opened for the templates of the applied task or template scheme. Its state is an
 * EasyWorkBenchContext held both in a field and serialized in the page cache, and a
 * ReportPostmanByEntity is built from it on demand. Scheme changes, tree clicks and task selection
 * each write the context back and then rebuild the tabs through batchRefreshTab. Toolbar buttons
 * forward messages to the embedded report page, open child forms answered in closedCallBack, or
 * run batch status, delete, data-collect, check and merge stage operations, while
 * EasyReportStatusTabsController keeps the status tabs in step.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.report.easyworkbench.WorkSchemeServiceHelper;
import kd.fi.bcm.business.report.easyworkbench.WorkTempSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.checkupchk.util.ChkReportJump2CellUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.easyworkbench.context.EasyWorkBenchContext;
import kd.fi.bcm.formplugin.report.easyworkbench.controller.EasyReportStatusTabsController;
import kd.fi.bcm.formplugin.report.easyworkbench.dto.FuncButtonDto;
import kd.fi.bcm.formplugin.report.easyworkbench.pluginUtil.EasyWorkBenchUtil;
import kd.fi.bcm.formplugin.report.easyworkbench.service.FuncButtonServiceHelper;
import kd.fi.bcm.formplugin.report.easyworkbench.service.OrgTreeServiceHelper;
import kd.fi.bcm.formplugin.report.easyworkbench.service.WarningCenterServiceHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <h1>报表简易工作台</h1>
 *
 */
public class EasyReportWorkBenchPlugin extends SwitchUnRefreshReportPlugin implements TreeNodeClickListener, ListboxClickListener, TabSelectListener, BCMBaseFunction {
    /**
     * Page-cache key under which cacheWorkBenchContext stores the serialized context each time a
     * postman is built, and which it removes when given a null postman.
     */
    private static final String PAGECACHE_OLDVALUE = "oldvaluecache";
    //上次打开的模板
    private static final String LAST_SELECT_TEMPLATE = "lastselecttemp";
    /**
     * The Workbench context.
     */
    private static final String WORKBENCH_CONTEXT = "workbenchcontext";
    /**
     * Control keys for the clickable labels and buttons. registerListener wires each of them to
     * click.
     */
    private static final String VECTORAP = "vectorap";
    private static final String LABEL_REPORTNAME = "label_reportname";
    private static final String LABEL_FYPERIOD = "label_fyperiod";
    private static final String LABEL_ORG = "label_org";
    private static final String LABEL_SCHEME = "label_scheme";

    /**
     * Keys inside the user-select config map. saveTaskTempToUserMemory writes the task type and id
     * under them, and loadAndApplyTaskTempSelection reads them back to restore the last task or
     * template scheme.
     */
    private static final String EASY_WB_TASK_TYPE_KEY = "easy-wb-task-type";

    private static final String EASY_WB_TASK_ID_KEY = "easy-wb-task-id";
    /**
     * Page-cache keys for the currently applied task type ("1" for a task, "0" for a template
     * scheme) and its id. They are set when a selection is applied, cleared by
     * clearTaskTempDisplay, and passed on when the task picker opens.
     */
    private static final String PAGECACHE_TASK_TYPE = "pagecache_task_type";
    private static final String PAGECACHE_TASK_ID = "pagecache_task_id";
    private static final String TREE_VIEW = "tree_view";
    private static final String SEARCH_ORG = "search_org";
    private static final String BTN_SEARCHORGPREV = "btn_searchorgprev";
    private static final String BTN_SEARCHORGNEXT = "btn_searchorgnext";
    private static final String BTN_OPENTASK = "btn_opentask";
    private static final String TASK_TYPE = "task_type";
    private static final String CURRENT_TASK_NAME = "current_task_name";
    /**
     * One helper per plugin instance. It caches the selected org in the page cache and binds or
     * clears the org tree control.
     */
    private final OrgTreeServiceHelper orgTreeServiceHelper = new OrgTreeServiceHelper();

    /**
     * Key of the toolbar-layout button. afterBindData hides it, but click still routes it to
     * funcButtonSetting.
     */
    private static final String BTN_FUNCBTNSETTING = "btn_funcbtnsetting";

    private static final String LABEL_CLOSE = "label_close";
    public static final String FLEX_LABEL = "flex_label";

    private static final String LISTBOXAP = "listboxap";
    private static final String SIMPLEVIEW = "simpleView";
    private static final String COMPAREVIEW = "compareView";
    private static final String PERIODCOMPARE = "periodcompare";

    private static final String TOOLBARAP = "toolbarap";
    private static final String BTN_ISCOLLECT = "btn_iscollect";
    private static final String BTN_CHKMANAGER = "btn_chkmanager";
    private static final String BTN_ADJENTRY = "btn_adjentry";
    private static final String BTN_MERGE = "btn_merge";

    /**
     * Prefix of a per-user application-cache key. The current user id is appended, and
     * afterCreateNewData reads the value once and then deletes it.
     */
    private static final String APPCACHE_WB_SCHEME_ID = "wb_scheme_id_";

    /**
     * The Current select temp num.当前选中的模板编码
     */
    private String currentSelectTempNum;
    /**
     * The Postman.报表信件对象
     */
    ReportPostmanByEntity postman = null;
    /**
     * The Context.打开报表页面的数据
     */
    EasyWorkBenchContext context = null;
    /**
     * The Spread manager.报表电子表格的管理器
     */
    SpreadManager spreadManager = null;

    /**
     * Hides the toolbar-layout button after the parent has bound its data, so the parent cannot
     * show it again afterwards.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, BTN_FUNCBTNSETTING);
    }

    /**
     * Wires the org tree, the labels and buttons, the toolbar, the org search box and the
     * view-mode list box to this plugin. The list-box step is skipped when the form has no such
     * control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = this.getControl("tree_view");
        orgTreeView.addTreeNodeClickListener(this);
        addClickListeners(LABEL_SCHEME, BTN_FUNCBTNSETTING, BTN_SEARCHORGPREV, BTN_SEARCHORGNEXT, VECTORAP, BTN_OPENTASK
            , PERIODCOMPARE, LABEL_CLOSE, BTN_ISCOLLECT, BTN_CHKMANAGER, BTN_ADJENTRY, BTN_MERGE);
        this.addItemClickListeners(TOOLBARAP);

        // Pressing Enter in the search box runs a case-insensitive member search over the org
        // tree. The text is lower-cased with the English locale and trimmed, so " ABC " is
        // searched as "abc".
        Search sl = this.getControl(SEARCH_ORG);
        sl.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(),
                    getView(), getPageCache(), orgTreeView, "easy_treeview_entity");
            } else {
                // Clearing "resultlist" on an empty search resets the hit list that the previous
                // and next buttons walk through.
                this.getPageCache().put("resultlist", null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        Listbox box = (Listbox) getView().getControl(LISTBOXAP);
        if (box == null) {
            return;
        }
        box.addListboxClickListener(this);
    }

    /**
     * Events raised by the status-tab custom control ("customcontrolap") go to the status-tab
     * controller. All other custom events go to the parent report plugin.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        if (getTabControlKey().equals(e.getKey()))
            new EasyReportStatusTabsController(this).tabCustomEvent(e);
        else {
            super.customEvent(e);
        }
    }

    /**
     * Selecting an org node caches the choice per user and model, stores the new real org id in
     * the context, saves the context back and rebuilds every report tab for that org.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are org ids in string form. An empty id, for example when the node is cleared,
        // leaves the tabs untouched.
        String selectedNodeId = (String) evt.getNodeId();
        if (StringUtils.isNotEmpty(selectedNodeId)) {
            orgTreeServiceHelper.cacheSelectedOrg(selectedNodeId, RequestContext.get().getCurrUserId(),
                this.getWorkBenchContext().getModelId(), this.getPageCache());
            EasyWorkBenchContext context = this.getWorkBenchContext();
            if (context != null) {
                long orgId = LongUtil.toLong(selectedNodeId);
                context.setRealOrgId(orgId);

            }
            // The context may be a fresh copy deserialized from the page cache, so it must be
            // written back here or the new org would be lost on the next request.
            this.setWorkBenchContext(context);
            this.batchRefreshTab();
        }
    }

    /**
     * Builds the page on first load: the parent's initial tab work runs only if a postman can
     * already be built, then the list box and the saved or default scheme are loaded, and the
     * toolbar is built from the buttons configured for this form and model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (getReportPostman() != null)
            super.afterCreateNewData(e);
        initListBox();
        //获取缓存的方案Id -> 视图刷新后的类相关属性值已消失
        long schemeId = 0;
        // A scheme id left in the application cache for the current user takes priority over the
        // remembered scheme. For example, a cached "123" loads scheme 123, and the entry is
        // deleted so a later reload falls back to user memory.
        String cacheKey = APPCACHE_WB_SCHEME_ID + RequestContext.get().getCurrUserId();
        String cachedSchemeId = AppCacheServiceHelper.get(cacheKey, String.class);
        if (cachedSchemeId != null) {
            schemeId = LongUtil.toLong(cachedSchemeId);
            //只使用一次
            AppCacheServiceHelper.remove(cacheKey);
        }
        // Passing 0 lets loadSchemes fall back to the scheme remembered for this user, or to the
        // first scheme.
        this.loadSchemes(schemeId);
        // Only the button ids configured for this form, toolbar and model are placed on the
        // toolbar. The quick-adjust button is hidden afterwards regardless of that configuration.
        Set<Long> btnIds = FuncButtonServiceHelper.getFuncButtonIds("bcm_report_workbench",
            TOOLBARAP, this.getModelId());
        FuncButtonServiceHelper.createToolBar((Toolbar) getControl(TOOLBARAP), "bcm_report_workbench", getPageCache(), btnIds);
        this.getView().setVisible(false, "btn_quickreportadjust");

    }

    /**
     * 关闭已打开的页签后按当前上下文重建报表页签
     */
    public void batchRefreshTab() {
        // Open tabs are checked and closed first. If batchCheckAndCloseTab returns false, for
        // example because the user keeps unsaved edits, the method stops and the old postman and
        // tabs stay as they are.
        List<String> keys = this.getAllTabKeys();
        if (CollectionUtils.isNotEmpty(keys)) {
            if (!this.batchCheckAndCloseTab(keys))
                return;
        }
        // Dropping the cached postman forces getReportPostman to rebuild it from the current
        // context, org and templates.
        postman = null;
        refreshReportFlex();
    }

    /**
     * Starts from an empty tab manager. Tabs are created only when a postman can be built, which
     * needs a context with a non-zero real org, so with no org selected the page stays empty.
     */
    public void refreshReportFlex() {
        setReportTabManager(new ReportTabManager());
        if (this.getReportPostman() != null) {
            this.initReportTabInfoByPostman();
            contructReportTab();
        }
    }

    /**
     * Closes the report tab on the client by key. The status tab with the same key is closed only
     * when isCloseCus is true. The isAll flag is not used here.
     */
    @Override
    protected void closeReportTab(String key, boolean isAll, boolean isCloseCus) {
        getView().executeClientCommand("closeTab", new Object[]{key});
        if (isCloseCus) {
            new EasyReportStatusTabsController(this).closeStatusTabs(this.getTabControlKey(), key, null);
        }
    }

    /**
     * 初始化Listbox
     */
    public void initListBox() {
        // Adds the two view modes "simpleView" and "compareView" to the list box. Without the
        // control nothing happens. listboxClick ignores clicks on it.
        Listbox box = (Listbox) getView().getControl(LISTBOXAP);
        if (box == null) {
            return;
        }
        ListboxItem li1 = new ListboxItem(SIMPLEVIEW, ResManager.loadKDString("普通",
            "EasyReportWorkBenchPlugin_1", "fi-bcm-formplugin"));
        ListboxItem li2 = new ListboxItem(COMPAREVIEW, ResManager.loadKDString("对比",
            "EasyReportWorkBenchPlugin_2", "fi-bcm-formplugin"));
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(li1);
        itemlist.add(li2);
        box.addItems(itemlist);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Dispatches on the key of the clicked control. Keys not listed here fall through with
        // nothing done beyond the parent's handling.
        switch (key) {
            case LABEL_SCHEME:
                showSchemeList();
                break;
            case VECTORAP:
                showSearchForm();
                break;
            case BTN_SEARCHORGPREV:
            case BTN_SEARCHORGNEXT:
                String[] btns = {BTN_SEARCHORGPREV, BTN_SEARCHORGNEXT};
                SearchUtil.getLeftOrRight(this.getPageCache(), getView(), key,
                    (TreeView) this.getControl(TREE_VIEW), btns, "easy_treeview_entity");
                break;
            case PERIODCOMPARE:
                CommandParam commandParam = new CommandParam("bcm_report_workbench", getReportFrom(), "click", evt);
                sendMsg(this.getView(), commandParam);
                break;
            // Opens the task or template picker as a modal form, passing the serialized context
            // and the applied selection. Its result comes back to closedCallBack under
            // "bcm_report_worktasktemp".
            case BTN_OPENTASK:
                EasyWorkBenchContext context = this.getWorkBenchContext();
                if (context != null) {
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId("bcm_report_worktasktemp");
                    param.setCustomParam("context", toByteSerialized(context));
                    String taskType = this.getPageCache().get(PAGECACHE_TASK_TYPE);
                    String taskId = this.getPageCache().get(PAGECACHE_TASK_ID);
                    // When nothing is applied yet, the picker gets type "1" and an empty id.
                    param.setCustomParam("task_type", taskType != null ? taskType : "1");
                    param.setCustomParam("task_id", taskId != null ? taskId : "");
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.setCloseCallBack(new CloseCallBack(this, "bcm_report_worktasktemp"));
                    getView().showForm(param);
                }
                break;
            case BTN_FUNCBTNSETTING:
                funcButtonSetting();
                break;
            case BTN_ISCOLLECT:
                showForm("bcm_isschemecollectlist2");
                break;
            case BTN_CHKMANAGER:
                showForm("bcm_checkmainpage");
                break;
            case BTN_ADJENTRY:
                showForm("bcm_rptadjust_list");
                break;
            case BTN_MERGE:
                showForm("bcm_mergecontrollist");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the warning-center detail for a form id by mapping it to a detail key. Any form id not
     * listed keeps the default key "bcm_isschemecollectlist2".
     */
    public void showForm(String formId) {
        String key = "bcm_isschemecollectlist2";
        switch (formId) {
            case "bcm_isschemecollectlist2":
                key = "datacollectionfailed_name";
                break;
            case "bcm_checkmainpage":
                key = "accountcheckabnormal_name";
                break;
            case "bcm_rptadjust_list":
                key = "adjustlistpage_name";
                break;
            case "bcm_mergecontrollist":
                key = "consolidationtaskfailed_name";
                break;
        }

        // The org row is looked up by the context's real org id. The work scheme is loaded only
        // when the context holds a non-zero scheme id, so with none, null is passed on.
        QFilter orgFilter = new QFilter("id", "=", this.getWorkBenchContext().getRealOrgId());
        DynamicObject orgDy = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "id", orgFilter.toArray());
        long schemeId = this.getWorkBenchContext().getSchemeId();
        DynamicObject scheme = schemeId == 0 ? null
                : BusinessDataServiceHelper.loadSingle(schemeId, "bcm_report_workscheme");

        WarningCenterServiceHelper.clickGotoDetail(this, key, scheme, orgDy, "10", 0L);
    }

    /**
     * Handles toolbar items. Item keys may carry a "bcm0_" prefix, which is stripped before
     * matching, so "bcm0_btn_allback" matches as "btn_allback". The unstripped key is still used
     * for the function-button lookup and the save check.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String pureKey = key.replace("bcm0_", "");
        switch (pureKey) {
            case SIMPLEVIEW:
                CommandParam commandParam = new CommandParam("bcm_report_workbenchback", getReportFrom(),
                    TOOLBARAP, evt);
                sendMsg(this.getView(), commandParam);
                return;
            case PERIODCOMPARE:
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bcm_periodcompare");
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("KEY_MODEL_ID", getModelId());
                para.setCustomParam(DimTypesEnum.YEAR.getNumber(), getWorkBenchContext().getFyNum());
                para.setCustomParam(DimTypesEnum.PERIOD.getNumber(), getWorkBenchContext().getPeriodNum());
                para.setCloseCallBack(new CloseCallBack(this, "bcm_periodcompare"));
                getView().showForm(para);
                return;
            default:
                // Keys that are not configured function buttons of this toolbar are ignored.
                FuncButtonDto funcButton = FuncButtonServiceHelper.getFuncButton("bcm_report_workbench", TOOLBARAP, key);
                if (funcButton != null) {
                    // For every button except save, the embedded report page is first asked
                    // whether it has unsaved edits. Its reply arrives in dealMsg, which sets or
                    // removes "checkviewmode_chek" in the page cache, and a set flag stops the
                    // action.
                    if (!"btn_save".equals(key)) {
                        //检查报表编辑页面是否存在未保存的修改，存在则不继续执行
                        CommandParam checkParam = new CommandParam("bcm_report_workbenchback",
                            getReportFrom(), "checkviewmode", evt);
                        sendMsg(this.getView(), checkParam);
                        if (getPageCache().get("checkviewmode_chek") != null)
                            return;
                    }
                    if (funcButton.isSystem()) {
                        // Status filter for "complete all": only reports that are not yet
                        // compiled, in compilation, or sent back are offered.
                        List<ReportStatusEnum> statusEnums = Arrays.asList(ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK);
                        WorkBenchButtonEnum buttonEnum = WorkBenchButtonEnum.getEnumByNumber(pureKey);
                        switch (buttonEnum) {
                            case BTN_ALLCOMPLETE:
                                handleBatchStatusOperation(buttonEnum, statusEnums, ResManager.loadKDString("注：列表中仅包含编制完成状态的报表。",
                                    "ReportWorkBenchPlugin_15", "fi-bcm-formplugin"), false);
                                break;
                            case BTN_ALLBACK:
                                handleBatchStatusOperation(buttonEnum, Collections.singletonList(ReportStatusEnum.COMMIT),
                                    ResManager.loadKDString("注：列表中仅包含已上报状态的报表。",
                                        "ReportWorkBenchPlugin_5", "fi-bcm-formplugin"), false);
                                break;
                            case BTN_BAT_DATACOLLECT:
                            case BTN_BAT_CHECKUPCHK:
                                this.handleBatchSelectReport(buttonEnum, null, "");
                                break;
                            case BTN_SHOW_CHKREPORT:
                                // The check-result list opens in its own tab. Its page id joins
                                // the app id, "checkReport" and this page id, so each workbench
                                // page reuses one list tab.
                                openChkCheckNewTabView(getBizAppId() + "checkReport" + getView().getPageId());
                                break;
                            case BTN_ALLWEAVING:
                                handleBatchStatusOperation(buttonEnum, Collections.singletonList(ReportStatusEnum.COMPLETE),
                                    ResManager.loadKDString("注：列表中仅包含编制完成状态的报表。",
                                        "ReportWorkBenchPlugin_15", "fi-bcm-formplugin"), false);
                                break;
                            case BTN_ALLCOMMIT:
                                handleBatchStatusOperation(buttonEnum, Collections.singletonList(ReportStatusEnum.COMPLETE),
                                    ResManager.loadKDString("注：列表中仅包含编制完成状态的报表。",
                                        "ReportWorkBenchPlugin_15", "fi-bcm-formplugin"), false);
                                break;
                            case BTN_BAT_DELETE:
                                // Batch reset lists every open tab with no status filter. The tip
                                // text explains how each report kind is reset.
                                handleBatchSelectReport(buttonEnum, null, ResManager.loadKDString(
                                    "注：有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表将会更新表样设置，但不会更新报表状态；会保留所有重置报表的数据。" +
                                        "无维度报表：编制中的报表会被重置为未编制状态，不会保留表样数据；编制完成和已上报的报表不允许状态重置。" +
                                        "列表中不包含编辑后未保存的报表。", "ReportWorkBenchPlugin_16", "fi-bcm-formplugin"));
                                break;
                            case BTN_BATCHEXPORT:
                            case BTN_BATCHPRINT:
                                openExportOrPrintView(buttonEnum);
                                break;
                            case BTN_STAGECOMMIT:
                            case BTN_STAGEBACK:
                                actionReportByMerge(buttonEnum);
                                break;
                            default:
                                // Any other system button is forwarded unchanged to the embedded
                                // report page, which carries out the action itself.
                                CommandParam commonCmdParam = new CommandParam("bcm_report_workbenchback",
                                    getReportFrom(), TOOLBARAP, evt);
                                sendMsg(this.getView(), commonCmdParam);
                                break;
                        }
                    } else {
                        //通过消息获取spread对象
                        CommandParam commonCmdParam = new CommandParam("bcm_report_workbenchback",
                            getReportFrom(), "getSpreadModel", evt);
                        // A non-system button first asks the report page for its spread model.
                        // dealMsg stores the reply in spreadManager, which is read right below, so
                        // it holds the last model received, or null if none arrived.
                        sendMsg(this.getView(), commonCmdParam);
                        EasyWorkBenchContext context = getWorkBenchContext();
                        Map<String, Object> param = new HashMap<>(2);
                        param.put("schemeId", context.getSchemeId());
                        param.put("orgId", this.getSelectOrg());
                        param.put("context", context);
                        param.put("spread", spreadManager);
                        // FuncButtonClick is an empty extension point. It receives the scheme id,
                        // the selected org, the context and the spread manager.
                        FuncButtonClick(key, param);

                    }
                }
                return;
        }
    }


    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
    }


    /**
     * 显示查找框
     */

    public void showSearchForm() {
        // Builds one row per open tab with no status filter. The search form opens only when at
        // least one row exists, and the chosen tab key returns to closedCallBack under
        // "bcm_searchreport".
        List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(getReportTabInfoManager().getTabs(), null, null, true);
        if (CollectionUtils.isNotEmpty(mapsFromTab)) {
            FormShowParameter showParameter = FormShowParameterUtil.getFormShowParameter("bcm_searchreport", ShowType.NonModal,
                "", new CloseCallBack(this, "bcm_searchreport"), null, MapInitHelper.ofMap("data", ObjectSerialUtil.toByteSerialized(mapsFromTab)));
            showParameter.setAppId("cm");
            getView().showForm(showParameter);
        }
    }

    /**
     * Adds the workbench's model, consolidation scheme, org permission and isolation settings to
     * every report page the parent opens. The page id comes from getPageIdAndCache, so a repeated
     * open reuses the cached page id.
     */
    @Override
    protected void addCustomParam(FormShowParameter formShowParameter) {
        super.addCustomParam(formShowParameter);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("cslscheme", this.getMemId("cslscheme"));
        formShowParameter.setCustomParam("isselectentitytab", true);
        formShowParameter.setCustomParam("model_number", MemberReader.findModelNumberById(this.getModelId()));
        formShowParameter.setCustomParam("processtype", "rpt");
        formShowParameter.setCustomParam("menutype", "report");
        formShowParameter.setCustomParam("orgpermvalue",
            ChkReportJump2CellUtil.getOrgMemberPerm(this.getView(), this.getRealOrgId()).toString());
        formShowParameter.setCustomParam("mutexisolation", "bcm_report_workbench");
        formShowParameter.setCustomParam("ruleentity", this.getRealOrgId());
        String pageId = this.getPageIdAndCache(this.getPageCache(), this.getReportFrom(), true);
        formShowParameter.setPageId(pageId);
    }

    /**
     * 构建报表页签并选中
     */
    @Override
    protected void contructReportTab() {
        // After the parent builds the report tabs, the status tabs are created and one tab is
        // chosen for selection.
        super.contructReportTab();
        //初始化报表状态页签
        new EasyReportStatusTabsController(this).initStatusTabs();
        ReportTabInfo tabInfo;
        //跳转到打开的模板
        if (this.getPageCache().get(LAST_SELECT_TEMPLATE) != null) {
            // The remembered-template marker is used once and then removed. When it is present,
            // selection starts from the tab already marked current instead of the first tab.
            this.getPageCache().remove(LAST_SELECT_TEMPLATE);
            tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        } else {
            tabInfo = this.getReportTabInfoManager().getFirstReportTabInfo();
        }
        if (null != tabInfo) {
            // If a template number is set, every tab whose template number matches is marked
            // selected. The last match wins the final selection, for example with tabs for
            // templates T1, T2, T1 and "T1" set, the third tab is chosen.
            for (ReportTabInfo tab : this.getReportTabInfoManager().getTabs()) {
                Object tmpId = tab.getTemplateId();
                if (this.getCurrentSelectTempNum() != null && this.getCurrentSelectTempNum().equals(ModelDataProvider.getTemplateModel(tmpId).getNumber())) {
                    tabInfo = tab;
                    tabInfo.setSelected(true);
                }
            }
            // The chosen key is applied to the status tabs so that the visible report and its
            // status tab agree.
            new EasyReportStatusTabsController(this).statusTabSelected(this.getTabControlKey(), tabInfo.getTabKey());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Checked before calling the parent so it tells whether the tab key was already in the
        // page cache before this selection.
        Boolean isOldTab = getPageCache().get(tabKey) != null;
        super.tabSelected(evt);
        if (isOldTab)
            afterTabSelectedLoadData();
        // Records the last active tab so that the status-tab controller can restore it.
        new EasyReportStatusTabsController(this).cacheLastActiveTab(evt.getTabKey());
    }

    private void afterTabSelectedLoadData() {
    }

    /**
     * Opens reports requested by a postman from another page. If its dimensions match the
     * workbench context, requests already covered by an open tab are removed from the postman and
     * those tabs are reselected. Whatever remains is opened in a separate page.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        String newTabSelKey = null;
        List<ReportTabInfo> insertInfos = getAddReportInfoByPostman(postman);
        Long org = 0L;
        if (isRangeInFilter(postman)) {
            for (ReportTabInfo tabInfo : insertInfos) {
                if (templateAndOrgInTabRange(tabInfo)) {
                    // A tab that already shows this template and org causes its template pair and
                    // report id to be taken out of the postman, so openNewPage does not open it a
                    // second time.
                    postman.getPairs().removeIf(e -> LongUtil.toLong(tabInfo.getTemplateId()).equals(LongUtil.toLong(e.p1)));
                    if (tabInfo.getReportId() != null) {
                        postman.getReportListId().remove(LongUtil.toLong(tabInfo.getReportId()));
                    }
                } else {
                    // Only the org of the last tab not found in range is kept and passed to
                    // openNewPage.
                    org = LongUtil.toLong(tabInfo.getOrg());
                }
            }
            // No new selection key is passed here. openNewReportTab finds the existing tab from
            // the first insert info.
            this.openNewReportTab(newTabSelKey, insertInfos);
            cacheReportTabInfoManager(this.getReportTabInfoManager());
            // Releases the distributed lock held for this page while reports were being opened.
            BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
        }
        // Runs when the dimensions do not match too. In that case nothing was removed, so every
        // pair in the postman is handed on.
        openNewPage(postman, org);
    }

    /**
     * 组织和模板都存在于打开页面信息
     *
     * @param info
     */
    public boolean templateAndOrgInTabRange(ReportTabInfo info) {
        // Tab keys are "|"-separated, with the org id first and the template second. Keys with two
        // parts or fewer never match.
        String[] splitArr = info.getTabKey().split("\\|");
        if (splitArr.length > 2) {
            EasyWorkBenchContext context = this.getWorkBenchContext();
            // Matches only when the selected org node has the same number as the entity named in
            // the key, and an open tab has the same org and template segments.
            return context.getSelectOrgTreeNode().getNumber()
                .equals(BcmThreadCache.findNodeById(context.getModelNum(), DimTypesEnum.ENTITY.getNumber(),
                    LongUtil.toLong(splitArr[0])).getNumber()) && this
                .getReportTabInfoManager().getTabs().stream().anyMatch(e -> {
                    String[] splitArr11 = e.getTabKey().split("\\|");
                    if (splitArr11[0].equals(splitArr[0]) && splitArr11[1].equals(splitArr[1])) {
                        // On a match, the incoming info takes the open tab's full key. For example
                        // "101|202|5" becomes "101|202|9" when that tab is open, so later steps
                        // address the existing tab.
                        info.setTabKey(e.getTabKey());
                        return true;
                    }
                    return false;
                });
        }
        // A short key, a different org or no open tab with the same org and template gives false.
        return false;
    }

    /**
     * Only the first insert info is used: its open tab is found, given the thread-cached
     * "numtomems" when present, and selected in the status tabs. selectOldTab then runs only if
     * that tab is the manager's current selection.
     */
    @Override
    protected void openNewReportTab(String newTabSelKey, List<ReportTabInfo> insertInfo) {
        EasyReportStatusTabsController tabsController = new EasyReportStatusTabsController(this);
        if (CollectionUtils.isNotEmpty(insertInfo)) {
            String oldTabKey = this.findOldKey(insertInfo.get(0).getTabKey());
            if (ThreadCache.exists("numtomems")) {
                getReportTabInfoManager().searchTab(oldTabKey).getListRecordInfo()
                    .put("numtomems", ThreadCache.get("numtomems"));
            }
            tabsController.statusTabSelected(this.getTabControlKey(), oldTabKey);
            if (oldTabKey.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey())) {
                this.selectOldTab(oldTabKey);
            }
        }
    }

    /**
     * Opens the remaining template pairs through the financial-template jump helper, with the org
     * found by increaseReportTab. A null postman or an empty pair list does nothing.
     */
    private void openNewPage(AbstractReportPostman postman, Long orgId) {
        if (postman != null && CollectionUtils.isNotEmpty(postman.getPairs())) {
            ChkReportJump2CellUtil.handleFinTemplate(this.getView(), this.getFormCustomParam("numtomems"),
                postman, orgId, this.getMemId("cslscheme"));
        }
    }


    /**
     * True only when scenario, year and period equal the context's and the postman currency is
     * either the context currency or the real currency. One differing dimension sends all requests
     * to a new page.
     */
    private boolean isRangeInFilter(AbstractReportPostman postman) {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        return context.getScenarioId() == LongUtil.toLong(postman.getScenarioPK()) &&
            context.getFyId() == LongUtil.toLong(postman.getYearPK()) &&
            context.getPeriodId() == LongUtil.toLong(postman.getPeriodPK()) &&
            Sets.newHashSet(context.getCurrencyId(), context.getRealCurrencyId()).contains(LongUtil.toLong(postman.getCurrencyPK()));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        // Closing the scheme editor always reloads the schemes, even when it returns no data. This
        // is checked before the null-data return.
        if ("bcm_report_workschemeedit".equals(actionId)) {
            this.loadSchemes(0);
        }
        if (data == null)
            return;
        switch (actionId) {
            // The scheme list returns a scheme id. A positive id that still loads sets the label
            // to the scheme's name. An id that no longer loads, or an id of 0 or less, shows the
            // prompt text and clears the context through schemeChanged(0).
            case "bcm_report_workschemelist":
                long schemeId = LongUtil.toLong(data);
                String schemeName = ResManager.loadKDString("请点击新增方案",
                    "WorkBenchHomePagePlugin_6", "fi-bcm-formplugin");
                if (schemeId > 0) {
                    DynamicObject scheme = WorkSchemeServiceHelper.getWorkSchemeById(schemeId);
                    if (scheme != null)
                        schemeName = scheme.getString("name");
                    else
                        schemeId = 0;
                }
                Label label = getView().getControl(LABEL_SCHEME);
                label.setText(schemeName);
                this.schemeChanged(schemeId);
                break;
            case "bcm_searchreport":
                String tabKey = (String) ObjectSerialUtil.deSerializedBytes(data.toString());
                selectRealReportTab(tabKey);
                break;
            // The task picker returns a map with "type", "name", "template" and "id". The
            // templates go into the context, the choice is saved to user memory and the page
            // cache, then the org tree and the tabs are rebuilt.
            case "bcm_report_worktasktemp":
                Map<String, Object> result = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(data.toString());
                this.updateTaskTempDisplay((String) result.get("type"), (String) result.get("name"));
                EasyWorkBenchContext context = this.getWorkBenchContext();
                context.setTemplates((Map) result.get("template"));
                this.setStatusIconVisibility(!context.getTemplates().isEmpty());
                this.saveTaskTempToUserMemory((String) result.get("type"), LongUtil.toLong(result.get("id")));
                this.getPageCache().put(PAGECACHE_TASK_TYPE, (String) result.get("type"));
                this.getPageCache().put(PAGECACHE_TASK_ID, String.valueOf(LongUtil.toLong(result.get("id"))));
                this.setWorkBenchContext(context);
                // refreshOrgTree itself ends in batchRefreshTab when a model is set, so the tabs
                // may be rebuilt more than once in this branch.
                this.refreshOrgTree();
                this.getReportPostman();
                batchRefreshTab();
                break;
            case "bcm_report_funcbtnlayout":
                // The layout form returns true when the layout was applied. Only then is the
                // toolbar rebuilt from the stored configuration and a notice shown.
                if (data instanceof Boolean && (Boolean) data) {
                    Set<Long> btnIds = FuncButtonServiceHelper.getFuncButtonIds("bcm_report_workbench",
                        TOOLBARAP, this.getModelId());
                    FuncButtonServiceHelper.createToolBar((Toolbar) getControl(TOOLBARAP), "bcm_report_workbench",
                        getPageCache(), btnIds);
                    this.getView().showSuccessNotification(ResManager.loadKDString("工具栏按钮应用成功。",
                        "EasyReportWorkBenchPlugin_5", "fi-bcm-formplugin"));
                }
                break;
            case "bcm_periodcompare":
                // The period-compare result is forwarded to the report page as a synthetic
                // "periodcompare" toolbar click, with the returned data attached.
                if (data == null)
                    return;
                ItemClickEvent itemClickEvent = new ItemClickEvent(getView().getControl(TOOLBARAP), PERIODCOMPARE, null);
                CommandParam periodCompareParam = new CommandParam("bcm_report_workbench", getReportFrom(), TOOLBARAP, itemClickEvent, data);
                sendMsg(this.getView(), periodCompareParam);
                break;
            // These action ids are the close-callback ids that showMultiSelectReport set from the
            // button numbers. Each one deserializes the chosen tabs and runs the matching batch
            // job. Note that "btn_allweaving" sets the status back to UNWEAVE.
            case "btn_bat_datacollect":
                batchDataCollect(getReturnData(data));
                break;
            case "btn_bat_checkupchk":
                batchCheckUpChk(getReturnData(data));
                break;
            case "btn_allcomplete":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.COMPLETE);
                break;
            case "btn_allweaving":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.UNWEAVE);
                break;
            case "btn_allcommit":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.COMMIT);
                break;
            case "btn_allback":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.BACK);
                break;
            case "btn_bat_delete":
                batchDelReportRecord(getReturnData(data));
                break;
            default:
        }
    }

    /**
     * 打开勾稽检查结果列表
     */
    public void openChkCheckNewTabView(String pageId) {
        // Passes the context's model, consolidation scheme, scenario, year, period and currency as
        // strings. The model is also passed as its raw value under "KEY_MODEL_ID".
        Object model = this.getWorkBenchContext().getModelId();
        Object cslscheme = this.getWorkBenchContext().getCslSchemeId();
        Object ampaign = this.getWorkBenchContext().getScenarioId();
        Object fyear = this.getWorkBenchContext().getFyId();
        Object period = this.getWorkBenchContext().getPeriodId();
        Object currency = this.getWorkBenchContext().getCurrencyId();
        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", String.valueOf(model));
        values.put("KEY_MODEL_ID", model);
        values.put("cslscheme", String.valueOf(cslscheme));
        values.put("scenario", String.valueOf(ampaign));
        values.put("year", String.valueOf(fyear));
        values.put("period", String.valueOf(period));
        values.put("currency", String.valueOf(currency));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        // The list is attached to the parent view when one exists, otherwise to this page.
        if (getView().getParentView() != null)
            showParameter.setParentPageId(getView().getParentView().getPageId());
        else
            showParameter.setParentPageId(getView().getPageId());
        showParameter.setFormId("bcm_chkspeechlist");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 选中对应的tab
     *
     * @param tabKey
     */
    @Override
    protected void selectRealReportTab(String tabKey) {
        // Marks the tab selected, caches the manager so the selection survives the next request,
        // and then selects the same key among the status tabs.
        this.getReportTabInfoManager().setSelectReportTabInfo(tabKey);
        cacheReportTabInfoManager(this.getReportTabInfoManager());
        EasyReportStatusTabsController controller = new EasyReportStatusTabsController(this);
        controller.statusTabSelected(this.getTabControlKey(), tabKey);
    }

    /**
     * 获取信件对象
     *
     * @return reportPostman
     */
    @Override
    protected AbstractReportPostman getReportPostman() {
        // Returns a serialized deep copy of the cached postman so callers cannot change the cached
        // one. Removing pairs in increaseReportTab, for example, does not affect it.
        if (postman != null)
            return (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(postman));
        EasyWorkBenchContext context = this.getWorkBenchContext();
        // No postman can be built without a context or while no org is selected (real org id 0).
        // Callers read null as "no reports to show".
        if (context == null)
            return null;
        if (context.getRealOrgId() == 0)
            return null;
        postman = new ReportPostmanByEntity(context.getRealOrgId(), context.getScenarioId(), context.getFyId(),
            context.getPeriodId(), context.getCurrencyId(), context.getModelId());
        // The postman is filled with the templates of the applied task or scheme, taken from the
        // context's template map keys, and limited by the status list passed here.
        postman = ReportWorkBenchUtil.fillReportPostmanByEntity(postman, context.getRealOrgId(),
            context.getTemplates().keySet(), ",A,B,C,D,E,");
        // Each rebuild also snapshots the context in the page cache under PAGECACHE_OLDVALUE.
        cacheWorkBenchContext(postman);
        return postman;
    }

    /**
     * 缓存报表/数据采集跳转打开报表页面的维度信息
     *
     * @param postman 信件对象
     */
    public void cacheWorkBenchContext(ReportPostmanByEntity postman) {
        // With a postman, the context is serialized into the page cache. In the CM app the
        // consolidation scheme id is refreshed from the current member first. With null, the
        // snapshot is removed.
        if (postman != null) {
            EasyWorkBenchContext context = this.getWorkBenchContext();
            // This changes the context object in place but does not call setWorkBenchContext, so
            // the WORKBENCH_CONTEXT copy keeps its earlier value.
            if (isCM() && context != null) {
                context.setCslSchemeId(this.getMemId("cslscheme"));
            }
            getPageCache().put(EasyReportWorkBenchPlugin.PAGECACHE_OLDVALUE, ObjectSerialUtil.toByteSerialized(context));
        } else {
            this.getPageCache().remove(EasyReportWorkBenchPlugin.PAGECACHE_OLDVALUE);
        }
    }


    /**
     * Sets the field and the page-cache copy together, so the context survives requests that
     * create a new plugin instance. Passing null clears both.
     */
    public void setWorkBenchContext(EasyWorkBenchContext context) {
        this.context = context;
        this.getPageCache().put(WORKBENCH_CONTEXT, ObjectSerialUtil.toByteSerialized(context));
    }

    /**
     * Prefers the in-memory field. Otherwise it deserializes a new copy from the page cache on
     * each call without storing it in the field, so changes to a returned context persist only
     * after setWorkBenchContext.
     */
    public EasyWorkBenchContext getWorkBenchContext() {
        if (context != null) return context;
        if (this.getPageCache().get(WORKBENCH_CONTEXT) != null)
            return (EasyWorkBenchContext) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(WORKBENCH_CONTEXT));
        return null;
    }

    /**
     * Reads from the context without a null check, so it expects a scheme to be loaded.
     */
    public long getRealOrgId() {
        return this.getWorkBenchContext().getRealOrgId();
    }

    /**
     * Identifies this page as the sender and receiver ("bcm_workbenchrptcompile") in messages
     * exchanged with the embedded report page.
     */
    @Override
    protected String getReportFrom() {
        return "bcm_workbenchrptcompile";
    }

    /**
     * Key of the custom control that hosts the status tabs. customEvent and all status-tab calls
     * use it.
     */
    protected String getTabControlKey() {
        return "customcontrolap";
    }

    /**
     * Gets current select temp num.
     *
     * @return the current select temp num
     */
    public String getCurrentSelectTempNum() {
        return this.currentSelectTempNum;
    }

    /**
     * Sets current select temp num.
     *
     * @param currentSelectTempNum the current select temp num
     */
    public void setCurrentSelectTempNum(String currentSelectTempNum) {
        this.currentSelectTempNum = currentSelectTempNum;
    }

    /**
     * Returns 0 when no scheme has been applied yet.
     */
    @Override
    public long getModelId() {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        return context == null ? 0L : context.getModelId();
    }

    /**
     * Fills an org query from the work scheme rather than from page fields. The parent fills the
     * parameter first, then consolidation scheme, scenario, year and period are replaced with
     * context values. The year is set by member number, scenario and period by id.
     */
    @Override
    public void buildQueryParam(CslSchemeServiceHelper.QueryOrgParam param,
                                DataEntityPropertyCollection properties, String field, String propertyField) {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        if (context == null || param == null) {
            super.buildQueryParam(param, properties, field, propertyField);
            return;
        }
        super.buildQueryParam(param, properties, field, propertyField);
        long modelId = context.getModelId();
        switch (field) {
            case "cslscheme":
                // If the consolidation scheme row is not found, the id is still set, paired with
                // an empty number.
                String cslSchemeNumber = "";
                DynamicObject cslSchemeObj = BusinessDataServiceHelper.loadSingle(context.getCslSchemeId()
                    , "bcm_cslscheme");
                if (cslSchemeObj != null) {
                    cslSchemeNumber = cslSchemeObj.getString("number");
                }
                param.setCslScheme(org.apache.commons.lang3.tuple.Pair.of(context.getCslSchemeId(), cslSchemeNumber));
                break;
            case "scenario":
                param.set(field, context.getScenarioId());
                break;
            case "year":
                param.set(field, MemberReader.findFyMemberById(modelId, context.getFyId()).getNumber());
                break;
            case "period":
                param.set(field, context.getPeriodId());
                break;
            default:
                super.buildQueryParam(param, properties, field, propertyField);
                break;
        }
    }

    /**
     * The consolidation scheme is always loaded from the context's id. Every other field is
     * resolved by the parent.
     */
    @Override
    public DynamicObject getDynamicObjectBySign(String field) {
        if (field.equals("cslscheme")) {
            return BusinessDataServiceHelper.loadSingle(this.getWorkBenchContext().getCslSchemeId(), "bcm_cslscheme");
        }
        return super.getDynamicObjectBySign(field);
    }

    /**
     * Handles replies from the embedded report page: the spread model for function buttons, report
     * and template ids after a save, and the unsaved-edits flag that itemClick reads.
     */
    @Override
    public void dealMsg(CommandParam com) {
        super.dealMsg(com);
        if ("getSpreadModel".equals(com.getOperation())) {
            spreadManager = (SpreadManager) com.getParam().get(0);
        }
        String operation = com.getOperation();
        // Only update messages sent by the report compile page are handled. They copy the saved
        // report and template ids into the current tab, cache the manager and refresh that tab's
        // status.
        if ("updateReportToMainPage".equals(operation) &&
            "bcm_workbenchrptcompile".equals(com.getSender())) {
            ReportTabInfo reportTabInfo = (ReportTabInfo) com.getParam().get(0);
            ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
            if (tabInfo != null) {
                Long id = LongUtil.toLong(reportTabInfo.getReportId());
                // A report id of 0 is stored as null, meaning the tab has no saved report yet.
                tabInfo.setReportId(id == 0L ? null : id);
                tabInfo.setTemplateId(reportTabInfo.getTemplateId());
                cacheReportTabInfoManager(this.getReportTabInfoManager());
                new EasyReportStatusTabsController(this).updateCurrentReportStatus(tabInfo);
            }
        }
        if ("checkviewmode".equals(operation)) {
            // Parses the first parameter as a boolean. Any value other than "true", null included,
            // clears the flag.
            boolean check = Boolean.parseBoolean(String.valueOf(com.getParam().get(0)));
            if (check) {
                getPageCache().put("checkviewmode_chek", "1");
            } else {
                getPageCache().remove("checkviewmode_chek");
            }
        }
    }

    /**
     * Func button click.
     *
     * @param key   the key
     * @param param the param
     */
    @SDKMark
    public void FuncButtonClick(String key, Map<String, Object> param) {

    }


    /**
     * 点击方案label
     */
    private void showSchemeList() {
        // With no scheme in the context and no work scheme stored at all, the editor opens to
        // create one. In every other case the scheme list opens with the current id, where 0 means
        // none.
        long schemeId = 0;
        boolean isAdd = false;
        EasyWorkBenchContext ctx = this.getWorkBenchContext();
        if (ctx != null) schemeId = ctx.getSchemeId();
        if (schemeId == 0) {
            DynamicObjectCollection schemes = WorkSchemeServiceHelper.getWorkSchemes();
            isAdd = schemes.isEmpty();
        }
        if (isAdd) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_report_workschemeedit");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "bcm_report_workschemeedit"));
            getView().showForm(param);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_report_workschemelist");
            param.setCustomParam("schemeId", schemeId);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "bcm_report_workschemelist"));
            getView().showForm(param);
        }
    }

    /**
     * 加载方案
     *
     * @param schemeId param
     */
    private void loadSchemes(long schemeId) {
        //隐藏任务或方案
        this.setStatusIconVisibility(false);
        //获取方案
        DynamicObjectCollection schemes = WorkSchemeServiceHelper.getWorkSchemes();
        // With no schemes the label and the context are left as they were. Otherwise the first
        // scheme is the fallback.
        if (!schemes.isEmpty()) {
            DynamicObject scheme = schemes.get(0);
            // An id of 0 or less means "not given": the scheme saved in user memory for this app
            // and form is tried instead.
            if (schemeId <= 0) {
                Long savedSchemeId = WorkSchemeServiceHelper.getSchemeIdFromUserMemory(
                    ModelUtil.queryApp(this.getView()), this.getView().getEntityId());
                if (savedSchemeId != null) {
                    schemeId = savedSchemeId;
                }
            }
            long finalSchemeId = schemeId;
            // Uses the scheme with the wanted id, or the first scheme if none matches. For
            // example, with ids [5, 8], a wanted 8 gives 8, while a wanted 42 gives 5.
            scheme = schemes.stream().filter(s -> s.getLong("id") == finalSchemeId).findFirst().orElse(scheme);
            Label label = getView().getControl(LABEL_SCHEME);
            label.setText(scheme.getString("name"));
            this.schemeChanged(scheme.getLong("id"));
        }
    }

    /**
     * 方案切换
     *
     * @param schemeId param
     */
    private void schemeChanged(long schemeId) {
        // The chosen id is kept in the page cache as "Cache_SchemeId". An id of 0 clears the
        // context, and the org tree is then emptied.
        this.getPageCache().put("Cache_SchemeId", String.valueOf(schemeId));
        if (schemeId == 0) {
            this.setWorkBenchContext(null);
        } else {
            //构造上下文
            DynamicObject scheme = WorkSchemeServiceHelper.getWorkSchemeById(schemeId);
            long modelId = scheme.getLong("model");
            long sceneId = scheme.getLong("scenario");
            long yearId = scheme.getLong("year");
            long periodId = scheme.getLong("period");
            long currencyId = scheme.getLong("currency");
            long cslSchemeId = scheme.getLong("cslscheme");
            // Builds a new context from the scheme's model, scenario, year, period and currency,
            // plus its consolidation scheme and id. The scheme is remembered per user, and the
            // saved task or template selection is applied before the tree is refreshed.
            EasyWorkBenchContext context = new EasyWorkBenchContext(modelId, sceneId, yearId, periodId, 0L, currencyId);
            context.setCslSchemeId(cslSchemeId);
            context.setSchemeId(schemeId);
            this.setWorkBenchContext(context);
            WorkSchemeServiceHelper.saveSchemeToUserMemory(ModelUtil.queryApp(this.getView()),
                this.getView().getEntityId(), schemeId, modelId);
            // 加载任务或者模板方案
            this.loadAndApplyTaskTempSelection(context);
        }
        //刷新组织树
        this.refreshOrgTree();
    }

    /**
     * 刷新组织树
     */
    private void refreshOrgTree() {
        // Without a model the tree and its cache are cleared. Otherwise the tree is built, bound
        // with the org the user last chose for this model, and the tabs are rebuilt for the org it
        // ends up selecting.
        EasyWorkBenchContext ctx = this.getWorkBenchContext();
        if (ctx == null || ctx.getModelId() == 0) {
            this.orgTreeServiceHelper.clearOrgTree(TREE_VIEW, this.getView(), this.getPageCache());
        } else {
            // 预加载组织树
            OrgTreeNode root = this.initOrgTree(ctx.getModelId(), "", false, true);
            String userSelectOrg = GuidePageUtils.getUserSelectOrg(this.getView(),
                RequestContext.get().getCurrUserId(), ctx.getModelId(), false, false);
            // 绑定json
            this.orgTreeServiceHelper.bindOrgTree(root, TREE_VIEW, this.getView(), this.getPageCache(),
                userSelectOrg, ctx);
            // The real org id is read back from the page-cache entry that the tree binding leaves.
            // When none is set, it becomes 0 and batchRefreshTab opens no reports.
            ctx.setRealOrgId(this.getSelectOrg());
            this.setWorkBenchContext(ctx);
            this.batchRefreshTab();
        }
    }

    /**
     * Gets selected org.
     *
     * @return the selected org
     */
    public long getSelectOrg() {
        // Returns 0 when no node is cached. A cached value that is not numeric makes
        // Long.parseLong throw.
        if (getPageCache().get("easy_entityselectedNodeId") == null)
            return 0L;
        return Long.parseLong(getPageCache().get("easy_entityselectedNodeId"));
    }

    /**
     * 保存模板到记忆体
     *
     * @param type       type
     * @param taskTempId taskTempId
     */
    private void saveTaskTempToUserMemory(String type, long taskTempId) {
        // Nothing is saved until a scheme with a model is loaded. Otherwise the selection is
        // stored as user-select config for this model, app, user and form.
        EasyWorkBenchContext ctx = this.getWorkBenchContext();
        if (ctx == null || ctx.getModelId() == 0) return;
        UserSelectModel usm = new UserSelectModel();
        usm.setModel(String.valueOf(ctx.getModelId()));
        usm.setOnlyModel(false);
        usm.setApplication(ModelUtil.queryApp(this.getView()));
        usm.setModifier(String.valueOf(RequestContext.get().getCurrUserId()));
        usm.setFormid(this.getView().getEntityId());
        Map<String, Object> configObj = new HashMap<>(4);
        configObj.put(EASY_WB_TASK_TYPE_KEY, type);
        configObj.put(EASY_WB_TASK_ID_KEY, taskTempId);
        usm.setConfig(configObj);
        UserSelectUtil.savetUserSelect(usm);
    }

    /**
     * 加载并设置任务模板方案
     *
     * @param context param
     */
    private void loadAndApplyTaskTempSelection(EasyWorkBenchContext context) {
        // Restores the task or template scheme last saved for this user and form. Any missing
        // config, id of 0, invalid task or hidden scheme ends in clearTaskTempDisplay.
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        String selectFields = "issummury,id,model,model.id,isadjustlisttype,application,entity," +
            "year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel,config";
        UserSelectModel userSelect = UserSelectServiceHelper.getUserSelectByForm(userId, selectFields, application,
            this.getView().getEntityId());
        if (userSelect == null || userSelect.getConfig() == null) {
            this.clearTaskTempDisplay(context);
            return;
        }
        Object typeObj = userSelect.getConfig().get(EASY_WB_TASK_TYPE_KEY);
        Object idObj = userSelect.getConfig().get(EASY_WB_TASK_ID_KEY);
        String type = typeObj != null ? typeObj.toString() : null;
        // A missing or non-numeric id is read as 0, which counts as no selection.
        long taskTempId = LongUtil.toLong(idObj);
        if (type == null || taskTempId == 0) {
            this.clearTaskTempDisplay(context);
            return;
        }
        // Type "1" is a task record, checked against the context's model, scenario, year and
        // period. Any other type is read as a template scheme, checked only for visibility in the
        // model.
        if ("1".equals(type)) {
            //是否有效
            boolean isTask = WorkTempSchemeServiceHelper.isTaskValid(taskTempId, context.getModelId(),
                context.getScenarioId(), context.getFyId(), context.getPeriodId());
            if (isTask) {
                // A task must be valid for this context and its record must still load. Its
                // templates then replace the context's templates and the status pane shows only
                // when at least one template exists.
                DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskTempId, "bcm_taskrecord");
                if (taskRecord != null) {
                    this.updateTaskTempDisplay("1", taskRecord.getString("tasktemplate.name"));
                    context.setTemplates(WorkTempSchemeServiceHelper.getTemplateMapFromTask(taskTempId));
                    this.setStatusIconVisibility(!context.getTemplates().isEmpty());
                    this.getPageCache().put(PAGECACHE_TASK_TYPE, "1");
                    this.getPageCache().put(PAGECACHE_TASK_ID, String.valueOf(taskTempId));
                    return;
                }
            }
        } else {
            if (WorkTempSchemeServiceHelper.isSchemeVisible(taskTempId, context.getModelId())) {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(taskTempId, "bcm_report_worktempscheme");
                if (scheme != null) {
                    Object nameObj = scheme.get("name");
                    this.updateTaskTempDisplay("0", nameObj != null ? nameObj.toString() : "");
                    context.setTemplates(WorkTempSchemeServiceHelper.getTemplateMapFromScheme(scheme));
                    this.setStatusIconVisibility(!context.getTemplates().isEmpty());
                    this.getPageCache().put(PAGECACHE_TASK_TYPE, "0");
                    this.getPageCache().put(PAGECACHE_TASK_ID, String.valueOf(taskTempId));
                    return;
                }
            }
        }
        // Reached when the chosen task or scheme is not valid or no longer loads.
        this.clearTaskTempDisplay(context);
    }

    /**
     * 更新当前任务模板方案显示
     *
     * @param type param
     * @param name param
     */
    private void updateTaskTempDisplay(String type, String name) {
        // Type "1" shows the task caption and any other non-empty type the template-scheme
        // caption. A null or empty type clears the caption, and a null name becomes an empty
        // label.
        Label labelType = this.getControl(TASK_TYPE);
        if (StringUtils.isNotEmpty(type)) {
            String typeText = "1".equals(type)
                ? ResManager.loadKDString("当前任务", "EasyReportWorkBenchPlugin_3", "fi-bcm-formplugin")
                : ResManager.loadKDString("当前模板方案", "EasyReportWorkBenchPlugin_4", "fi-bcm-formplugin");
            labelType.setText(typeText);
        } else {
            labelType.setText("");
        }
        this.getView().updateView(TASK_TYPE);
        Label labelName = this.getControl(CURRENT_TASK_NAME);
        labelName.setText(StringUtils.defaultString(name));
        this.getView().updateView(CURRENT_TASK_NAME);
    }

    /**
     * 清空任务显示
     *
     * @param context param
     */
    private void clearTaskTempDisplay(EasyWorkBenchContext context) {
        // Blanks both labels, removes the context's templates, hides the status pane and drops the
        // page-cache selection. The context is changed in place, so the caller must still save it.
        this.updateTaskTempDisplay(null, null);
        context.setTemplates(null);
        this.setStatusIconVisibility(false);
        this.getPageCache().remove(PAGECACHE_TASK_TYPE);
        this.getPageCache().remove(PAGECACHE_TASK_ID);
    }

    /**
     * Opens the report picker for a status action. With filterUnchanged set, only tabs with
     * unsaved changes are offered. All callers here pass false, so every open tab is offered and
     * the status filter decides.
     */
    private void handleBatchStatusOperation(WorkBenchButtonEnum buttonEnum, List<ReportStatusEnum> statusEnums, String tips, boolean filterUnchanged) {
        String caption = buttonEnum.getText();
        String actionId = buttonEnum.getNumber();
        List<ReportTabInfo> tabs = filterUnchanged
            ? getReportTabInfos(true)
            : getReportTabInfoManager().getTabs();
        showMultiSelectReport(tabs, statusEnums, caption, actionId, tips);
    }

    /**
     * Opens the report picker over every open tab. Callers passing null statusEnums apply no
     * status filter.
     */
    private void handleBatchSelectReport(WorkBenchButtonEnum buttonEnum, List<ReportStatusEnum> statusEnums, String tips) {
        String caption = buttonEnum.getText();
        String actionId = buttonEnum.getNumber();
        showMultiSelectReport(getReportTabInfoManager().getTabs(), statusEnums, caption, actionId, tips);
    }

    /**
     * Shared merge-control service used for the stage commit and send-back operations.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * 选择报表的提交和打回
     *
     * @param buttonEnum
     */
    private void actionReportByMerge(WorkBenchButtonEnum buttonEnum) {
        // Runs a merge stage commit or send-back for the selected org under the context's model,
        // scenario, year and period. beforeCheck fills the id and number maps, and leaves them
        // empty when no usable org is selected, in which case nothing happens.
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        this.beforeCheck(idParams, numberParams, buttonEnum);
        if (idParams.isEmpty() || numberParams.isEmpty())
            return;
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
            SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
            SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
            SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
            SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
        StageOpTypeEnum opEnum = null;
        String tips = "";
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        // The selected entity's own currency decides below whether the context currency counts as
        // the entity currency.
        String defaultCur = treeNode.getCurrency();
        switch (buttonEnum) {
            case BTN_STAGECOMMIT:
                opEnum = StageOpTypeEnum.COMMIT;
                tips = ResManager.loadKDString("报表工作台执行报表提交。",
                    "ReportWorkBenchPlugin_11", "fi-bcm-formplugin");
                break;
            case BTN_STAGEBACK:
                tips = ResManager.loadKDString("报表工作台执行报表打回。",
                    "ReportWorkBenchPlugin_10", "fi-bcm-formplugin");
                opEnum = StageOpTypeEnum.BACK;
                break;
            default:
        }

        // A commit stops if any open tab has unsaved changes. A send-back does not check this.
        if (WorkBenchButtonEnum.BTN_STAGECOMMIT == buttonEnum) {
            //检查是否有未保存的报表
            for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
                if (this.checkTabIsChange(tab)) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先保存。",
                        "WorkBenchReportEditPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        StringBuilder msg = new StringBuilder();
        if (opEnum != null) {
            String parentC = "";
            // The parent's currency is read only when the node has a parent. At the top it stays
            // empty, so a non-own currency is then rejected.
            IDNumberTreeNode parent = treeNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            Map<String, Object> resultMap = new HashMap<>(10);
            // Parameters for the stage operation: no step, the tip as the opinion, child orgs
            // included and the operation code.
            resultMap.put("stepid", null);
            resultMap.put("opinion", tips);
            resultMap.put("includeson", "1");
            resultMap.put("stageoptype", opEnum.getCode());
            // The context currency is treated as the entity currency ("EC") when it equals the
            // entity's currency or is "EC" or "DC". It is treated as the parent currency ("PC")
            // only when it equals the parent's currency, and any other currency is refused. For
            // example, an entity in CNY with a USD parent and a USD context gives "PC".
            if (Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
                resultMap.put("isEc", "EC");
            } else if (parentC == null || !parentC.equals(numberParams.get("currency"))) {
                getView().showTipNotification(
                    ResManager.loadKDString("非本位币别或上级公司币别，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151", "fi-bcm-formplugin"));
                return;
            } else {
                resultMap.put("isEc", "PC");
            }
            //执行的是单个主体
            resultMap.put("forcecommit", false);
            // The stage operation runs through the operation proxy for this app, model and
            // operation item, which returns a ResultBox.
            ResultBox result = MethodOpProxy.createInstance(
                this.getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem()
            ).executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge opDescBridge;
            // On success a notice names scenario, year, period, entity and the operation. On
            // failure a message shows the same summary with the service's text, and in both cases
            // a multi-language log entry is written.
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。",
                    "ReportListPlugin_371", "fi-bcm-formplugin", new Object[0]), numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity"), opEnum.getText()));
                opDescBridge = new OPDescMultiLangEnumBridge("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。",
                    "ReportListPlugin_371", "fi-bcm-formplugin",
                    new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                        numberParams.get("entity"), opEnum.getText()});
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|%4$s： %5$s失败。",
                        "ReportListPlugin_591", "fi-bcm-formplugin", new Object[0]), numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"),
                    opEnum.getText()));
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                opDescBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s",
                    "ReportListPlugin_593", "fi-bcm-formplugin", new String[]{numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"),
                    opEnum.getText(), result.getMessageText()});
            }
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()), opDescBridge);
        }
    }

    /**
     * 返回当前选择的组织树节点
     *
     * @return the org tree node
     */
    private IDNumberTreeNode getSelectOrgTreeNode() {
        // Returns the not-found node when no org is cached. Otherwise the entity node is looked up
        // in the model's cache.
        Long org = getSelectOrg();
        if (org == null || org == 0L)
            return IDNumberTreeNode.NotFoundTreeNode;
        else
            return BcmThreadCache.findNodeById(
                MemberReader.findModelNumberById(this.getWorkBenchContext().getModelId()),
                DimTypesEnum.ENTITY.getNumber(), org);
    }

    /**
     * Fills the id and number maps that actionReportByMerge needs from the selected org and the
     * context.
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, WorkBenchButtonEnum buttonEnum) {
        IDNumberTreeNode orgTreeNode = this.getSelectOrgTreeNode();
        // A missing org or the tree's top node (level 1) is refused with a tip. The maps then stay
        // empty, which is what the caller checks.
        if (orgTreeNode == IDNumberTreeNode.NotFoundTreeNode || 1 == orgTreeNode.getLevel()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。",
                "ReportListPlugin_30", "fi-bcm-formplugin"));
            return;
        }
        EasyWorkBenchContext workBenchContext = this.getWorkBenchContext();
        long modelId = workBenchContext.getModelId();
        long scenarioId = workBenchContext.getScenarioId();
        long yearId = workBenchContext.getFyId();
        long periodId = workBenchContext.getPeriodId();
        long orgId = orgTreeNode.getId();
        idParams.put("entity", orgId);
        idParams.put("model", modelId);
        idParams.put("scenario", scenarioId);
        idParams.put("year", yearId);
        idParams.put("period", periodId);
        numberParams.put("entity", orgTreeNode.getNumber());
        numberParams.put("model", this.getModelNumber());
        numberParams.put("scenario",
            MemberReader.findScenaMemberById(modelId, scenarioId).getNumber());
        numberParams.put("year", MemberReader.findFyMemberById(modelId, yearId).getNumber());
        numberParams.put("period",
            MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
        // The currency number comes from the context's currency id, looked up in the model found
        // by number.
        numberParams.put("currency",
            MemberReader.findCurrencyMemberById(this.getModelNumber(), workBenchContext.getCurrencyId()).getNumber());
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getWorkBenchContext().getModelId());
    }

    /**
     * Builds rows from the given tabs, filtered by status and action and by whether the selected
     * org is a leaf. Other columns are then filled for the base org and real currency, and the
     * picker opens with actionId as the close-callback id, so closedCallBack can route its result.
     */
    public void showMultiSelectReport(List<ReportTabInfo> tabs, List<ReportStatusEnum> statusEnums,
                                      String caption, String actionId, String tips) {
        boolean flag = true;
        if (CollectionUtils.isNotEmpty(tabs)) {
            EasyWorkBenchContext context = this.getWorkBenchContext();
            if (context != null) {
                IDNumberTreeNode node = context.getSelectOrgTreeNode();
                List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(tabs, statusEnums, actionId, node.isLeaf());
                if (CollectionUtils.isNotEmpty(mapsFromTab)) {
                    ReportWorkBenchUtil.fillOtherCols(context.getModelId(), context.getBaseOrgId(), context.getScenarioId(),
                        context.getFyId(), context.getPeriodId(), context.getRealCurrencyId(), context.getCslSchemeId(),
                        mapsFromTab, actionId);
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("tips", tips);
                    paramMap.put("data", ObjectSerialUtil.toByteSerialized(mapsFromTab));
                    paramMap.put("actionId", actionId);
                    paramMap.put("modelid", context.getModelId());
                    // Clearing the flag suppresses the "nothing to operate on" tip, which is shown
                    // when there are no tabs, no context or no rows.
                    flag = false;
                    getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_bat_selreport", ShowType.NonModal,
                        caption, new CloseCallBack(this, actionId), null, paramMap));
                }
            }
        }
        if (flag) {
            getView().showTipNotification(ResManager.loadKDString("没有可操作的报表，请检查后重试。",
                "ReportWorkBenchPlugin_17", "fi-bcm-formplugin"));
        }
    }

    /**
     * Splits the open tabs by unsaved state: true returns only tabs with changes, and false
     * returns only tabs without changes.
     */
    private List<ReportTabInfo> getReportTabInfos(boolean isContainEdit) {
        List<ReportTabInfo> infos = new ArrayList<>(16);
        getReportTabInfoManager().getTabs().forEach(t -> {
            if (this.checkTabIsChange(t)) {
                if (isContainEdit) {
                    infos.add(t);
                }
            } else {
                if (!isContainEdit)
                    infos.add(t);
            }
        });
        return infos;
    }

    /**
     * The picker returns a serialized map. With no data, an empty map is used so the batch methods
     * find no selected tabs.
     */
    private Map<String, Object> getReturnData(Object data) {
        return data != null ? (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(data.toString()) : new HashMap<>(16);
    }

    /**
     * Sets the status of the chosen reports in one call. Org, scenario, year, period, currency and
     * consolidation scheme come from the context, and the log entries and success notice use the
     * operation name from the result.
     */
    private void batchUpdateReportStatus(Map<String, Object> paramMap, ReportStatusEnum statusEnum) {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        if (context == null) return;
        Long modelId = context.getModelId(), sceneId = context.getScenarioId(), yearId = context.getFyId(),
            periodId = context.getPeriodId(), currencyId = context.getCurrencyId(),
            cslId = context.getCslSchemeId();
        IDNumberTreeNode node = context.getSelectOrgTreeNode();
        // A copied org node uses the org it was copied from, so a copy with copyfrom id 77 writes
        // status for org 77. Otherwise the node's own id is used.
        Long orgId = node.getCopyfromId() != 0 ? node.getCopyfromId() : node.getId();
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        List<Long> templates = ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), tabs, true);
        Map<String, Long> templateReports = new HashMap<>(16);
        // The report map uses each template id as both key (as text) and value, for example "301"
        // to 301.
        templates.forEach(id -> templateReports.put(Long.toString(id), id));
        Map<String, Object> paramForEPM = ReportRecordUtil.getReportParamForEPM(modelId, yearId, sceneId, periodId, currencyId, orgId
            , cslId, templateReports, false);
        paramForEPM.put("Status", statusEnum.status());
        Map<String, Object> result = ReportRecordUtil.executeReportStatusToEPM(paramForEPM, null);
        String opName = (String) result.get("opName");
        OperationLogUtil.batchWriteOperationLog(opName, (List) result.get("opDescriptions"), modelId, getBizEntityNumber(), false);
        // Only "complete" refreshes report ids with BTN_ALLCOMPLETE. Other statuses pass null,
        // which only redraws the status tabs.
        refreshStatusReportTabs(tabs, ReportStatusEnum.COMPLETE == statusEnum ? WorkBenchButtonEnum.BTN_ALLCOMPLETE : null);
        showEndOperateTips(opName);
    }

    /**
     * Resets the chosen reports through EasyWorkBenchUtil, shows the per-report results, and then
     * clears or keeps each tab's report id according to its remaining status. An empty selection
     * does nothing.
     */
    private void batchDelReportRecord(Map<String, Object> paramMap) {
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        if (CollectionUtils.isNotEmpty(tabs)) {
            EasyWorkBenchContext context = this.getWorkBenchContext();
            if (context == null)
                return;
            List<Long> selectTemplats = ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), tabs, true);
            // The delete helper receives the open tabs through the context.
            context.setTabs(getReportTabInfoManager().getTabs());
            ShowOperationMsgUtil.showOperationResultMulti(
                EasyWorkBenchUtil.delReportRecord(new HashSet<>(selectTemplats),
                    context, this.getView(), log),
                WorkBenchButtonEnum.BTN_BAT_DELETE.getText(), this.getView(), null);
            refreshStatusReportTabs(tabs, WorkBenchButtonEnum.BTN_BAT_DELETE);
        }
    }

    private void batchDataCollect(Map<String, Object> paramMap) {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        if (context == null)
            return;
        // Data collection follows the model's settings for ordered calculation and recalculation.
        boolean byOrder = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        boolean reCal = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());
        IDNumberTreeNode node = context.getSelectOrgTreeNode();
        // As with status updates, a copied org collects for the org it was copied from.
        long baseOrg = node.getCopyfromId() != 0L ? node.getCopyfromId() : node.getId();
        Set<String> selectTabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        List<Long> templateIds = ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), selectTabs, true);
        Map<Long, DynamicObject> temMap = new HashMap<>(16);
        // Selected template ids with no template row are skipped, so they are neither collected
        // nor logged.
        QueryServiceHelper.query("bcm_templateentity", "id,number,name",
            new QFilter[]{new QFilter("id", "in", templateIds)}).forEach(t -> temMap.put(t.getLong("id"), t));
        // Groups template ids by org for the batch call. Here every template falls under the one
        // base org.
        HashMultimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        //日志
        List<String> opearInfos = new ArrayList<>(16);
        String yearNum = context.getFyNum();
        String periodNum = context.getPeriodNum();
        for (Long id : templateIds) {
            DynamicObject object = temMap.get(id);
            if (object != null) {
                dataCollectRowsByOrg.put(baseOrg, id);
                String msg = String.format(ResManager.loadKDString("%1$s %2$s组织：%3$s模板：%4$s，报表工作台公式取数。",
                    "ReportWorkBenchPlugin_2", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum,
                    node.getNumber(), object.getString("number"));
                opearInfos.add(msg);
            }
        }
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id,number",
            new QFilter("id", "=", context.getModelId()).toArray());
        DynamicObject sceneDy = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,number",
            new QFilter("id", "=", context.getScenarioId()).toArray());
        DynamicObject yearDy = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number",
            new QFilter("id", "=", context.getFyId()).toArray());
        DynamicObject periodDy = QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number",
            new QFilter("id", "=", context.getPeriodId()).toArray());
        // The batch run receives the model, scenario, year and period rows, an empty second
        // multimap and a new global id.
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(
            dataCollectRowsByOrg, modelDy, sceneDy, yearDy, periodDy, reCal, byOrder,
            HashMultimap.create(), GlobalIdUtil.genGlobalLongId());
        // On failure the error text is shown, taken from the exception's message when the returned
        // data is an exception. On success, returned data means the run is still in progress, and
        // a null means it finished.
        if (!apiResponseModel.isSuccess()) {
            if (apiResponseModel.getBackData() instanceof Exception) {
                getView().showTipNotification((((Exception) apiResponseModel.getBackData()).getMessage()));
            } else {
                getView().showTipNotification(apiResponseModel.getBackData().toString());
            }
        } else {
            if (apiResponseModel.getBackData() != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("取数执行中 %s...",
                    "ReportListPlugin_142", "fi-bcm-formplugin"), apiResponseModel.getBackData().toString()));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("报表状态为未编制、编制中或已打回的报表，可参与取数执行，通过执行日志可查看详情。",
                    "ReportListPlugin_132", "fi-bcm-formplugin"));
            }
            // Log entries are written only after a successful call, one for each template that was
            // found.
            if (!opearInfos.isEmpty()) {
                OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("报表工作台公式取数",
                    "ReportWorkBenchPlugin_3", "fi-bcm-formplugin", new Object[0]), opearInfos, getModelId());
            }
        }
        // Runs whatever the outcome, filling in report ids for selected tabs that had none.
        refreshStatusReportTabs(selectTabs, WorkBenchButtonEnum.BTN_BAT_DATACOLLECT);
    }

    private void batchCheckUpChk(Map<String, Object> paramMap) {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        if (context == null)
            return;
        // Reads the selected templates straight from the returned map. An empty selection returns
        // without a message.
        List<Long> selectTemplats = ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), paramMap, true);
        if (CollectionUtils.isEmpty(selectTemplats))
            return;
        IDNumberTreeNode treeNode = context.getSelectOrgTreeNode();
        String fyNum = context.getFyNum();
        String periodNum = context.getPeriodNum();
        // Builds the check context from the model, the selected org, year, period, scenario and
        // currency numbers. For DC the org's own currency is set as the currency property.
        ICalContext ctx = new CalContext(context.getModelNum(), treeNode.getNumber(),
            fyNum, periodNum, context.getScenariodNum(), context.getCurrencyTreeNode().getNumber());
        if (context.isDC()) {
            ctx.setProperty("currency", treeNode.getCurrency());
        }
        ctx.setProperty("originalOrgId", treeNode.getId());
        ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
        DynamicObjectCollection dyos = ReportRecordUtil.getTemplateDyos(context.getModelId(), selectTemplats);
        String templateNumbers = dyos.stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
        ctx.setProperty("batchChkTmp", templateNumbers);
        ctx.setProperty("cslSchemeId", context.getCslSchemeId());
        // One report row per selected template, all for the selected org, is handed to the check
        // service as the template list.
        DynamicObjectCollection reportlist = new DynamicObjectCollection();
        for (DynamicObject selectTemplat : dyos) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
            dyn.set("entity", treeNode.getId());
            dyn.set("template", selectTemplat);
            reportlist.add(dyn);
        }
        ctx.setProperty("selecttemplatelist", reportlist);
        ctx.setProperty("clickCheck", true);
        // Any failure inside the check is rethrown as a business exception with the original
        // message, so the success notice is only shown when the check finishes.
        try {
            ChkCheckServiceHelper.check(ctx, true);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin"));
    }

    /**
     * Opens the batch print or export form for the context's dimensions and its real org. Any
     * button other than batch print opens the export form.
     */
    private void openExportOrPrintView(WorkBenchButtonEnum buttonEnum) {
        EasyWorkBenchContext context = this.getWorkBenchContext();
        if (context == null)
            return;
        FormShowParameter fm = new FormShowParameter();
        fm.setParentFormId(getView().getFormShowParameter().getFormId());
        if (WorkBenchButtonEnum.BTN_BATCHPRINT == buttonEnum) {
            fm.setFormId("bcm_reportlistmultiprint");
        } else {
            fm.setFormId("bcm_reportlistmultiexport");
        }
        fm.setCustomParam("KEY_MODEL_ID", context.getModelId());
        fm.setCustomParam("scenario", context.getScenarioId());
        fm.setCustomParam("year", context.getFyId());
        fm.setCustomParam("period", context.getPeriodId());
        fm.setCustomParam("currency", context.getCurrencyId());
        fm.setCustomParam("cslscheme", context.getCslSchemeId());
        List<Long> ids = getSelectTemplates();
        // With no open tabs, the form receives one template id of 0 instead of an empty array.
        fm.setCustomParam("selecttemplate", CollectionUtils.isEmpty(ids) ? new Long[]{0L} : ids.toArray());
        fm.setCustomParam("org", new long[]{context.getRealOrgId()});
        fm.setStatus(OperationStatus.EDIT);
        fm.getOpenStyle().setShowType(ShowType.Modal);
        fm.setCustomParam("KEY_MODEL_NUMBER", MemberReader.findModelNumberById(context.getModelId()));
        fm.setParentPageId(getView().getPageId());
        getView().showForm(fm);
    }

    /**
     * Template ids of all open tabs in tab order. Duplicates are kept and a missing template id
     * becomes 0.
     */
    private List<Long> getSelectTemplates() {
        List<Long> ids = new ArrayList<>(16);
        getReportTabInfoManager().getTabs().forEach(t -> {
            ids.add(LongUtil.toLong(t.getTemplateId()));
        });
        return ids;
    }

    //刷新对应相同和多个模板+组织 下的报表状态
    private void refreshStatusReportTabs(Set<String> tabs, WorkBenchButtonEnum buttonEnum) {
        // Updates the report ids of the selected tabs after a batch action, then refreshes their
        // status tabs. With a null button only the status tabs are redrawn and the tab manager is
        // not stored again.
        boolean flag = true;
        List<ReportTabInfo> reportTabInfos = new ArrayList<>(16);
        getReportTabInfoManager().getTabs().forEach(t -> {
            if (tabs.contains(t.getTabKey())) {
                reportTabInfos.add(t);
            }
        });
        if (buttonEnum == null)
            flag = false;
        else {
            if (WorkBenchButtonEnum.BTN_BAT_DELETE == buttonEnum) {
                // After a reset, the statuses of all open tabs' reports are queried. A report that
                // no longer exists clears the tab's report id.
                Set<Long> reportIds = new HashSet<>(16);
                getReportTabInfoManager().getTabs().forEach(t -> {
                    if (t.getReportId() != null)
                        reportIds.add(LongUtil.toLong(t.getReportId()));
                });
                QFilter qFilter = new QFilter("id", "in", reportIds);
                Map<Long, DynamicObject> statusMap = QueryServiceHelper.query("bcm_reportentity",
                        "id,reportstatus", qFilter.toArray()).stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                reportTabInfos.forEach(t -> {
                    if (tabs.contains(t.getTabKey())) {
                        DynamicObject rptDy = statusMap.get(t.getReportId());
                        if (rptDy == null) {
                            t.setReportId(null);
                        } else {
                            // 编制完成和已上报的报表保留reportid，其余清空
                            String reportstatus = rptDy.getString("reportstatus");
                            // A report still in COMMIT or COMPLETE keeps its id. Any other status
                            // is treated as reset and the id is cleared.
                            if (!ReportStatusEnum.COMMIT.status().equals(reportstatus) && !ReportStatusEnum.COMPLETE.status().equals(reportstatus)) {
                                t.setReportId(null);
                            }
                        }
                    }
                });
            } else {
                Set<Long> templates = new HashSet<>(16);
                Map<Long, ReportTabInfo> map = new HashMap<>(16);
                reportTabInfos.forEach(t -> {
                    // Otherwise only selected tabs without a report id (0) are looked up. The map
                    // is keyed by template id, so if two such tabs share a template only the last
                    // one receives the found id.
                    if (tabs.contains(t.getTabKey()) && LongUtil.toLong(t.getReportId()) == 0) {
                        Long id = LongUtil.toLong(t.getTemplateId());
                        templates.add(id);
                        map.put(id, t);
                    }
                });
                if (CollectionUtils.isNotEmpty(templates)) {
                    EasyWorkBenchContext context = this.getWorkBenchContext();
                    if (context != null) {
                        // Finds reports made by the action for the context's model, year, period,
                        // scenario, base org and real currency, limited to the collected
                        // templates.
                        QFilter qFilter = new QFilter("model", "=", context.getModelId());
                        qFilter.and("fyear", "=", context.getFyId());
                        qFilter.and("period", "=", context.getPeriodId());
                        qFilter.and("scene", "=", context.getScenarioId());
                        qFilter.and("entity", "=", context.getBaseOrgId());
                        qFilter.and("currency", "=", context.getRealCurrencyId());
                        qFilter.and("template", "in", templates);
                        QueryServiceHelper.query("bcm_reportentity", "id,template.id",
                            qFilter.toArray()).forEach(d -> {
                            ReportTabInfo tabInfo = map.get(d.getLong("template.id"));
                            if (tabInfo != null)
                                tabInfo.setReportId(d.getLong("id"));
                        });
                    }
                }
            }
        }
        // The tab manager is stored again only when report ids may have changed, which is any
        // non-null button.
        if (flag)
            setReportTabManager(getReportTabInfoManager());
        new EasyReportStatusTabsController(this).updateStatusTabs(reportTabInfos);
    }

    /**
     * The notice takes the operation name returned by the status service as its only format
     * argument.
     */
    private void showEndOperateTips(String opName) {
        getView().showSuccessNotification(String.format(ResManager.loadKDString(
            "%s成功。", "ReportWorkBenchPlugin_18", "fi-bcm-formplugin"), opName));
    }

    /**
     * "pane_status" is shown only while the applied task or scheme has templates, and hidden when
     * a scheme loads or the selection is cleared.
     */
    private void setStatusIconVisibility(boolean visible) {
        getView().setVisible(visible, "pane_status");
    }

    /**
     * 工具栏设置
     */
    private void funcButtonSetting() {
        // Opens the toolbar layout editor for this form's toolbar. A true result in closedCallBack
        // rebuilds the toolbar.
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("formKey", "bcm_report_workbench");
        param.setCustomParam("toolbar", TOOLBARAP);
        param.setFormId("bcm_report_funcbtnlayout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "bcm_report_funcbtnlayout"));
        getView().showForm(param);
    }
}
