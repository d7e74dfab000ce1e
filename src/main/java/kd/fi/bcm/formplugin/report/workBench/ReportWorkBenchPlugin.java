/*
 * Drives the report workbench page, where a set of filter fields and a left organisation tree
 * decide which report tabs are open. A change to any filter or a click on the tree first goes
 * through batchCheckTabs, which asks whether unsaved tabs may be dropped. batchRefreshTab then
 * resets the tab manager, getReportPostman builds a new postman from the filters, and
 * ReportStatusTabsController redraws the status tabs. Toolbar items either run at once (refresh,
 * stage commit or back, calculate) or open a batch selection dialog, and closedCallBack sends the
 * dialog's return to the batch methods by action id. The page cache carries the shared state: the
 * selected org, the history of clicked orgs, the serialized tree, a snapshot of the old filters
 * used for rollback, and the key of a change still waiting for confirmation.
 */
package kd.fi.bcm.formplugin.report.workBench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.checkupchk.util.ChkReportJump2CellUtil;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.model.ReportShowSetInfo;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:
 * 报表工作台
 */
public class ReportWorkBenchPlugin extends SwitchUnRefreshReportPlugin implements TreeNodeClickListener, TabSelectListener, BCMBaseFunction {
    /**
     * Key of the label that shows the selected organisation's name; updateLabelByKey fills it for
     * the "entity" key.
     */
    private static final String CURRENTORG = "currentorg";
    /**
     * Key of the label that updateMergeFlowStatus fills with the organisation's data flow status.
     */
    private static final String MERGESTATUS = "mergestatus";
    private static final String PARENTORG = "parentorg";
    /**
     * Click key of the button that opens the report search form (showSearchForm).
     */
    private static final String VECTORAP = "vectorap";
    private static final String ENTITYSEARCHAP = "entitysearchap";
    /**
     * The previous and next buttons step through the org tree search hits through
     * SearchUtil.getLeftOrRight; both keys are passed together as the button pair.
     */
    private static final String SEARCHBEFORE = "searchbefore";
    private static final String SEARCHNEXT = "searchnext";
    /**
     * Control key of the organisation tree; it is also the page cache key under which
     * refreshOrgTree stores the tree as JSON for fallBackChange.
     */
    private static final String TREEVIEW_ENTITY = "treeview_entity";

    /**
     * These four dimensions get leaf-only member F7s in initialize, are restored from the user's
     * saved selection in loadF7ByUserSelect, and are the base list that propertyChanged passes on
     * when the model changes.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");

    /**
     * refreshLable writes one top label per key here; "entity" takes the tree-based branch of
     * updateLabelByKey and the others read their "<key>lab" label.
     */
    private static final List<String> allFilters = Lists.newArrayList("model", "cslscheme", "scenario", "year", "period", "currency", "templatecatalog", "entity");

    /**
     * Page cache key holding the selected org id as a string; getOrg parses it, refreshOrgTree and
     * cacheSelectOrg write it, and a cslscheme change or an empty tree removes it.
     */
    private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";

    /**
     * Page cache key holding a serialized list of the org ids selected so far, most recent last;
     * expandAllSelected reopens the ancestors of each of them after the tree is rebuilt.
     */
    private static final String SELECTORGS = "selectorgs";

    /**
     * Field key of the report status filter; it also serves as a pending change key in
     * PAGECACHE_CHANGEVALUEKEY so showF7Form and fallBackChange know that a status change is
     * waiting.
     */
    private static final String REPORT_STATUS = "reportstatus";
    /**
     * Big-object cache key of the org tree model; updateLabelByKey reads it back through
     * TreeModel.toTreeModel to find the names of the selected org and its parent.
     */
    private static final String CACHE_TREEORG = "cache_treeentity";

    /**
     * Holds the template id of the active tab while BTN_REFRESH rebuilds the tabs, so
     * activeFirstTab can select the same template again; contructReportTab removes it once it has
     * been used.
     */
    private static final String LAST_SELECT_TEMPLATE = "lastselecttemp";
    /**
     * Serialized WorkBenchContext for the filters that built the current tabs, written by
     * cacheWorkBenchContext; fallBackChange reads it to put back the org or status the user
     * refused to leave.
     */
    private static final String PAGECACHE_OLDVALUE = "oldvaluecache";
    /**
     * Records which field change is waiting on the unsaved-tabs dialog ("entity", REPORT_STATUS or
     * an F7 key); showF7Form applies it on Yes and fallBackChange reverts it on No or on a link
     * click.
     */
    private static final String PAGECACHE_CHANGEVALUEKEY = "changevaluekey";
    /**
     * Built lazily by getReportPostman and set back to null by batchRefreshTab and showF7Form so
     * the next call rebuilds it from the current filters; callers only get serialized copies of
     * it.
     */
    private ReportPostmanByEntity postman;
    /**
     * 当前选择的模板编号
     */
    private String currentSelectTempNum;

    /**
     * Limits the scenario, year, period and currency member F7s to leaf members by mapping each
     * key in dimKeys to SingleF7TypeEnum.LEAF and handing the map to initSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Wires the org tree click, the search buttons, the toolbar, the search box and the before-F7
     * hooks; every hooked F7 first passes through batchCheckTabs in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
        orgTreeView.addTreeNodeClickListener(this);
        addClickListeners(SEARCHBEFORE, SEARCHNEXT, VECTORAP);

        addItemClickListeners("toolbarap");
        Search sl = getControl(ENTITYSEARCHAP);
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // An empty search text clears the cached result list so the previous and next
                // buttons have nothing to step through, and the user is warned; any other text is
                // lowercased with Locale.ENGLISH and trimmed before the tree search.
                if (event.getText() == null || "".equals(event.getText())) {
                    // 成员列表数据置空
                    ReportWorkBenchPlugin.this.getPageCache().put("resultlist", null);
                    ReportWorkBenchPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), ReportWorkBenchPlugin.this.getView(), ReportWorkBenchPlugin.this.getPageCache(), orgTreeView, TREEVIEW_ENTITY);
                }
            }
        });
        // F7选择前监听
        BasedataEdit edit = (BasedataEdit) this.getView().getControl("cslscheme");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit temcatalogEdit = (BasedataEdit) this.getView().getControl("templatecatalog");
        temcatalogEdit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("model");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Whether the tab key already had a page cache entry is read before super.tabSelected runs;
     * only a revisited tab reloads its data through afterTabSelectedLoadData, and every selected
     * tab is remembered as the last active one.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        Boolean isOldTab = getPageCache().get(tabKey) != null;
        super.tabSelected(evt);
        if (isOldTab) {
            afterTabSelectedLoadData();
        }
        new ReportStatusTabsController(this).cacheLastActiveTab(evt.getTabKey());
    }

    /**
     * 切换tab页签后 加载相关数据 （目前是针对全部组织状态页签）
     */
    private void afterTabSelectedLoadData() {
        ReportShowSetInfo rptSetInfo = getReportShowSetInfo();
        if (rptSetInfo == null
                || ReportShowSetInfo.UnitScopeEnum.all != rptSetInfo.getUnitScope()) {
            return;
        }
        tabShowStyle(rptSetInfo.getRptTabShowEnum().key);
        ItemClickEvent evt = new ItemClickEvent(getView().getControl("toolbarap"), rptSetInfo.getDataUnit().key, "");
        CommandParam commandParam = new CommandParam("bcm_report_workbenchback", "bcm_workbenchreport", "toolbarap", evt);
        sendMsg(getView(), commandParam);
    }

    /**
     * Deserializes the "rptshowset" page cache entry and returns it only when its unit scope is
     * all; a missing entry and any other scope both give null.
     */
    public ReportShowSetInfo getReportShowSetInfo() {
        String cacheStr = getView().getPageCache().get("rptshowset");
        if (StringUtils.isNotEmpty(cacheStr)) {
            ReportShowSetInfo rptSetInfo = (ReportShowSetInfo) deSerializedBytes(cacheStr);
            if (ReportShowSetInfo.UnitScopeEnum.all == rptSetInfo.getUnitScope()) {
                return rptSetInfo;
            }
        }
        return null;
    }

    /**
     * Fills the parameters for a child report page: the model id and number, the consolidation
     * scheme, the org's member permission and the main org as "ruleentity". The page id comes from
     * getPageIdAndCache for the report source bcm_workbenchreport.
     */
    @Override
    protected void addCustomParam(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("cslscheme", this.getMemId("cslscheme"));
        formShowParameter.setCustomParam("isselectentitytab", true);
        formShowParameter.setCustomParam("model_number", MemberReader.findModelNumberById(getModelId()));
        formShowParameter.setCustomParam("processtype", "rpt");
        formShowParameter.setCustomParam("menutype", "report");
        formShowParameter.setCustomParam("orgpermvalue", ChkReportJump2CellUtil.getOrgMemberPerm(getView(), getOrg()).toString());
        formShowParameter.setCustomParam("mutexisolation", "bcm_report_workbenchback");
        // 主组织
        formShowParameter.setCustomParam("ruleentity", this.getOrg().toString());
        String pageId = getPageIdAndCache(getPageCache(), getReportFrom(), true);
        formShowParameter.setPageId(pageId);
    }


    /**
     * The custom control that hosts the status tabs; ReportStatusTabsController is always given
     * this key, and customEvent uses it to route events to that controller.
     */
    protected String getTabControlKey() {
        return "customcontrolap";
    }

    /**
     * Collects every changed tab as a dialog link and adds one "#{i} " placeholder per link, so
     * two changed tabs give "#{0} #{1} " followed by the message. It stores the triggering key as
     * the pending change, shows a Yes/No confirm with callback valuechange_jumpPage and returns
     * true, which tells the caller to stop its own refresh. When there are no tabs, or none
     * changed, it shows nothing and returns false.
     */
    private boolean batchCheckTabs(String key) {
        List<ReportTabInfo> tabs = getReportTabInfoManager().getTabs();
        if (CollectionUtils.isNotEmpty(tabs)) {
            List<MessageBoxLink> msgLinkList = new ArrayList<>(16);
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (ReportTabInfo tabInfo : tabs) {
                if (checkTabIsChange(tabInfo)) {
                    MessageBoxLink msgLink = new MessageBoxLink();
                    msgLink.setText(tabInfo.getTabName());
                    msgLink.setValue(tabInfo.getTabKey());
                    msgLinkList.add(msgLink);
                    sb.append("#{").append(i++).append("} ");
                }
            }
            if (CollectionUtils.isNotEmpty(msgLinkList)) {
                getPageCache().put(PAGECACHE_CHANGEVALUEKEY, key);
                sb.append(ResManager.loadKDString("报表已修改未保存，超链接可跳转至对应报表，是否直接关闭？", "SwitchUnRefreshReportPlugin_1", "fi-bcm-formplugin", new Object[0]));
                this.getView().showConfirm(sb.toString(), msgLinkList, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("valuechange_jumpPage", this));
                return true;
            }
        }

        return false;

    }

    /**
     * After a BTN_REFRESH the "fromrefresh" flag is present, so quitting the main page rebuilds
     * the report tabs and clears the flag rather than closing the view; without the flag the view
     * closes.
     */
    @Override
    protected void quitMainPage() {
        if (null != this.getPageCache().get("fromrefresh")) {
            refreshReportFlex();
            this.getPageCache().remove("fromrefresh");
            return;
        }
        this.getView().close();
    }

    /**
     * The custom value is the tab key of a link the user clicked in the unsaved-tabs dialog. A
     * link click jumps to that tab and reverts the pending change. Yes closes every tab and its
     * status tab, then showF7Form applies the pending change. No only reverts it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        String tabKey = e.getCustomVaule();
        super.confirmCallBack(e);
        if ("valuechange_jumpPage".equals(callBackId)) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(tabKey)) {
                selectRealReportTab(tabKey);
                this.fallBackChange();
            } else if (MessageBoxResult.Yes == e.getResult()) {
                List<String> closeKeys = getAllTabKeys();
                for (String closeKey : closeKeys) {
                    doCloseTab(closeKey, false);
                }
                closeAllCustomTab(closeKeys);
                this.showF7Form();
            } else if (MessageBoxResult.No == e.getResult()) {
                this.fallBackChange();
            }

        } else if (WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(callBackId)) {

        }
    }

    /**
     * Updates the manager's selected tab and caches the manager before the controller switches the
     * status tab, so the controller reads the new selection from the cache.
     */
    @Override
    protected void selectRealReportTab(String tabKey) {

        getReportTabInfoManager().setSelectReportTabInfo(tabKey);
        cacheReportTabInfoManager(getReportTabInfoManager());
        ReportStatusTabsController controller = new ReportStatusTabsController(this);
        controller.statusTabSelected(this.getTabControlKey(), tabKey);
    }

    /**
     * When unsaved tabs trigger the dialog, the F7 is cancelled and the field key stays in
     * PAGECACHE_CHANGEVALUEKEY until the user answers.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        if (this.batchCheckTabs(key)) {
            e.setCancel(true);
            return;
        }

        super.beforeF7Select(e);
        // The cslscheme list hides DefaultRateScheme and, once a scenario is chosen, is limited to
        // the current model and to the ids from buildCslschemeFilter for that model and scenario,
        // sorted by dseq and then createdate. With no scenario only the number filter applies.
        if (key.equals("cslscheme")) {
            e.addCustomQFilter(new QFilter("number", "!=", "DefaultRateScheme"));
            Object sceneDy = this.getModel().getValue("scenario");
            if (sceneDy == null) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // 控制为CM模型下，使用组织视图F7
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("cslscheme")).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
            }
            long modelId = getModelId();
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("id", "in", DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject) sceneDy).getLong("id"))));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq,createdate"));
        } else if ("templatecatalog".equals(key)) {
            long modelId = getModelId();
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            }

            List<QFilter> qFilters = TemplatePermCrossUtil.filterNoPermTemplateCatalog(modelId, this.getPageCache());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // 树视图
            param.getTreeFilterParameter().setQFilters(qFilters);
            // 列表视图
            param.setListFilterParameter(new ListFilterParameter(qFilters, null));
            param.setCaption(ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * The search button opens the report search form; the previous and next keys move through the
     * org tree search hits cached by the search box listener.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case VECTORAP:
                this.showSearchForm();
                break;
            case SEARCHBEFORE:
            case SEARCHNEXT:
                String[] btns = {SEARCHBEFORE, SEARCHNEXT};
                SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TREEVIEW_ENTITY), btns, TREEVIEW_ENTITY);
                break;
            default:
                break;
        }

    }

    /**
     * Offers every open tab to the non-modal bcm_searchreport form as serialized rows; nothing
     * opens when there are no rows. The form returns a tab key, which closedCallBack selects under
     * the "bcm_searchreport" action.
     */
    public void showSearchForm() {
        // 查询条件 功能列表
        List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(this.getReportTabInfoManager().getTabs(), null, null, true);
        if (CollectionUtils.isNotEmpty(mapsFromTab)) {
            this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_searchreport", ShowType.NonModal, "", new CloseCallBack(this, "bcm_searchreport"), null, MapInitHelper.ofMap("data", ObjectSerialUtil.toByteSerialized(mapsFromTab))));
        }
    }

    /**
     * 查找已修改/未修改的页签
     *
     * @param isContainEdit
     * @return
     */
    private List<ReportTabInfo> getReportTabInfos(boolean isContainEdit) {
        List<ReportTabInfo> infos = new ArrayList<>(16);
        this.getReportTabInfoManager().getTabs().forEach(t -> {
            if (this.checkTabIsChange(t)) {
                if (isContainEdit) {
                    infos.add(t);
                }
            } else {
                if (!isContainEdit) {
                    infos.add(t);
                }
            }
        });
        return infos;
    }

    /**
     * 打开批量选择报表弹框
     *
     * @param tabs
     * @param statusEnums
     * @param caption
     * @param actionId
     * @param tips
     */
    public void showMultiSelectReport(List<ReportTabInfo> tabs, List<ReportStatusEnum> statusEnums, String caption, String actionId, String tips) {
        boolean flag = true;
        if (CollectionUtils.isNotEmpty(tabs)) {
            DynamicObject dyo = (DynamicObject) this.getModel().getValue("templatecatalog");
            if (dyo != null) {
                WorkBenchContext context = getSimpleWorkBenchContext();
                IDNumberTreeNode node = context.getSelectOrgTreeNode();
                List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(tabs, statusEnums, actionId, node.isLeaf());
                if (CollectionUtils.isNotEmpty(mapsFromTab)) {
                    ReportWorkBenchUtil.fillOtherCols(context.getModelId(), context.getBaseOrg(), context.getScenarioId(), context.getFyId(), context.getPeriodId(), context.getRealCurrencyId(), this.getMemId("cslscheme"), mapsFromTab, actionId);
                    mapsFromTab.add(0, MapInitHelper.ofMap("id", dyo.getLong("id"), "template", dyo.getString("name"), "pid", 0L));
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("tips", tips);
                    paramMap.put("data", ObjectSerialUtil.toByteSerialized(mapsFromTab));
                    paramMap.put("actionId", actionId);
                    paramMap.put("modelid", context.getModelId());
                    flag = false;
                    this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_bat_selreport", ShowType.NonModal, caption, new CloseCallBack(this, actionId), null, paramMap));
                }
            }
        }

        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可操作的报表，请检查后重试。", "ReportWorkBenchPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }

    }


    /**
     * Skips btn_close, then checkCommonConditions(true) throws on the first missing filter before
     * CheckBeforeItemClickService runs its own check for the clicked button.
     */
    public void doCheckBeforeItemClick(String key) {
        if ("btn_close".equals(key)) {
            return;
        }
        checkCommonConditions(true);
        CheckBeforeItemClickService itemClickService = new
                CheckBeforeItemClickService(WorkBenchButtonEnum.getEnumByNumber(key), getSimpleWorkBenchContext(), getApplicationType());
        itemClickService.doExternalCheck();
    }

    /**
     * Builds a context from the current field ids and the selected org, plus the currently
     * selected tab. The batch methods and refreshStatusReportTabs all use it to read model,
     * period, base org and currency.
     */
    private WorkBenchContext getSimpleWorkBenchContext() {
        Long modelId = getMemId("model");
        Long sceneId = getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");
        Long realOrg = getOrg();

        WorkBenchContext context = new WorkBenchContext(modelId, sceneId, yearId, periodId, realOrg, currencyId);
        context.setTabInfo(getReportTabInfoManager().getCurrSelectReportTabInfo());
        return context;
    }

    /**
     * The check before each item may throw and so ends the click. The defaults offer reports that
     * are not compiled, being compiled or sent back. An empty caption means no dialog at the end.
     * A true flag offers only untouched tabs, while false offers every tab. For example
     * BTN_ALLCOMMIT sets the status filter to COMPLETE and the flag to false, so every tab whose
     * report is complete is listed.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_close".equals(evt.getItemKey())) {
            return;
        }
        doCheckBeforeItemClick(evt.getItemKey());
        //批量操作弹框参数
        List<ReportStatusEnum> statusEnums = Arrays.asList(ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK);
        String caption = "";
        String actionId = evt.getItemKey();
        String tips = ResManager.loadKDString("注：列表中仅包含未编制、编制中、已打回状态的报表，且不会包含编辑后未保存的报表。",
                "ReportWorkBenchPlugin_14", "fi-bcm-formplugin", new Object[0]);

        WorkBenchButtonEnum buttonEnum = WorkBenchButtonEnum.getEnumByNumber(evt.getItemKey());
        boolean flag = true;
        switch (buttonEnum) {
            // Batch save opens its dialog here with only the edited tabs, then clears the caption
            // so the shared call at the end does not open a second dialog.
            case BTN_BATCH_SAVE:
                tips = ResManager.loadKDString("注：列表中仅包含修改过但未保存的报表。", "ReportWorkBenchPlugin_19", "fi-bcm-formplugin", new Object[0]);
                caption = buttonEnum.getText();
                showMultiSelectReport(this.getReportTabInfos(true), statusEnums, caption, actionId, tips);
                caption = "";
                break;
            case BTN_BATCH_SAVEVERSION:
                statusEnums = null;
                tips = ResManager.loadKDString("注：列表中不包含编辑后未保存的报表。", "ReportWorkBenchPlugin_20", "fi-bcm-formplugin", new Object[0]);
                caption = ResManager.loadKDString("批量保存表样数据版本", "ReportWorkBenchPlugin_4", "fi-bcm-formplugin", new Object[0]);
                break;
            case BTN_BAT_DATACOLLECT:
            case BTN_ALLCOMPLETE:
                caption = buttonEnum.getText();
                break;
            case BTN_SHOW_CHKREPORT:
                showChkResult();
                break;
            // In the consolidation application, merge summary first checks the merge control list
            // permission for the current model, and that check can stop the dialog.
            case BTN_BAT_MERGESUM:
                caption = buttonEnum.getText();
                if (isCM()) {
                    doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF", getMemId("model"), getBizAppId());
                }
                break;
            // Linkage checks drop the status filter and the tip and use every tab, whether edited
            // or not.
            case BTN_BAT_CHECKUPCHK:
                statusEnums = null;
                tips = "";
                caption = buttonEnum.getText();
                flag = false;
                break;
            // Setting to compiling and committing only offer complete reports, and sending back
            // only offers committed ones; these three use every tab.
            case BTN_ALLWEAVING:
            case BTN_ALLCOMMIT:
                statusEnums = Collections.singletonList(ReportStatusEnum.COMPLETE);
                tips = ResManager.loadKDString("注：列表中仅包含编制完成状态的报表。", "ReportWorkBenchPlugin_15", "fi-bcm-formplugin", new Object[0]);
                caption = buttonEnum.getText();
                flag = false;
                break;
            case BTN_ALLBACK:
                statusEnums = Collections.singletonList(ReportStatusEnum.COMMIT);
                tips = ResManager.loadKDString("注：列表中仅包含已上报状态的报表。", "ReportWorkBenchPlugin_5", "fi-bcm-formplugin", new Object[0]);
                caption = buttonEnum.getText();
                flag = false;
                break;
            // Calculation and stage commit or back run at once for the selected org through
            // actionReportByMerge and open no selection dialog.
            case BTN_REPORT_CALCULATE:
            case BTN_STAGECOMMIT:
            case BTN_STAGEBACK:
                this.actionReportByMerge(buttonEnum);
                break;
            // Batch delete has no status filter, but with the flag still true it only lists tabs
            // with no unsaved edits.
            case BTN_BAT_DELETE:
                statusEnums = null;
                tips = ResManager.loadKDString("注：" + "有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表将会更新表样设置，但不会更新报表状态；会保留所有重置报表的数据。"
                                + "无维度报表：编制中的报表会被重置为未编制状态，不会保留表样数据；编制完成和已上报的报表不允许状态重置。列表中不包含编辑后未保存的报表。"
                        , "ReportWorkBenchPlugin_16", "fi-bcm-formplugin", new Object[0]);
                caption = buttonEnum.getText();
                break;
            case BTN_BATCHEXPORT:
            case BTN_BATCHPRINT:
                this.openExportOrPrintView(buttonEnum);
                break;
            case BTN_RPADATAIMPORT:
                this.openRpaDataImportView();
                break;
            case BTN_START_RPA:
                this.openStartRpaView();
                break;
            case BTN_RPA_LOG:
                this.openRpaLogView();
                break;
            // Refresh remembers the active tab's template, reloads the saved filter values and the
            // org tree, and sets "fromrefresh" so quitMainPage rebuilds the tabs rather than
            // closing the page. It then refreshes all tabs.
            case BTN_REFRESH:
                ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
                if (tabInfo != null && tabInfo.getTemplateId() != null) {
                    this.getPageCache().put(LAST_SELECT_TEMPLATE, tabInfo.getTemplateId().toString());
                }
                this.loadF7ByUserSelect();//加载缓存的默认情景年月币种
                this.refreshOrgTree(null, true);
                this.getPageCache().put("fromrefresh", "1");

                this.batchRefreshTab();
                break;
            case BTN_SHOW_NUMBER:
            case BTN_SHOW_NAME:
            case BTN_SHOW_NAME_NUMBER:
                this.tabShowStyle(actionId);
                break;
            // Any other toolbar item is a single-tab operation and is forwarded as a command to
            // the child report page.
            default:
                // 页签操作
                sendMsg(getView(), new CommandParam("bcm_report_workbenchback", "bcm_workbenchreport", "toolbarap", evt));
                break;
        }

        // The one place where the selection dialog opens for the cases that set a caption.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(caption)) {
            showMultiSelectReport(flag ? getReportTabInfos(false) : this.getReportTabInfoManager().getTabs(), statusEnums, caption, actionId, tips);
        }
    }

    /**
     * Loads the number and name of every tab's template in one query and renames the tabs.
     * BTN_SHOW_NAME_NUMBER gives "number name", for example "T01 Balance", BTN_SHOW_NAME gives the
     * name alone, and any other key gives the number. The status tabs are then rebuilt so the
     * client shows the new titles.
     */
    public void tabShowStyle(String itemKey) {

        ReportTabManager reportTabInfoManager = getReportTabInfoManager();
        List<Object> templateIds = reportTabInfoManager.getTabs().stream().map(ReportTabInfo::getTemplateId).collect(Collectors.toList());
        DynamicObjectCollection templates = QueryServiceHelper.query(
                "bcm_templateentity",
                "id,number,name",
                new QFilter("id", "in", templateIds).toArray());
        Map<Object, DynamicObject> id2Temp = templates.stream().collect(Collectors.toMap(d -> d.get("id"), d -> d));
        Iterator<ReportTabInfo> iterator = reportTabInfoManager.iterator();
        while (iterator.hasNext()) {
            ReportTabInfo tabInfo = iterator.next();
            DynamicObject template = id2Temp.get(tabInfo.getTemplateId());
            tabInfo.setTabName(WorkBenchButtonEnum.BTN_SHOW_NAME_NUMBER.getNumber().equals(itemKey) ? template.getString("number") + " " + template.getString("name")
                    : WorkBenchButtonEnum.BTN_SHOW_NAME.getNumber().equals(itemKey) ? template.getString("name") : template.getString("number"));
        }
        ReportStatusTabsController controller = new ReportStatusTabsController(this);
        controller.initStatusTabs();

    }

    /**
     * 查看检查报告
     */
    private void showChkResult() {
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView != null) {
            String pageId = getBizAppId() + "checkReport" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            if (childView != null) {
                updateChkReportF7(childView);
                childView.updateView();
                childView.activate();
                this.getView().sendFormAction(childView);
            } else {
                openNewTabView(pageId);
            }
        } else {
            openNewTabView(getBizAppId() + "checkReport" + this.getView().getPageId());
        }
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", "viewChkReport");
        this.writeOperationLog(opName, ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * 打开检查报告列表页签
     *
     * @param pageId
     */
    private void openNewTabView(String pageId) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object currency = getModel().getValue("currency");
        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
        values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
        values.put("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
        values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
        values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        if (getView().getParentView() != null) {
            showParameter.setParentPageId(getView().getParentView().getPageId());
        } else {
            showParameter.setParentPageId(getView().getPageId());
        }
        showParameter.setFormId("bcm_chkspeechlist");
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
        getView().showForm(showParameter);

    }

    /**
     * Pushes model, cslscheme, scenario, year and period into the already open check report view
     * inside a beginInit/endInit pair; as in openNewTabView, an empty cslscheme is written as 0L.
     */
    private void updateChkReportF7(IFormView childView) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        getModel().getValue("currency");

        IDataModel childViewModel = childView.getModel();
        childViewModel.beginInit();

        childViewModel.setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
        childViewModel.setValue("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        childViewModel.setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        childViewModel.setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
        childViewModel.setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));

        childViewModel.endInit();

    }

    /**
     * When the filters are incomplete, throws for the first missing one in the order model,
     * scenario, year, period, currency, then template catalog if asked, then cslscheme in the
     * consolidation application. Because checkCommonDimMem also tests the org, a missing org alone
     * fails that check without throwing here.
     */
    private void checkCommonConditions(boolean isCheckTemplateCata) {
        if (!this.checkCommonDimMem(isCheckTemplateCata)) {
            if (getMemId("model") == null) {
                throw new KDBizException(ResManager.loadKDString("“体系”不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            if (getMemId("scenario") == null) {
                throw new KDBizException(ResManager.loadKDString("“情景”不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_26", "fi-bcm-formplugin", new Object[0]));
            }
            if (getMemId("year") == null) {
                throw new KDBizException(ResManager.loadKDString("“财年”不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_27", "fi-bcm-formplugin", new Object[0]));
            }
            if (getMemId("period") == null) {
                throw new KDBizException(ResManager.loadKDString("“期间”不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_28", "fi-bcm-formplugin", new Object[0]));
            }
            if (getMemId("currency") == null) {
                throw new KDBizException(ResManager.loadKDString("“币种”不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_29", "fi-bcm-formplugin", new Object[0]));
            }

            if (isCheckTemplateCata && getMemId("templatecatalog") == null) {
                throw new KDBizException(ResManager.loadKDString("“模板分类”不可为空，请选择具体分类后再操作。", "ReportWorkBenchPlugin_30", "fi-bcm-formplugin", new Object[0]));
            }
            if (isCM() && (getMemId("cslscheme") == null || 0 == getMemId("cslscheme"))) {
                throw new KDBizException(ResManager.loadKDString("“组织视图”不可为空，请选择具体视图后再操作。", "ReportWorkBenchPlugin_31", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * The merge control service performs the stage commit or back and the calculation checks in
     * actionReportByMerge and doReportCalculate.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * Member permission map for the org tree, filled on first use by getCachePermMap from the page
     * cache JSON and reused for the life of this plugin instance.
     */
    private Map<String, Integer> permMap;

    /**
     * 校验并收集维度参数
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, WorkBenchButtonEnum buttonEnum) {

        IDNumberTreeNode orgTreeNode = getSelectOrgTreeNode();
        if (orgTreeNode == IDNumberTreeNode.NotFoundTreeNode || 1 == orgTreeNode.getLevel()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject modelDyo = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDyo = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDyo = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDyo = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDyo = (DynamicObject) this.getModel().getValue("currency");
        boolean isConvert = WorkBenchButtonEnum.BTN_CONVERT == buttonEnum;
        String curc = "";

        if (isConvert) {
            if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else {
            if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null || currencyDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。", "ReportListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            curc = currencyDyo.getString("number");
        }

        long modelId = modelDyo.getLong("id");
        long scenarioId = scenarioDyo.getLong("id");
        long yearId = yearDyo.getLong("id");
        long periodId = periodDyo.getLong("id");
        long orgId = orgTreeNode.getId();
        idParams.put("entity", orgId);
        idParams.put("model", modelId);
        idParams.put("scenario", scenarioId);
        idParams.put("year", yearId);
        idParams.put("period", periodId);
        numberParams.put("entity", orgTreeNode.getNumber());
        numberParams.put("model", modelDyo.getString("number"));
        numberParams.put("scenario", scenarioDyo.getString("number"));
        numberParams.put("year", yearDyo.getString("number"));
        numberParams.put("period", periodDyo.getString("number"));
        numberParams.put("currency", curc);

    }


    /**
     * Builds a FixedItem for the selected org and reads the org's own currency from its member
     * node. For example, with org currency CNY and parent currency USD, a selected USD gives "PC",
     * EC or DC or CNY gives "EC", and EUR is refused. Calculation runs before the unsaved-tab
     * check, while stage commit is blocked while any tab has unsaved edits.
     */
    private void actionReportByMerge(WorkBenchButtonEnum buttonEnum) {
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        beforeCheck(idParams, numberParams, buttonEnum);
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }

        FixedItem fixedItem = FixedItem.newOne(
                SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));


        StageOpTypeEnum opEnum = null;
        String tips = "";
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        switch (buttonEnum) {
            case BTN_REPORT_CALCULATE:
                doReportCalculate(defaultCur, numberParams, fixedItem);
                break;
            case BTN_STAGECOMMIT:
                opEnum = StageOpTypeEnum.COMMIT;
                tips = ResManager.loadKDString("报表工作台执行报表提交。", "ReportWorkBenchPlugin_11", "fi-bcm-formplugin", new Object[0]);
                break;
            case BTN_STAGEBACK:
                tips = ResManager.loadKDString("报表工作台执行报表打回。", "ReportWorkBenchPlugin_10", "fi-bcm-formplugin", new Object[0]);
                opEnum = StageOpTypeEnum.BACK;
                break;
            // Conversion opens the conversion dialog, and its return is handled under
            // "convert_confirm" in closedCallBack.
            case BTN_CONVERT:
                showActionCovertForm(idParams);
                break;
            default:
                break;

        }

        // 任务提交时校验
        if (WorkBenchButtonEnum.BTN_STAGECOMMIT == buttonEnum) {
            for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
                if (checkTabIsChange(tab)) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先保存。", "WorkBenchReportEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }

        String opTypeText = "";
        StringBuilder msg = new StringBuilder();
        // opEnum is set only for stage commit and stage back, so calculation and conversion end
        // here without a log entry.
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            Map<String, Object> resultMap = new HashMap<>(10);
            resultMap.put("stepid", null);
            resultMap.put("opinion", tips);
            resultMap.put("includeson", "1");
            resultMap.put("stageoptype", opEnum.getCode());

            // The currency type sent to stageOp: the org's own currency, EC or DC count as "EC",
            // the parent's currency counts as "PC", and any other currency aborts with a tip.
            if (Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
                resultMap.put("isEc", "EC");
            } else if (parentC != null && parentC.equals(numberParams.get("currency"))) {
                resultMap.put("isEc", "PC");
            } else {
                getView().showTipNotification(ResManager.loadKDString("非本位币别或上级公司币别，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            resultMap.put("forcecommit", false);
            // stageOp runs inside MethodOpProxy for the operation's item. The result decides
            // between a success notice and a message box with the failure text, and both outcomes
            // are written to the multi-language log.
            ResultBox result = MethodOpProxy.
                    createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem()).
                    executeWithResult(() -> {
                        return mergeService.stageOp(fixedItem, resultMap);
                    });
            OPDescMultiLangEnumBridge opDescBridge;
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。", "ReportListPlugin_371", "fi-bcm-formplugin", new Object[0]), numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText()));
                opDescBridge = new OPDescMultiLangEnumBridge("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。", "ReportListPlugin_371", "fi-bcm-formplugin", new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                this.getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|%4$s： %5$s失败。", "ReportListPlugin_591", "fi-bcm-formplugin", new Object[0]), numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText()));
                this.getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                opDescBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s", "ReportListPlugin_593", "fi-bcm-formplugin", new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText(), result.getMessageText()});

            }
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()), opDescBridge);
        }
    }


    /**
     * Calculation only runs in the org's own currency, EC or DC; any other currency stops with a
     * tip to switch currency. When checkCalculate passes, a three-second notice says all local
     * currency reports of the org are calculated, and a real-time calculation task is created with
     * type "1".
     */
    private void doReportCalculate(String defaultCur, Map<String, String> numberParams, FixedItem fixedItem) {
        if (!Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币种为折算币，请切换币种后操作。", "ReportListPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (resultBox.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin", new Object[0]), 3000);
            MergeCondition mergeCondition = mergeService.defaultMergeCondition();
            // 创建计算任务
            RealTimeJobHelper.createTask(this, mergeCondition, fixedItem, "1");
        } else {
            this.getView().showTipNotification(resultBox.getMessageText());

        }

    }

    /**
     * Opens the modal conversion dialog preset with the model, scenario, year, period and org ids
     * and with the org scope option visible; the chosen ReportConvertParam returns under
     * "convert_confirm".
     */
    private void showActionCovertForm(Map<String, Long> idParams) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
        formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
        formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
        formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
        formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin", new Object[0]);
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Gives NotFoundTreeNode when no org is selected (getOrg returns 0), otherwise looks up the
     * entity node in BcmThreadCache by model number and id.
     */
    private IDNumberTreeNode getSelectOrgTreeNode() {
        Long org = this.getOrg();
        if (org == null || org == 0L) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getMemId("model")), DimTypesEnum.ENTITY.getNumber(), org);
    }

    /**
     * Builds log data keyed "templateId_orgNumber", each value holding the org's real name, report
     * id, template number and template name, for every open tab whose template was found. It is
     * empty when no org is selected or no tab is open.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
        IDNumberTreeNode node = getSelectOrgTreeNode();
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            String orgNum = node.getNumber();
            String orgName = getRealOrgName(node);
            List<Long> selectTemplates = getSelectTemplates();
            if (CollectionUtils.isNotEmpty(selectTemplates)) {
                Map<Long, DynamicObject> idToDyoMap = new HashMap<>(16);
                QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[]{new QFilter("id", "in", selectTemplates)}).forEach(t -> {
                    DynamicObject object = idToDyoMap.put(t.getLong("id"), t);
                });
                getReportTabInfoManager().getTabs().forEach(t -> {
                    ArrayList<Object> list = new ArrayList<>(16);
                    list.add(orgName);
                    list.add(t.getReportId());
                    DynamicObject object = idToDyoMap.get(LongUtil.toLong(t.getTemplateId()));
                    if (object != null) {
                        list.add(object.getString("number"));
                        list.add(object.getString("name"));
                        map.put(object.getLong("id") + "_" + orgNum, list);
                    }
                });

            }
        }
        return map;
    }

    /**
     * Template ids of all open tabs, not only the ones picked in a dialog; export and print use it
     * to send the whole set.
     */
    private List<Long> getSelectTemplates() {
        List<Long> ids = new ArrayList<>(16);
        getReportTabInfoManager().getTabs().forEach(t -> ids.add(LongUtil.toLong(t.getTemplateId())));
        return ids;
    }

    /**
     * Template ids of the tabs picked in a selection dialog, read from the dialog's returned map.
     */
    private List<Long> getSelectTemplats(Map<String, Object> paramMap) {
        return ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), paramMap, true);
    }

    /**
     * Needs complete filters including the template catalog (it throws otherwise), then opens the
     * RPA task log list for the current model as a new tab in the main page.
     */
    private void openRpaLogView() {
        // 检查基础条件
        this.checkCommonConditions(true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rpaschemetasklist");
        parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136", "fi-bcm-formplugin", new Object[0]));
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setCustomParam("model", this.getMemId("model"));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), parameter);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the modal RPA start form with the page's year, period and scenario; closedCallBack
     * shows a success notice only when the form returns "Start_RPA_OK".
     */
    private void openStartRpaView() {
        // 检查基础条件
        this.checkCommonConditions(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", this.getMemId("year"));
        formShowParameter.setCustomParam("pagePeriod", this.getMemId("period"));
        formShowParameter.setCustomParam("pageSceneod", this.getMemId("scenario"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "rpaexecuteparam");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the batch print or batch export form with the current filters. When no tabs are open
     * the template list is {0L}, and a missing org is sent as {0}, so the form always receives
     * non-empty arrays.
     */
    private void openExportOrPrintView(WorkBenchButtonEnum buttonEnum) {
        this.checkCommonConditions(true);
        Long modelId = this.getMemId("model");
        Long sceneId = this.getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");

        FormShowParameter fm = new FormShowParameter();
        fm.setParentFormId(getView().getFormShowParameter().getFormId());
        if (WorkBenchButtonEnum.BTN_BATCHPRINT == buttonEnum) {
            fm.setFormId("bcm_reportlistmultiprint");
        } else {
            fm.setFormId("bcm_reportlistmultiexport");
        }
        fm.setCustomParam("KEY_MODEL_ID", modelId);
        fm.setCustomParam("scenario", sceneId);
        fm.setCustomParam("year", yearId);
        fm.setCustomParam("period", periodId);
        fm.setCustomParam("currency", currencyId);
        fm.setCustomParam("cslscheme", this.getMemId("cslscheme"));
        List<Long> ids = getSelectTemplates();
        fm.setCustomParam("selecttemplate", CollectionUtils.isEmpty(ids) ? new Long[]{0L} : ids.toArray());
        fm.setCustomParam("org", new long[]{this.getOrg() == null ? 0 : this.getOrg()});
        fm.setStatus(OperationStatus.EDIT);
        fm.setCustomParam("KEY_MODEL_NUMBER", MemberReader.findModelNumberById(modelId));
        fm.setParentPageId(getView().getPageId());
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), fm);
        this.getView().showForm(fm);


    }


    /**
     * Requires a selected org and complete filters, and throws otherwise. all4Import maps each row
     * id of the tabs whose reports are not compiled, being compiled or sent back to that row's
     * custom status ("" when it has none), and is sent as JSON. The form opens modal with an empty
     * close callback, so nothing comes back to closedCallBack.
     */
    private void openRpaDataImportView() {
        Long org = this.getOrg();
        if (org == null || !checkCommonDimMem(true)) {
            throw new KDBizException("Global filtering conditions are missing. Please complete them and try again");
        }
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");

        FormShowParameter showParameter = new FormShowParameter();
        String modelNum = MemberReader.findModelNumberById(modelDy.getLong("id"));
        IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), org);
        showParameter.setFormId("bcm_rpadataimport");
        showParameter.setCustomParam("modelId", modelDy.getLong("id"));
        showParameter.setCustomParam("modelNum", modelDy.getString("number"));
        showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
        showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));
        showParameter.setCustomParam("yearId", yearDy.getLong("id"));
        showParameter.setCustomParam("yearNum", yearDy.getString("number"));
        showParameter.setCustomParam("periodId", periodDy.getLong("id"));
        showParameter.setCustomParam("periodNum", periodDy.getString("number"));
        showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
        showParameter.setCustomParam("currencyNum", cyDy.getString("number"));
        showParameter.setCustomParam("entityId", org);
        showParameter.setCustomParam("entityNum", node.getNumber());
        showParameter.setCustomParam("cslschemeId", cslschemeDy == null ? 0L : cslschemeDy.getLong("id"));
        showParameter.setCustomParam("cslschemeNum", cslschemeDy == null ? null : cslschemeDy.getString("number"));
        //所有有状态的页签的id - 状态
        Map<Long, String> all4Import = new HashMap<>(16);
        List<Map<String, Object>> maps = ReportWorkBenchUtil.getReportTMapsFromTab(this.getReportTabInfoManager().getTabs(), Lists.newArrayList(ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK), ReportWorkBenchUtil.INITCUSTOMSTATUSTABS, true);
        if (CollectionUtils.isNotEmpty(maps)) {
            maps.forEach(m -> {
                String s = all4Import.put(LongUtil.toLong(m.get("id")), m.get(ReportWorkBenchUtil.CUSTOMSTATUS) != null ? (String) m.get(ReportWorkBenchUtil.CUSTOMSTATUS) : "");
            });
        }
        showParameter.setCustomParam("all4Import", JSON.toJSONString(all4Import));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack();
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 消息处理
     *
     * @param com
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("updateReportToMainPage".equals(operation) && "bcm_workbenchreport".equals(com.getSender())) {
            ReportTabInfo reportTabInfo = (ReportTabInfo) com.getParam().get(0);
            ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
            if (tabInfo != null) {
                Long id = LongUtil.toLong(reportTabInfo.getReportId());
                tabInfo.setReportId(id == 0L ? null : id);
                tabInfo.setTemplateId(reportTabInfo.getTemplateId());
                cacheReportTabInfoManager(getReportTabInfoManager());
                new ReportStatusTabsController(this).updateCurrentReportStatus(tabInfo);
            }
        }

    }

    /**
     * Returns null and drops the cached postman while any filter or the org is missing. A cached
     * postman is handed out as a serialize/deserialize copy so callers cannot change the cached
     * one. A new postman uses the base org from getBaseOrg, is filled by catalog and status, and
     * its filters are snapshotted by cacheWorkBenchContext for fallBackChange.
     */
    @Override
    protected AbstractReportPostman getReportPostman() {
        if (!checkCommonDimMem(true)) {
            postman = null;
            return null;
        }
        if (postman != null) {
            return (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(postman));
        }
        Long modelId = getMemId("model");
        Long sceneId = getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");
        Long cataLogId = getMemId("templatecatalog");
        Long realOrg = getOrg();
        long baseOrg = getBaseOrg(realOrg, modelId);
        postman = new ReportPostmanByEntity(realOrg, sceneId, yearId, periodId, currencyId, modelId);
        postman.setBaseEntityPK(baseOrg);
        postman = ReportWorkBenchUtil.fillReportPostmanByEntity(postman, baseOrg, cataLogId, this.getModel().getValue(REPORT_STATUS));
        cacheWorkBenchContext(postman);
        return postman;
    }

    /**
     * Memoized in ThreadCache under "getMemId_<key>", for example "getMemId_year". An empty field
     * gives null, except cslscheme, which gives 0L, so callers test cslscheme for both null and 0.
     */
    @Override
    protected Long getMemId(String key) {
        return (Long) ThreadCache.get(String.join("_", "getMemId", key), () -> {
            if (this.getModel().getValue(key) != null) {
                return ((DynamicObject) this.getModel().getValue(key)).getLong("id");
            }
            if ("cslscheme".equals(key)) {
                return 0L;
            }
            return null;
        });
    }

    /**
     * Checks the filters including the selected org; the flag decides whether the template catalog
     * is required as well.
     */
    private boolean checkCommonDimMem(boolean isCheckTemplateCata) {

        return checkCommonDimMem(isCheckTemplateCata, true);
    }

    /**
     * Stops at the first missing value in the order model, scenario, year, period, currency,
     * catalog if asked, cslscheme when isCM, and finally the org if isCheckOrg. afterCreateNewData
     * and propertyChanged pass false, false so the tree can still load before an org or catalog
     * exists.
     */
    private boolean checkCommonDimMem(boolean isCheckTemplateCata, boolean isCheckOrg) {
        if (getMemId("model") == null) {
            return false;
        }
        if (getMemId("scenario") == null) {
            return false;
        }
        if (getMemId("year") == null) {
            return false;
        }
        if (getMemId("period") == null) {
            return false;
        }
        if (getMemId("currency") == null) {
            return false;
        }
        if (isCheckTemplateCata && getMemId("templatecatalog") == null) {
            return false;
        }
        if (isCM() && (getMemId("cslscheme") == null || 0 == getMemId("cslscheme"))) {
            return false;
        }
        if (isCheckOrg) {
            Long curOrg = getOrg();
            return !(curOrg == null || 0 == curOrg);
        }
        return true;
    }

    /**
     * Never returns null: an empty cache entry or a string that cannot be parsed both give 0L, and
     * callers treat 0 as "no org selected".
     */
    private Long getOrg() {
        String s = this.getPageCache().get(ENTITYSELECTED_NODE_ID);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(s)) {
            try {
                return LongUtil.toLong(s);
            } catch (Exception ignore) {

            }
        }
        return 0L;
    }

    /**
     * 刷新页签，值改变 点树节点
     */
    protected void batchRefreshTab() {
        List<String> keys = this.getAllTabKeys();
        if (CollectionUtils.isNotEmpty(keys)) {
            if (!this.batchCheckAndCloseTab(keys)) {
                return;
            }
        }
        this.postman = null;
        this.refreshReportFlex();
    }

    /**
     * 重置页签管理器并重建报表页签
     */
    protected void refreshReportFlex() {
        this.setReportTabManager(new ReportTabManager());
        if (getReportPostman() != null) {
            this.initReportTabInfoByPostman();
            this.contructReportTab();
        }

    }

    /**
     * 创建报表页签
     */
    @Override
    protected void contructReportTab() {
        super.contructReportTab();
        new ReportStatusTabsController(this).initStatusTabs();
        ReportTabInfo tabInfo = null;
        if (this.getPageCache().get(LAST_SELECT_TEMPLATE) != null) {
            this.getPageCache().remove(LAST_SELECT_TEMPLATE);
            tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        } else {
            tabInfo = this.getReportTabInfoManager().getFirstReportTabInfo();
        }
        if (tabInfo != null) {
            for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
                Object tmpId = tab.getTemplateId();
                if (getCurrentSelectTempNum() != null && getCurrentSelectTempNum().equals(ModelDataProvider.getTemplateModel(tmpId).getNumber())) {
                    tabInfo = tab;
                    tabInfo.setSelected(true);
                }
            }
            new ReportStatusTabsController(this).statusTabSelected(this.getTabControlKey(), tabInfo.getTabKey());
        }
    }

    /**
     * Does not activate anything itself; it sets the selected flags and caches the manager. With
     * LAST_SELECT_TEMPLATE, exactly the tabs with that template id are selected and all others
     * cleared. Otherwise tabs matching currentSelectTempNum are marked, and other flags are left
     * as they are.
     */
    @Override
    protected void activeFirstTab(String controlKey, String tabKey) {

        String s = this.getPageCache().get(LAST_SELECT_TEMPLATE);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(s)) {
            long templateId = LongUtil.toLong(s);
            for (ReportTabInfo tabInfo : this.getReportTabInfoManager().getTabs()) {
                if (templateId == LongUtil.toLong(tabInfo.getTemplateId())) {
                    tabInfo.setSelected(true);
                } else {
                    tabInfo.setSelected(false);
                }
            }
            this.cacheReportTabInfoManager(getReportTabInfoManager());
        } else if (getCurrentSelectTempNum() != null) {
            for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
                Object tmpId = tab.getTemplateId();
                if (getCurrentSelectTempNum() != null && getCurrentSelectTempNum().equals(ModelDataProvider.getTemplateModel(tmpId).getNumber())) {
                    tab.setSelected(true);
                }
            }
            this.cacheReportTabInfoManager(getReportTabInfoManager());
        }

    }


    /**
     * Events from the status tab control go to ReportStatusTabsController, all others to the base
     * class.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        if (this.getTabControlKey().equals(e.getKey())) {
            new ReportStatusTabsController(this).tabCustomEvent(e);
        } else {
            super.customEvent(e);
        }
    }

    /**
     * Moves focus only when the closed key is the active tab and the manager knows a previous tab;
     * the status tab follows only when custom tabs are closed too.
     */
    @Override
    protected void activeLastTab(ReportTabManager reportTabManager, String key, boolean isCloseCus) {
        Tab tab = this.getControl("tabap");
        String cur = tab.getCurrentTab();
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (lastTabKey != null && key.equals(cur)) {
            tab.activeTab(lastTabKey);
            if (isCloseCus) {
                new ReportStatusTabsController(this).statusTabSelected(this.getTabControlKey(), lastTabKey);
            }
        }
    }

    /**
     * Closes the client tab by command; the matching status tab is closed only when isCloseCus is
     * true.
     */
    @Override
    protected void closeReportTab(String key, boolean isAll, boolean isCloseCus) {
        this.getView().executeClientCommand("closeTab", new Object[]{key});
        if (isCloseCus) {
            new ReportStatusTabsController(this).closeStatusTabs(this.getTabControlKey(), key,null);
        }
    }

    /**
     * Closes the status tabs for all given keys in one call.
     */
    @Override
    protected void closeAllCustomTab(List<String> closeKeys) {
        new ReportStatusTabsController(this).closeStatusTabs(this.getTabControlKey(), new HashSet<>(closeKeys),null);
    }


    /**
     * Clicks that carry an empty node id are ignored.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(selectedNodeId)) {
            this.treeNodeClick(selectedNodeId);
        }
    }

    /**
     * The org is stored (cache, history and the user's saved entity) before batchCheckTabs. When
     * the unsaved dialog then stops the refresh, a No answer lets fallBackChange reselect the old
     * org from the context snapshot. Failing to read the current tab's template, for example when
     * no tab is open, is only logged.
     */
    private void treeNodeClick(String selectedNodeId) {
        if (!isOrgMemberHavePerm(selectedNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                    "ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 记录当前选中的公司id
        cacheSelectOrg(selectedNodeId);
        if (this.batchCheckTabs("entity")) {
            return;
        }
        try {
            // 记录当前选中报表的模板编号
            Object tmpId = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId();
            this.setCurrentSelectTempNum(ModelDataProvider.getTemplateModel(tmpId).getNumber());
        } catch (Exception e) {
            log.error(e);
        }
        batchRefreshTab();
        updateLabelByKey("entity", true);
        updateMergeFlowStatus(true);
    }

    /**
     * Users flagged "isroot" always pass. With no permission map, or no entry for the node, the
     * node is allowed; only an explicit NOPERM value blocks it.
     */
    private boolean isOrgMemberHavePerm(String memId) {
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        return permNum == null || PermEnum.NOPERM.getValue() != permNum;
    }

    /**
     * Parses the "permMap" JSON from the page cache on first use and keeps it in the field; null
     * when the cache has no map.
     */
    private Map<String, Integer> getCachePermMap() {
        if (this.permMap != null) {
            return this.permMap;
        }
        String permMap = getPageCache().get("permMap");
        if (permMap == null) {
            return null;
        }
        this.permMap = SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

    /**
     * 新建数据后加载F7默认值、组织树和报表页签
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadF7ByUserSelect();
        this.refreshOrgTree(null, this.checkCommonDimMem(false, false));
        if (this.getReportPostman() != null) {
            super.afterCreateNewData(e);
        }
        this.refreshLable();
        getView().setVisible(false, new String[]{WorkBenchButtonEnum.BTN_BATCH_SAVE.getNumber()});
        getView().setVisible(!GuidePageUtils.isFromGuide(this.getView()), new String[]{"btn_close"});
    }


    /**
     * 刷新所有顶部label
     */
    private void refreshLable() {
        for (String s : allFilters) {
            updateLabelByKey(s, false);
        }
        // 流程状态的刷新
        updateMergeFlowStatus(false);
        getView().updateView("flexpanelap1");
    }

    /**
     * 合并体系流程状态的刷新
     *
     * @param needUpdate 是否主动刷新前端显示
     */
    private void updateMergeFlowStatus(boolean needUpdate) {
        String status = "";
        Label label = getView().getControl(MERGESTATUS);
        if (checkCommonDimMem(false)) {
            Long modelId = getMemId("model");
            Long sceneId = getMemId("scenario");
            Long yearId = getMemId("year");
            Long periodId = getMemId("period");
            Long currencyId = getMemId("currency");
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), currencyId);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                Long org = this.getOrg();
                IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), org);
                boolean isDc = Arrays.asList("DC", "EC", treeNode.getCurrency()).contains(node.getNumber());
                MergeData mergeData = MergeStatusService.getInstance().getMergeDataByCurrencyNumber(modelId, sceneId, yearId, periodId, org, node.getNumber());
                status = String.format(ResManager.loadKDString("组织数据流程状态：%s", "ReportWorkBenchPlugin_1", "fi-bcm-formplugin", new Object[0]), MergeControlService.getInstance().getFlowName(treeNode, isDc ? mergeData.getMergeStatus().getFlow().getStatus() : mergeData.getMergeStatus().getPcFlow().getStatus(), isDc ? mergeData.getEcData() : mergeData.getPcData(), isDc));
            }
        }
        label.setCustomeStyles("ForeColor:#8594f0");
        label.setText(status);
        if (needUpdate) {
            getView().updateView(MERGESTATUS);
        }

    }

    /**
     * 关联法人取法人ID
     *
     * @param selectOrg
     * @param modelId
     * @return
     */
    private long getBaseOrg(long selectOrg, long modelId) {
        long baseOrg = selectOrg;
        IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), selectOrg);
        if (node != IDNumberTreeNode.NotFoundTreeNode && node.getCopyfromId() != 0) {
            baseOrg = node.getCopyfromId();
        }
        return baseOrg;
    }

    /**
     * A cleared model is put back to the previous KEY_MODEL_ID, and chooseBackModel is set.
     * Choosing the same model returns at once. A new model caches its permissions and loads the
     * user's saved selection for dimKeys plus "config". With no saved selection the dimensions are
     * cleared. A saved "0" becomes null, and the config JSON supplies the template catalog or
     * clears it. The caller's list is mutated: "config" is added and then removed.
     */
    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            getPageCache().put("chooseBackModel", "true");
            getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
        } else {
            if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            getPageCache().put("KEY_MODEL_ID", modelId);
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
            SingleMemberF7Util.cacheDimPrem(getPageCache(), Long.valueOf(modelId), dimKeys);
            dimKeys.add("config");
            Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId,
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel,config",
                    getApplicationType(), dimKeys);
            getModel().beginInit();
            for (String key : dimKeys) {
                if (userselectMap.isEmpty()) {
                    if (!"config".equals(key)) {
                        getModel().setValue(key, null);
                    }
                } else {
                    if ("config".equals(key)) {
                        String configJsonStr = userselectMap.get(key);
                        boolean flag = true;

                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(configJsonStr)) {
                            try {
                                JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
                                getModel().setValue("templatecatalog", LongUtil.toLong(jsonObject.get("templatecatalog")));
                                flag = false;
                            } catch (Exception ignore) {
                            }
                        }
                        if (flag) {
                            getModel().setValue("templatecatalog", null);
                        }
                    } else {
                        getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
                    }

                }
            }
            getModel().endInit();
            dimKeys.remove("config");
            for (String key : dimKeys) {
                this.getView().updateView(key);
            }
            this.getView().updateView("templatecatalog");
        }
        //Switching models to update user selection parameters
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
    }

    /**
     * Two switches drive the outcome: refreshLeftTree reloads the org tree and labels, and flag
     * rebuilds the tabs. Fields this switch does not list do neither.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 是否可打开页签
        boolean flag = true;
        boolean refreshLeftTree = true;
        switch (name) {
            case "model":
                // A copy of dimKeys plus cslscheme is passed because propertyChangedModelUse adds
                // and removes "config" on the list it receives, which must not be the static list.
                List<String> dims = new ArrayList<>(16);
                dims.addAll(dimKeys);
                dims.add("cslscheme");
                this.propertyChangedModelUse(dims);
                break;
            case "scenario":
            case "year":
            case "period":
            case "currency":
                break;
            // A catalog change saves the user's selection and refreshes its label and the tabs,
            // but leaves the org tree as it is.
            case "templatecatalog":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    this.savetUserSelectWhenOtherChange("templatecatalog", new UserSelectModel());
                }
                this.updateLabelByKey(name, true);
                refreshLeftTree = false;// 模板分类变化不需要刷新组织树
                break;
            // A new consolidation scheme drops the selected org, the selection history and the
            // user's saved entity, so the rebuilt tree selects a fresh default node.
            case "cslscheme":
                this.getPageCache().remove(SELECTORGS);
                this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
                UserSelectServiceHelper.setEntity(getUserId(), getModelId(), (String) null);
                break;
            // A status change rebuilds tabs only when no unsaved tab stops it; otherwise
            // showF7Form or fallBackChange finishes it after the dialog.
            case REPORT_STATUS:
                refreshLeftTree = false;
                flag = !this.batchCheckTabs(REPORT_STATUS);
                break;
            default:
                refreshLeftTree = false;
                flag = false;
        }

        // The saved user selection is written only for a non-null value, and never for the model,
        // which propertyChangedModelUse already saves.
        if (refreshLeftTree) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null && !"model".equals(name)) {
                this.savetUserSelectWhenOtherChange(name, new UserSelectModel());
            }
            this.updateLabelByKey(name, true);
            this.refreshOrgTree(null, this.checkCommonDimMem(false, false));
            updateLabelByKey("entity", true);
            updateMergeFlowStatus(true);
        }

        if (flag) {
            this.batchRefreshTab();
        }

    }


    /**
     * 确认关闭已修改页签后，按值改变的字段刷新页签
     */
    @Override
    protected void showF7Form() {
        String s = this.getPageCache().get(PAGECACHE_CHANGEVALUEKEY);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(s)) {
            if (REPORT_STATUS.equals(s) || "entity".equals(s)) {
                this.postman = null;
                this.refreshReportFlex();
                if ("entity".equals(s)) {
                    this.updateLabelByKey(s, true);
                    updateMergeFlowStatus(true);
                }
            }
            this.getPageCache().remove(PAGECACHE_CHANGEVALUEKEY);
        }

    }

    /**
     * Reverts the pending change using the filter snapshot from cacheWorkBenchContext. For
     * "entity" it finds the old org in the cached tree JSON, reselects, checks, focuses and
     * expands it, and stores it again as the selected org. For status it writes the old values
     * back, joined by commas, inside beginInit/endInit. Without a snapshot nothing changes and the
     * pending key stays.
     */
    @Override
    protected void fallBackChange() {
        String s = this.getPageCache().get(PAGECACHE_CHANGEVALUEKEY);

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(s)) {
            WorkBenchContext context = getOldWorkBenchContext();
            if (context == null) {
                return;
            }
            if ("entity".equals(s)) {
                String tree = getPageCache().get("treeview_entity");
                if (org.apache.commons.lang3.StringUtils.isEmpty(tree)) {
                    return;
                }
                TreeNode root = SerializationUtils.fromJsonString(tree, TreeNode.class);
                String selectOrg = Long.toString(context.getSelectOrg());
                List<TreeNode> nodes = SearchUtil.seekChildrenIf(root, p -> p.getId().equals(selectOrg));
                if (CollectionUtils.isNotEmpty(nodes)) {
                    TreeNode node = nodes.get(0);
                    TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
                    //改变树的选择效果
                    orgTreeView.treeNodeClick(node.getParentid(), node.getId());
                    orgTreeView.checkNode(node);
                    orgTreeView.focusNode(node);
                    SearchUtil.expand(node.getParentid(), orgTreeView, root);

                    cacheSelectOrg(selectOrg);
                }
                updateLabelByKey("entity", true);
                updateMergeFlowStatus(true);

            } else if (REPORT_STATUS.equals(s)) {
                List<String> status = context.getStatus();
                String oldValue = "";
                if (CollectionUtils.isNotEmpty(status)) {
                    oldValue = String.join(",", status);
                }
                getModel().beginInit();
                getModel().setValue(REPORT_STATUS, oldValue);
                getModel().endInit();
                this.getView().updateView(REPORT_STATUS);
            }
            getPageCache().remove(PAGECACHE_CHANGEVALUEKEY);
        }
    }

    /**
     * Saves the org as the user's entity and moves it to the end of the history without
     * duplicates, so [10, 20, 30] with 20 selected becomes [10, 30, 20], then records it as the
     * current org.
     */
    private void cacheSelectOrg(String selectOrg) {
        UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectOrg);
        List<String> selectnodes = new ArrayList<>(16);
        if (getPageCache().get(SELECTORGS) != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
        }
        selectnodes.remove(selectOrg);
        selectnodes.add(selectOrg);
        getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        getPageCache().put(ENTITYSELECTED_NODE_ID, selectOrg);
    }


    /**
     * With no usable model the KEY_MODEL_ID cache entry is cleared and a tip is shown. Otherwise
     * the model is set and its permissions cached before the user's saved dimension values are
     * read.
     */
    private void loadF7ByUserSelect() {
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        if (org.apache.commons.lang3.StringUtils.isEmpty(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {

            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());

            List<String> dimensions = new ArrayList<>(10);
            for (String key : dimKeys) {
                dimensions.add(UserSelectUtil.getDimensionByKey(key));
                dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                dimensions.add(key + ".isleaf");
            }
            dimensions.add("config");
            String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
            // A saved selection is ignored when it is missing or belongs to another model, so the
            // fields keep their defaults.
            if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
                return;
            }
            PermissionService permSerivce = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
            this.getModel().beginInit();
            // Each saved member is restored only if it is nonzero, still exists in its dimension's
            // member table for this model and is not fully without permission. A failing dimension
            // is logged and skipped, and the others go on.
            for (String key : dimKeys) {
                try {
                    Long memberId = userSelect.getLong(key);
                    if (memberId == 0) {
                        continue;
                    }
                    SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                    if (!QueryServiceHelper.exists(dim.getMemberTreefrom(), QFilter.of("model = ? and id = ?", new Object[]{Long.valueOf(modelId), memberId}).toArray())) {
                        continue;
                    }
                    if (permSerivce.isAllNoPerm(userSelect.getLong(UserSelectUtil.getDimensionByKey(key)), userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"), Lists.newArrayList(memberId))) {
                        continue;
                    }
                    this.getModel().setValue(key, memberId);
                    getPageCache().put(key, String.valueOf(memberId));
                } catch (Exception e) {
                    log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
                }
            }
            String configJsonStr = userSelect.getString("config");

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(configJsonStr)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
                    getModel().setValue("templatecatalog", LongUtil.toLong(jsonObject.get("templatecatalog")));
                } catch (Exception ignore) {
                }
            }

            this.getModel().endInit();

            // In the consolidation application a default consolidation scheme is set after the
            // other filters.
            if (isCM()) {
                CslSchemeUtils.setDefaultCslSchemeValue(modelId, false, this.getView());
            }
        }

    }


    /**
     * 加载树
     *
     * @param modelId
     */
    protected void refreshOrgTree(Long modelId, boolean isShowTips) {
        boolean isClear = true;
        TreeView tree = getControl(TREEVIEW_ENTITY);
        // 加载组织树
        if (modelId == null) {
            DynamicObject dyo = (DynamicObject) this.getModel().getValue("model");
            if (dyo != null) {
                modelId = dyo.getLong("id");
            }
        }
        if (modelId != null && (isRPT() || this.getModel().getValue("cslscheme") != null)) {
            OrgTreeNode root = initOrgTree(modelId, "", false, true);
            if (root != null && CollectionUtils.isNotEmpty(root.getChildren())) {
                Map<String, String> treeCacheMap = (Map<String, String>) ThreadCache.get("orgrealnames", HashMap::new);
                getPageCache().put("orgrealnames", ObjectSerialUtil.toByteSerialized(treeCacheMap));
                TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
                tree.setRootVisible(false);
                isClear = false;
                TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
                TreeNode realroot = treemodel.buildEntryTree(tree);
                TreeNode selectnode = findCacheNode(root);
                tree.focusNode(selectnode);
                getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());// 刷新组织树后 缓存选中的节点
                // 展开选中节点的父级节点
                expandAllSelected(treemodel, tree);
                // 缓存组织树数据
                getPageCache().put(TREEVIEW_ENTITY, SerializationUtils.toJsonString(realroot));
                treemodel.ache2page(getPageCache(), CACHE_TREEORG);
            }
        }
        // With no tree, every cached selection and tree entry is removed. When tips are wanted,
        // checkCommonConditions may throw for a missing filter before the no-permission tip
        // appears.
        if (isClear) {
            tree.deleteAllNodes();
            getPageCache().remove(ENTITYSELECTED_NODE_ID);
            getPageCache().remove(SELECTORGS);
            getPageCache().removeBigObject(CACHE_TREEORG);
            getPageCache().remove(TREEVIEW_ENTITY);
            getPageCache().remove("orgrealnames");
            if (isShowTips) {
                checkCommonConditions(false);
                this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。",
                        "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Picks the node to select: the cached org id first, then an "entity" custom parameter when
     * lefttreetype is present and the member exists with permission, then the user's saved org.
     * The choice is pushed onto the history. A breadth-first search builds a TreeNode with its
     * parent id and a leaf flag, and an unknown id falls back to the root. No selection, or the
     * root itself, gives the first child.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // 这里要找到最后选中的节点和节点的父级节点
        String selectnode = getPageCache().get(ENTITYSELECTED_NODE_ID);
        if (org.apache.commons.lang3.StringUtils.isEmpty(selectnode)) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams.get("lefttreetype") != null && customParams.get("entity") != null) {
                long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
                long modelId = getModelId();
                if (MemberReader.findEntityMemberById(modelId, orgId) != IDNumberTreeNode.NotFoundTreeNode
                        && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()), "bcm_entitymembertree", Collections.singleton(orgId))) {
                    selectnode = Long.toString(orgId);
                }
            } else {
                selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), false, false);
            }

        }
        List<String> selects;
        if (getPageCache().get(SELECTORGS) != null) {
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            selects.remove(selectnode);
            selects.add(selectnode);
        } else {
            selects = new ArrayList<>(16);
            selects.add(selectnode);
        }
        getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selects));
        if (selectnode != null && !selectnode.equals(root.getId())) {
            // 如果查询到选中的节点 需要拼出一个idTreenode出来，并且找到这个节点是否是叶子节点用来判断展开图标要不要
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                List<ITreeNode<Object>> children = node.getChildren();
                if (node.getId().equals(selectnode)) {
                    boolean isleaf = children == null || children.isEmpty();
                    TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                    result.setLeaf(isleaf);
                    return result;
                }
                if (!children.isEmpty()) {
                    for (ITreeNode<Object> child : children) {
                        queue.add(child);
                    }
                }
            }
            return new TreeNode("0", root.getId(), root.getName());
        }
        if (CollectionUtils.isNotEmpty(root.getChildren())) {
            AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
            return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
        }
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * 查找节点名称及父级组织名称
     *
     * @param root
     * @param selectnode
     * @return
     */
    private Pair<String, String> findTreeTextById(AbstractTreeNode<Object> root, String selectnode) {
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            List<ITreeNode<Object>> children = node.getChildren();
            if (node.getId().equals(selectnode)) {
                String parentName = "";
                if (node.getParent() != null && !node.getParent().getId().equals("root")) {
                    parentName = String.format(ResManager.loadKDString("父级组织：%s", "ReportWorkBenchPlugin_0", "fi-bcm-formplugin", new Object[0]), node.getParent().getName());
                }
                return Pair.onePair(node.getName(), parentName);
            }
            if (!children.isEmpty()) {
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        return Pair.onePair("", "");
    }

    /**
     * For each org in the selection history that is still in the tree, expands every ancestor up
     * to, but not including, the root, so nodes picked before a rebuild stay visible.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {

        if (getPageCache().get(SELECTORGS) != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            if (treemodel.getRoot() instanceof OrgTreeNode) {
                OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
                for (String nodeid : selects) {
                    OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                    // 展开选中过的节点的所有上级节点
                    if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
                        String parentid = node.getParent().getId();
                        while (!parentid.equals(root.getId())) {
                            treeView.expand(parentid);
                            node = (OrgTreeNode) node.getParent();
                            parentid = node.getParent().getId();
                        }
                    }
                }
            }
        }
    }

    /**
     * 弹框关闭回调处理
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        if (data == null) {// 表示直接关闭弹窗
            return;
        }
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        IDNumberTreeNode orgTreeNode = this.getSelectOrgTreeNode();

        // 是否需要报表父级返回处理
        boolean flag = false;
        switch (actionId) {
            case "bcm_searchreport":
                String tabKey = (String) ObjectSerialUtil.deSerializedBytes(data.toString());
                this.selectRealReportTab(tabKey);
                break;
            // Resolves the conversion path for the org, year and period and builds a conversion
            // context. A single-org conversion with no exchange rate asks for confirmation and
            // keeps the context in the "covertctx" big object for the confirm callback; otherwise
            // a conversion task of type "2" is created at once.
            case "convert_confirm":
                ReportConvertParam convertParam = (ReportConvertParam) data;
                List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
                if (orgTreeNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return;
                }
                Long yearId = yearDy.getLong("id");
                Long periodId = periodDy.getLong("id");
                Pair<Long, String> entity = Pair.onePair(orgTreeNode.getId(), orgTreeNode.getNumber());
                List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);
                ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"), modelDy.getString("number")),
                        Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number")),
                        Pair.onePair(yearId, yearDy.getString("number")),
                        Pair.onePair(periodId, periodDy.getString("number")), entity);
                covertCtx.setNowPaths(nowPaths);
                covertCtx.setCvtScope(convertParam.getCvtScope());
                if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())
                        && ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
                    this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？",
                                    "ReportConvertPlugin_4", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
                    this.getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
                    break;
                }
                ReportMergeTaskHelper.createTask(this, covertCtx, "2");
                break;
            // The task info JSON carries orgName, isContainNotMergeMember, successTmp, success
            // and, on failure, the template numbers. The success flag picks the notice, and
            // together with isContainNotMergeMember picks one of four log texts.
            case "mergeTaskCloseBack":
                String yearNum = yearDy.getString("number");
                String periodNum = periodDy.getString("number");

                String taskInfoJson = (String) (((Map) data).get("taskinfo"));
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                String orgName = taskInfo.getJSONObject("data").getString("orgName");

                boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");

                JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
                String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));

                JSONArray numberArray;
                if (taskInfo.getJSONObject("data").getBoolean("success")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。",
                            "ReportListPlugin_106", "fi-bcm-formplugin", new Object[0]));

                    if (isContainNotMergeMember) {
                        writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。",
                                        "ReportListPlugin_167", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, successTmpNumberJoin})
                        );
                    } else {
                        writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。",
                                        "ReportListPlugin_128", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, successTmpNumberJoin})
                        );
                    }

                } else {
                    // Each template number that was not merged becomes one line with the fixed
                    // reason text (complete or committed reports cannot be merged), shown in a
                    // single message box.
                    numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
                    StringBuilder allErrorMsg = new StringBuilder();
                    numberArray.forEach(s -> {
                        allErrorMsg.append(s)
                                .append(":")
                                .append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109", "fi-bcm-formplugin", new Object[0]))
                                .append("\r\n");
                    });
                    String msg = ResManager.loadKDString("按报表合并汇总，存在未汇总的模板详情。", "ReportListPlugin_108", "fi-bcm-formplugin", new Object[0]);
                    this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);

                    String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));

                    if (isContainNotMergeMember) {
                        writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。",
                                        "ReportListPlugin_166", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, errorTmpNumberJoin})
                        );
                    } else {
                        writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。",
                                        "ReportListPlugin_129", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, errorTmpNumberJoin})
                        );

                    }
                }
                break;
            // Calculation and conversion share this branch. The localized operation name goes into
            // the messages and "covert" or "calculate" into the log, and the tip prefix is
            // scenario|year|period|org number, with an empty org number when no org is selected.
            case "calculateTaskCloseBack":
            case "convertTaskCloseBack":
                String opName = actionId.equals("convertTaskCloseBack")
                        ? ResManager.loadKDString("折算",
                        "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0])
                        : ResManager.loadKDString("计算", "ReportListPlugin_66", "fi-bcm-formplugin", new Object[0]);
                taskInfoJson = (String) (((Map) data).get("taskinfo"));
                taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                String orgNum = "";
                if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    orgNum = orgTreeNode.getNumber();
                }
                StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", sceneDy.getString("number"), yearDy.getString("number"), periodDy.getString("number"), orgNum));
                String opName_En = actionId.equals("convertTaskCloseBack") ? "covert" : "calculate";
                if (taskInfo.getJSONObject("data").getBoolean("success")) {
                    tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67", "fi-bcm-formplugin", new Object[0]), opName));
                    this.getView().showSuccessNotification(tips.toString());
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("报表%s", "ReportListPlugin_68", "fi-bcm-formplugin", opName_En),
                            new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。",
                                    "ReportListPlugin_671", "fi-bcm-formplugin",
                                    new String[]{sceneDy.getString("number"), yearDy.getString("number"),
                                            periodDy.getString("number"), orgNum, opName}));
                } else {
                    String msg = taskInfo.getJSONObject("data").getString("msg");
                    this.getView().showMessage(String.format(ResManager.loadKDString("报表%s存在问题",
                            "ReportListPlugin_64", "fi-bcm-formplugin", new Object[0]), opName), msg, MessageTypes.Default);
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("报表%s失败。", "ReportListPlugin_69", "fi-bcm-formplugin", opName_En),
                            new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。",
                                    "ReportListPlugin_691", "fi-bcm-formplugin",
                                    new String[]{sceneDy.getString("number"), yearDy.getString("number"),
                                            periodDy.getString("number"), orgNum, opName}));
                }
                break;
            case "rpaexecuteparam":
                if ("Start_RPA_OK".equals(data)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            // The batch dialogs return under their button numbers, and each payload is
            // deserialized by getReturnData before it is dispatched.
            case "btn_bat_mergesum"://按报表合并汇总
                this.execMergeByTemplate(getReturnData(data));
                break;
            case "btn_batch_save"://批量保存
                this.batchSave(getReturnData(data));
                break;
            case "btn_batch_saveversion"://批量保存数据版本
                this.batchSaveVersion(getReturnData(data));
                break;
            case "btn_bat_datacollect"://批量取数
                this.batchDataCollect(getReturnData(data));
                break;
            case "btn_bat_checkupchk"://批量勾稽检查
                this.batchCheckUpChk(getReturnData(data));
                break;
            case "btn_allcomplete"://批量编制完成
                this.batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.COMPLETE);
                break;
            case "btn_allweaving":
                this.batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.UNWEAVE);
                break;
            case "btn_allcommit"://批量上报
                this.batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.COMMIT);
                break;
            case "btn_allback":
                this.batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.BACK);
                break;
            case "btn_bat_delete"://批量删除
                this.batchDelReportRecord(getReturnData(data));
                break;
            default:
                flag = true;
        }

        if (flag) {
            super.closedCallBack(e);
        }
    }


    /**
     * Dialog payloads arrive as serialized strings of a map; null gives an empty map so the batch
     * methods can still read it.
     */
    private Map<String, Object> getReturnData(Object data) {
        if (data != null) {
            return (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(data.toString());
        }
        return new HashMap<>(16);
    }

    /**
     * Only selected tabs that already have a report id can become a version; when none have one, a
     * tip is shown. A failure is logged with its cause and written to the operation log, and no
     * notice is shown.
     */
    private void batchSaveVersion(Map<String, Object> paramMap) {
        Set<String> selectTabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        if (CollectionUtils.isNotEmpty(selectTabs)) {
            Set<Long> reports = new HashSet<>(16);
            getReportTabInfoManager().getTabs().forEach(t -> {
                if (selectTabs.contains(t.getTabKey()) && t.getReportId() != null) {
                    reports.add(LongUtil.toLong(t.getReportId()));
                }
            });

            if (CollectionUtils.isEmpty(reports)) {
                this.getView().showTipNotification(ResManager.loadKDString("选定的报表没有编制记录，无法保存为版本。", "CslReportProcessPlugin_300", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            try {
                WorkBenchContext context = getSimpleWorkBenchContext();
                context.setReports(reports);
                Set<String> tempNums = ReportVersionDataHandle.saveReportVersions(context, (String) paramMap.get("versionnumber"), paramMap.get("versionname"));

                showEndOperateTips(WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getText());

                writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getBridge(), WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber()),
                        new OPDescMultiLangEnumBridge("%1$s，%2$s，%3$s，%4$s，%5$s，%6$s，%7$s 保存为版本：%8$s。", "ReportVersionBaseDataPlugin_3", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{context.getScenariodNum(), context.getFyNum(), context.getPeriodNum(),
                                        context.getSelectOrgTreeNode().getNumber(), String.join(",", tempNums), "", paramMap.get("versionname")}))
                );

            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getBridge(), WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber()),
                        new OPDescMultiLangEnumBridge("%s失败。", "ReportWorkBenchPlugin_24", "fi-bcm-formplugin", new String[]{WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getText()})
                );
            }

        }
    }


    /**
     * Saves each selected tab whose child page is open: anyMatch stops at the first
     * CslReportProcessPlugin on that page and calls syncDataAndSave on it, then sendFormAction
     * pushes that view's changes to the client. Tabs that were never opened have no pageId and are
     * skipped.
     */
    private void batchSave(Map<String, Object> paramMap) {
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        if (CollectionUtils.isNotEmpty(tabs)) {
            for (ReportTabInfo page : this.getReportTabInfoManager().getTabs()) {
                if (tabs.contains(page.getTabKey())) {
                    Object pageid = page.getListRecordInfo().get("pageId");
                    if (pageid != null) {
                        IFormView view = this.getView().getView(pageid.toString());
                        if (view != null) {
                            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
                            List<IFormPlugin> plugins = pluginProxy.getPlugIns();
                            plugins.stream().anyMatch(e -> {
                                if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
                                    ((CslReportProcessPlugin) e).syncDataAndSave();
                                    return true;
                                }
                                return false;
                            });
                            this.getView().sendFormAction(view);
                        }
                    }
                }
            }
            refreshStatusReportTabs(tabs, WorkBenchButtonEnum.BTN_BATCH_SAVE);
            showEndOperateTips(WorkBenchButtonEnum.BTN_BATCH_SAVE.getText());
        }
    }


    /**
     * Builds a CalContext for the selected org and the chosen templates, using the org's own
     * currency in DC mode, with one new report entity per template. The check returns results
     * keyed by (org id, template id), which are matched against log entries keyed
     * "orgId|templateId".
     */
    private void batchCheckUpChk(Map<String, Object> paramMap) {
        List<Long> selectTemplats = this.getSelectTemplats(paramMap);
        if (CollectionUtils.isEmpty(selectTemplats)) {
            return;
        }
        WorkBenchContext context = this.getSimpleWorkBenchContext();
        IDNumberTreeNode treeNode = context.getSelectOrgTreeNode();
        // 执行批量勾稽检查
        String fyNum = context.getFyNum();
        String periodNum = context.getPeriodNum();
        ICalContext ctx = new CalContext(context.getModelNum(), treeNode.getNumber(), fyNum, periodNum, context.getScenariodNum(), context.getCurrencyTreeNode().getNumber());
        if (context.isDC()) {
            ctx.setProperty("currency", treeNode.getCurrency());
        }
        ctx.setProperty("originalOrgId", treeNode.getId());
        ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
        DynamicObjectCollection dyos = ReportRecordUtil.getTemplateDyos(context.getModelId(), selectTemplats);
        String templateNumbers = dyos.stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
        Map<String, List<String>> chklogMessageMap = getChklogMessageMap(dyos);
        ctx.setProperty("batchChkTmp", templateNumbers);
        ctx.setProperty("cslSchemeId", this.getMemId("cslscheme"));
        DynamicObjectCollection reportlist = new DynamicObjectCollection();
        for (DynamicObject selectTemplat : dyos) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
            dyn.set("entity", treeNode.getId());
            dyn.set("template", selectTemplat);
            reportlist.add(dyn);
        }
        ctx.setProperty("selecttemplatelist", reportlist);
        ctx.setProperty("clickCheck", true);
        // key (baseorgId + reportTemplateId), value (checkresult)
        Map<Pair<Long, Long>, CheckResultenum> result;
        // When the check throws, every chosen template is logged as failed and the error is
        // rethrown as a KDBizException with the same message.
        try {
            result = ChkCheckServiceHelper.check(ctx, true);
        } catch (Exception e) {
            chklogMessageMap.forEach((k, v) -> writeChkLog(v, CheckResultenum.FAIL, fyNum, periodNum));
            throw new KDBizException(e.getMessage());
        }
        // Fail, success and no-formula results are logged and removed from the map; whatever is
        // left afterwards had no usable result and is logged as failed.
        result.forEach((k, v) -> {
            if ((v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) && writeChkLog(chklogMessageMap.get(k.p1 + "|" + k.p2), v, fyNum, periodNum)) {
                chklogMessageMap.remove(k.p1 + "|" + k.p2);
            }
        });
        chklogMessageMap.forEach((k, v) -> writeChkLog(v, CheckResultenum.FAIL, fyNum, periodNum));
        getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));

    }

    /**
     * The list holds org name, template number and template name in that order. FAIL writes the
     * failure text, SUCCESS and NOFORMULA write the success text, and any other result writes
     * nothing; the method still returns true whenever the list is non-empty, and false when it is
     * null or empty.
     */
    private boolean writeChkLog(List<String> msgList, CheckResultenum checkResultenum, String fyNum, String periodNum) {
        if (CollectionUtils.isNotEmpty(msgList)) {
            String orgName = msgList.get(0);
            String number = msgList.get(1);
            String name = msgList.get(2);
            if (checkResultenum == CheckResultenum.FAIL) {
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkUp");
                writeSuccessLog(opName,
                        String.format(ResManager.loadKDString(
                                        "%1$s %2$s %3$s %4$s %5$s，勾稽检查失败。",
                                        "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]), fyNum, periodNum,
                                orgName, number, name));
            }
            if (checkResultenum == CheckResultenum.SUCCESS || checkResultenum == CheckResultenum.NOFORMULA) {
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkUp");
                writeSuccessLog(opName,
                        String.format(ResManager.loadKDString(
                                        "%1$s %2$s %3$s %4$s %5$s，勾稽检查成功。",
                                        "ReportListPlugin_160", "fi-bcm-formplugin", new Object[0]), fyNum, periodNum,
                                orgName, number, name));
            }

            return true;
        }
        return false;
    }

    /**
     * 得到组织名称及模板的编码和名称  给日志用
     *
     * @param dyos
     * @return
     */
    private Map<String, List<String>> getChklogMessageMap(DynamicObjectCollection dyos) {
        Map<String, List<String>> map = new LinkedHashMap<>(16);
        IDNumberTreeNode treeNode = this.getSelectOrgTreeNode();
        String orgName = getRealOrgName(treeNode);
        dyos.forEach(d -> {
            List<String> list = new ArrayList<>();
            list.add(orgName);
            list.add(d.getString("number"));
            list.add(d.getString("name"));
            map.put(treeNode.getId() + "|" + d.getString("id"), list);
        });
        return map;
    }

    /**
     * Deletes the reports of the selected tabs through ReportWorkBenchUtil, shows the per-report
     * results and then refreshes those tabs in delete mode.
     */
    private void batchDelReportRecord(Map<String, Object> paramMap) {
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);

        if (CollectionUtils.isNotEmpty(tabs)) {
            WorkBenchContext context = this.getSimpleWorkBenchContext();
            context.setTabs(getReportTabInfoManager().getTabs());
            List<Long> selectTemplats = ReportWorkBenchUtil.getIdsBySelectTabs(context.getTabs(), tabs, true);
            ShowOperationMsgUtil.showOperationResultMulti(ReportWorkBenchUtil.delReportRecord(new HashSet<>(selectTemplats), context, this.getView(), log), WorkBenchButtonEnum.BTN_BAT_DELETE.getText(), this.getView(), null);
            refreshStatusReportTabs(tabs, WorkBenchButtonEnum.BTN_BAT_DELETE);
        }
    }


    /**
     * Sends the new status for the chosen templates to ReportRecordUtil, using the copy source org
     * when the org was copied. templateReports maps each template id string to the same id. The
     * returned operation name and descriptions go to the operation log. Only COMPLETE passes a
     * button to refreshStatusReportTabs; other statuses pass null, which skips re-setting the tab
     * manager.
     */
    private void batchUpdateReportStatus(Map<String, Object> paramMap, ReportStatusEnum statusEnum) {
        Long modelId = this.getMemId("model");
        Long sceneId = this.getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");
        Long cslId = this.getMemId("cslscheme");

        IDNumberTreeNode node = this.getSelectOrgTreeNode();
        Long orgId = (node.getCopyfromId() != 0) ? node.getCopyfromId() : node.getId();
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        List<Long> templates = ReportWorkBenchUtil.getIdsBySelectTabs(this.getReportTabInfoManager().getTabs(), tabs, true);
        Map<String, Long> templateReports = new HashMap<>(16);
        templates.forEach(id -> templateReports.put(Long.toString(id), id));


        Map<String, Object> paramForEPM = ReportRecordUtil.getReportParamForEPM(modelId, yearId, sceneId, periodId, currencyId, orgId, cslId, templateReports, false);
        paramForEPM.put("Status", statusEnum.status());
        Map<String, Object> result = ReportRecordUtil.executeReportStatusToEPM(paramForEPM, null);

        String opName = (String) result.get("opName");

        OperationLogUtil.batchWriteOperationLog(opName, (List<String>) result.get("opDescriptions"), modelId, this.getBizEntityNumber(), false);

        // 更新页签状态
        refreshStatusReportTabs(tabs, ReportStatusEnum.COMPLETE == statusEnum ? WorkBenchButtonEnum.BTN_ALLCOMPLETE : null);
        showEndOperateTips(opName);

    }

    private void showEndOperateTips(String opName) {
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "ReportWorkBenchPlugin_18", "fi-bcm-formplugin", new Object[0]), opName));
    }


    /**
     * Reads the calculate-by-order and recalculate switches for the model and groups the chosen
     * templates that still exist under the base org. One log line is built per template, and the
     * batch is run with a new global id.
     */
    private void batchDataCollect(Map<String, Object> paramMap) {

        boolean byOrder = ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        boolean reCal = ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());

        IDNumberTreeNode node = this.getSelectOrgTreeNode();
        long baseOrg = (node.getCopyfromId() != 0) ? node.getCopyfromId() : node.getId();
        Set<String> selectTabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        List<Long> templateIds = ReportWorkBenchUtil.getIdsBySelectTabs(this.getReportTabInfoManager().getTabs(), selectTabs, true);

        Map<Long, DynamicObject> temMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[]{new QFilter("id", "in", templateIds)}).forEach(t -> {
            DynamicObject object = temMap.put(t.getLong("id"), t);
        });


        Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        List<String> opearInfos = new ArrayList<>(16);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        String yearNum = yearDy.getString("number");
        String periodNum = periodDy.getString("number");
        for (Long id : templateIds) {
            DynamicObject object = temMap.get(id);
            if (object != null) {
                dataCollectRowsByOrg.put(baseOrg, id);
                String msg = String.format(ResManager.loadKDString("%1$s %2$s组织：%3$s模板：%4$s，报表工作台公式取数。",
                        "ReportWorkBenchPlugin_2", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, node.getNumber(), object.getString("number"));
                opearInfos.add(msg);
            }
        }
        // 取数
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(dataCollectRowsByOrg, (DynamicObject) getModel().getValue("model"), (DynamicObject) getModel().getValue("scenario"), (DynamicObject) getModel().getValue("year"), (DynamicObject) getModel().getValue("period"), reCal, byOrder, HashMultimap.create(), GlobalIdUtil.genGlobalLongId());

        // 返回处理
        if (!apiResponseModel.isSuccess()) {
            if (apiResponseModel.getBackData() instanceof Exception) {
                getView().showTipNotification(((Exception) apiResponseModel.getBackData()).getMessage());
            } else {
                getView().showTipNotification(apiResponseModel.getBackData().toString());
            }
        } else {
            if (apiResponseModel.getBackData() != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("取数执行中 %s...", "ReportListPlugin_142", "fi-bcm-formplugin",
                        new Object[0]), apiResponseModel.getBackData().toString()));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("报表状态为未编制、编制中或已打回的报表，可参与取数执行，通过执行日志可查看详情。",
                        "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]));
            }
            if (!opearInfos.isEmpty()) {
                OperationLogUtil.batchWriteOperationLog(
                        this.getView(),
                        ResManager.loadKDString("报表工作台公式取数",
                                "ReportWorkBenchPlugin_3",
                                "fi-bcm-formplugin", new Object[0]),
                        opearInfos, this.getModelId());
            }
        }

        //刷新停留在界面上的已选择的报表
        refreshStatusReportTabs(selectTabs, WorkBenchButtonEnum.BTN_BAT_DATACOLLECT);
    }


    /**
     * Works on the selected tabs only. Delete mode re-reads the status of every report in the
     * tabs: a selected tab whose report is gone, or is not committed or complete, loses its report
     * id, so a deleted report that was being compiled shows as not compiled while a complete one
     * keeps its id. Other modes attach the ids of reports just created for selected tabs that had
     * none, matching model, year, period, scenario, base org, real currency and template. A null
     * button skips re-setting the manager.
     */
    private void refreshStatusReportTabs(Set<String> tabs, WorkBenchButtonEnum buttonEnum) {
        boolean flag = true;
        List<ReportTabInfo> reportTabInfos = new ArrayList<>(16);
        this.getReportTabInfoManager().getTabs().forEach(t -> {
            if (tabs.contains(t.getTabKey())) {
                reportTabInfos.add(t);
            }
        });
        if (buttonEnum == null) {
            flag = false;
        } else if (WorkBenchButtonEnum.BTN_BAT_DELETE == buttonEnum) {
            Set<Long> reportIds = new HashSet<>(16);
            this.getReportTabInfoManager().getTabs().forEach(t -> {
                if (t.getReportId() != null) {
                    reportIds.add(LongUtil.toLong(t.getReportId()));
                }
            });
            QFilter qFilter = new QFilter("id", "in", reportIds);
            Map<Long, DynamicObject> statusMap = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus", qFilter.toArray()).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            reportTabInfos.forEach(t -> {
                if (tabs.contains(t.getTabKey())) {
                    DynamicObject rptDy = statusMap.get(t.getReportId());
                    if (rptDy == null) {
                        t.setReportId(null);
                        return;
                    }
                    String reportstatus = rptDy.getString("reportstatus");
                    if (!ReportStatusEnum.COMMIT.status().equals(reportstatus)
                            && !ReportStatusEnum.COMPLETE.status().equals(reportstatus)) {
                        t.setReportId(null);
                    }
                }
            });

        } else {
            Set<Long> templates = new HashSet<>(16);
            Map<Long, ReportTabInfo> map = new HashMap<>(16);
            reportTabInfos.forEach(t -> {
                if (tabs.contains(t.getTabKey()) && LongUtil.toLong(t.getReportId()) == 0) {
                    Long id = LongUtil.toLong(t.getTemplateId());
                    templates.add(id);
                    map.put(id, t);
                }
            });
            if (CollectionUtils.isNotEmpty(templates)) {
                WorkBenchContext context = getSimpleWorkBenchContext();
                QFilter qFilter = new QFilter("model", "=", context.getModelId());
                qFilter.and("fyear", "=", context.getFyId());
                qFilter.and("period", "=", context.getPeriodId());
                qFilter.and("scene", "=", context.getScenarioId());
                qFilter.and("entity", "=", context.getBaseOrg());
                qFilter.and("currency", "=", context.getRealCurrencyId());
                qFilter.and("template", "in", templates);
                QueryServiceHelper.query("bcm_reportentity", "id,template.id", qFilter.toArray()).forEach(d -> {
                    ReportTabInfo tabInfo = map.get(d.getLong("template.id"));
                    if (tabInfo != null) {
                        tabInfo.setReportId(d.getLong("id"));
                    }
                });


            }

        }
        if (flag) {
            setReportTabManager(getReportTabInfoManager());
        }
        new ReportStatusTabsController(this).updateStatusTabs(reportTabInfos);
    }


    //按模板汇总,异步计算
    private void execMergeByTemplate(Map<String, Object> paramMap) {
        // 体系 场景 年 期间 组织
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        IDNumberTreeNode orgTreeNode = this.getSelectOrgTreeNode();
        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model, scene, year, period, orgTreeNode.getId(), orgTreeNode.getNumber());
        executeContext.setContainNotMergeMember((boolean) paramMap.getOrDefault("isContainNotMergeMember", false));
        executeContext.setKeepEntity(!(boolean) paramMap.getOrDefault("keepentity", false));
        // 取表id
        executeContext.setTempids(getSelectTemplats(paramMap));
        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }

    /**
     * Report source key used by getPageIdAndCache in addCustomParam to name child report pages.
     */
    @Override
    protected String getReportFrom() {
        return "bcm_workbenchreport";
    }

    /**
     * Starts from the node's name; for a found node it returns the entry for the org number in the
     * "orgrealnames" map that refreshOrgTree cached, which is loaded once per thread, so an org
     * missing from the map gives null.
     */
    private String getRealOrgName(IDNumberTreeNode node) {
        String name = node.getName();
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            String orgNum = node.getNumber();
            Map<String, String> treeCacheMap = (Map<String, String>) ThreadCache.get("RLPKDTM",
                    () -> (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("orgrealnames")));
            name = treeCacheMap.get(orgNum);
        }
        return name;
    }

    /**
     * For "entity" it reads the cached tree model and finds the name of the selected org and its
     * parent, leaving both empty when no org is selected. Other keys fill "<key>lab" with the
     * model's shownumber or the member's name, or empty when the field is empty. Controls are
     * pushed only when flag is true.
     */
    private void updateLabelByKey(String key, boolean flag) {
        if ("entity".equals(key)) {
            String currentOrg = "";
            String parentOrg = "";
            Long org = this.getOrg();
            if (org != 0) {
                TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);
                if (tm != null && tm.getRoot() != null) {
                    Pair<String, String> pair = findTreeTextById((OrgTreeNode) tm.getRoot(), org.toString());
                    currentOrg = pair.p1;
                    parentOrg = pair.p2;
                }
            }
            Label orgLable = getView().getControl(CURRENTORG);
            Label parentOrgLable = getView().getControl(PARENTORG);
            orgLable.setText(currentOrg);
            parentOrgLable.setText(parentOrg);
            if (flag) {
                getView().updateView(CURRENTORG);
                getView().updateView(PARENTORG);
            }
            return;
        }

        Object value = this.getModel().getValue(key);
        Label label = getView().getControl(key + "lab");
        String valueStr = "";
        if (label != null) {
            if (value != null) {
                DynamicObject dyo = (DynamicObject) value;
                if ("model".equals(key)) {
                    valueStr = dyo.getString("shownumber");
                } else {
                    valueStr = dyo.getString("name");
                }
            }
            label.setText(valueStr);
            if (flag) {
                getView().updateView(key + "lab");
            }
        }
    }


    /**
     * Returns the filter snapshot taken when the current tabs were built, or null when none was
     * cached.
     */
    private WorkBenchContext getOldWorkBenchContext() {
        String s = this.getPageCache().get(PAGECACHE_OLDVALUE);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(s)) {
            return (WorkBenchContext) ObjectSerialUtil.deSerializedBytes(s);
        }
        return null;
    }


    /**
     * Snapshots the filters that built the current postman, including the consolidation scheme in
     * the consolidation application, the catalog and the selected statuses; a null postman removes
     * the snapshot so fallBackChange has nothing to restore.
     */
    private void cacheWorkBenchContext(ReportPostmanByEntity postman) {
        if (postman != null) {
            WorkBenchContext context = this.getSimpleWorkBenchContext();
            if (isCM()) {
                context.setCslschemeId(this.getMemId("cslscheme"));
            }
            context.setTemplateCatalogId(this.getMemId("templatecatalog"));
            context.setStatus(ReportWorkBenchUtil.getSelectReportStatus(this.getModel().getValue(REPORT_STATUS)));
            this.getPageCache().put(PAGECACHE_OLDVALUE, ObjectSerialUtil.toByteSerialized(context));
        } else {
            this.getPageCache().remove(PAGECACHE_OLDVALUE);
        }
    }

    /**
     * A postman is in range when its scenario, year and period equal the filters and its currency
     * is either the chosen currency or the real currency.
     */
    private boolean isRangeInFilter(AbstractReportPostman postman) {
        // 判断待打开报表的范围是否与当前过滤条件一致
        WorkBenchContext context = this.getSimpleWorkBenchContext();
        return context.getScenarioId() == LongUtil.toLong(postman.getScenarioPK()).longValue() && context.getFyId() == LongUtil.toLong(postman.getYearPK()).longValue()
                && context.getPeriodId() == LongUtil.toLong(postman.getPeriodPK()).longValue()
                && Sets.newHashSet(context.getCurrencyId(), context.getRealCurrencyId()).contains(LongUtil.toLong(postman.getCurrencyPK()));
    }

    /**
     * Tab keys are split on "|" and need more than two parts, with the first part read as an org
     * id. The tab counts as already open when that org's number equals the selected org's and an
     * open tab shares the first two parts; the info then takes the open tab's key, so "100|200|x"
     * becomes "100|200|y" when "100|200|y" is open.
     */
    private boolean templateAndOrgInTabRange(ReportTabInfo info) {

        String[] splitArr = info.getTabKey().split("\\|");
        if (splitArr.length > 2) {
            WorkBenchContext context = this.getSimpleWorkBenchContext();
            return context.getSelectOrgTreeNode().getNumber().equals(BcmThreadCache.findNodeById(context.getModelNum(), DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(splitArr[0])).getNumber())
                    && this.getReportTabInfoManager().getTabs().stream().anyMatch(
                    e -> {
                        String[] splitArr1 = e.getTabKey().split("\\|");
                        if (splitArr1[0].equals(splitArr[0]) && splitArr1[1].equals(splitArr[1])) {
                            //更新tabKey 与已存在的页签一致
                            info.setTabKey(e.getTabKey());
                            return true;
                        }
                        return false;
                    });
        }
        return false;
    }

    /**
     * Only within the current filters, tabs already open are selected, and their templates and
     * report ids are removed from the postman; the org of any other tab is kept, the last one
     * winning. The manager is cached and the open-report lock for this page is released. Whatever
     * pairs remain open as new pages for that org, or for 0 when out of range.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        String newTabSelKey = null;
        List<ReportTabInfo> insertInfos = getAddReportInfoByPostman(postman);
        Long org = 0L;
        if (isRangeInFilter(postman)) {
            // 已存在模板/组织：定位选中，其余记录组织
            for (ReportTabInfo tabInfo : insertInfos) {
                if (templateAndOrgInTabRange(tabInfo)) {
                    postman.getPairs().removeIf(e -> LongUtil.toLong(tabInfo.getTemplateId()).equals(LongUtil.toLong(e.p1)));
                    if (tabInfo.getReportId() != null) {
                        postman.getReportListId().remove(LongUtil.toLong(tabInfo.getReportId()));
                    }
                } else {
                    org = LongUtil.toLong(tabInfo.getOrg());
                }
            }

            openNewReportTab(newTabSelKey, insertInfos);
            this.cacheReportTabInfoManager(getReportTabInfoManager());
            BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
        }
        openNewPage(postman, org);
    }

    /**
     * Selects the status tab for the first inserted tab and, when the thread cache holds
     * "numtomems", stores it in that tab's record info first; when that tab is now the current
     * one, selectOldTab runs as well.
     */
    @Override
    protected void openNewReportTab(String newTabSelKey, List<ReportTabInfo> insertInfo) {
        ReportStatusTabsController tabsController = new ReportStatusTabsController(this);
        if (CollectionUtils.isNotEmpty(insertInfo)) {
            String oldTabKey = findOldKey(insertInfo.get(0).getTabKey());
            if (ThreadCache.exists("numtomems")) {
                this.getReportTabInfoManager().searchTab(oldTabKey).getListRecordInfo().put("numtomems", ThreadCache.get("numtomems"));
            }
            tabsController.statusTabSelected(this.getTabControlKey(), oldTabKey);
            if (oldTabKey.equals(this.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey())) {
                this.selectOldTab(oldTabKey);
            }

        }
    }

    /**
     * Runs only while the postman still has template pairs left after increaseReportTab removed
     * the open ones, and hands them to handleFinTemplate with the "numtomems" form parameter and
     * the current consolidation scheme.
     */
    private void openNewPage(AbstractReportPostman postman, Long org) {
        if (postman != null && CollectionUtils.isNotEmpty(postman.getPairs())) {
            ChkReportJump2CellUtil.handleFinTemplate(this.getView(), (Map) this.getFormCustomParam("numtomems"), postman,
                    org, this.getMemId("cslscheme"));
        }
    }

    public String getCurrentSelectTempNum() {
        return currentSelectTempNum;
    }

    public void setCurrentSelectTempNum(String currentSelectTempNum) {
        this.currentSelectTempNum = currentSelectTempNum;
    }


}
