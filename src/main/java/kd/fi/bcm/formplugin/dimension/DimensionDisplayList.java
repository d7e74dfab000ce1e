/*
 * Drives the dimension management page: a left tree lists the model's dimensions, and clicking one
 * shows its members as a lazily expanded tree grid, a flat bill list, or a node tree beside a
 * list, as the pageItem page-cache value chooses. Toolbar and button clicks reach add, delete, cut
 * and paste, move, import, export, search and sync handlers, many of them opening a form whose
 * closedCallBack dispatches on the action id. State passes through the page cache (model,
 * dimension, member entity, focused scheme node, cut ids, search state), so most handlers expect a
 * dimension to have been clicked first. Deletes, pastes and currency imports run in transactions.
 */
package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.strategy.DimensionListContext;
import kd.fi.bcm.formplugin.dimension.strategy.DimensionListStrategy;
import kd.fi.bcm.formplugin.dimension.update.DimensionUpdateUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimensionExportTemEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import java.util.function.Consumer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.DimensionConstant;
import org.apache.commons.collections.CollectionUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dlock.DLock;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import com.google.common.collect.Sets;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import com.google.common.collect.ArrayListMultimap;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import com.google.common.cache.Cache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.servicehelper.TimeServiceHelper;
import java.util.LinkedHashMap;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.DimNewShowPropertyEnum;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.IFormUserConfig;
import kd.bos.mvc.form.FormUserConfig;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.merge.UserConfigUtils;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.exception.ErrorCode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.common.entity.EntityTreeUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;


/**
 * 维度列表界面插件
 *
 */

public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    /**
     * Focus mode passed to searchDimension after the dimension tree is rebuilt: A, B and D focus
     * and click the cached focusNodeId, or the first dimension when none is cached; C focuses and
     * clicks the last dimension; E only refocuses the cached selected dimension and fires no
     * click.
     */
    public enum EnumTime {
        A, B, C, D, E
    };
    /**
     * Shared logger for the search, move, currency-import and dimension-reorder paths, which log a
     * failure and then either return or rethrow.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /** 一级树形下新增维度组按钮的点击 -- btnaddgroup */
    private static final String btnaddgroup = "btnaddgroup";
    /** 一级树形下删除维度组按钮的点击 -- btndelgroup */
    private static final String btndelgroup = "btndelgroup";
    /**
     * Member entities for which barimportcc opens the batch import form at once. The IC tree and
     * the extension structure are accepted by a separate branch, and the my-company tree first
     * needs a Yes on a confirmation.
     */
    private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree",
            "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree", "bcm_currencymembertree",
            "bcm_audittrialmembertree", "bcm_scenemembertree", "bcm_datasortmembertree", "bcm_rulemembertree");
    /** 自定义模板 */
    protected static final String CUSTOM_PRO_TMP = "customprotmp";
    /** 自定义导入 */
    protected static final String CUSTOM_PRO_IMP = "customproimp";
    /** 打开设置界面的类型回调标示 */
    protected static final String SHOW_CONFIG_CALLBACK = "show_config_callback";
    /**
     * pageItem values: show_tree is the default tree grid, show_table switches entity, account and
     * user-defined dimensions to the flat list billlistapcom, and tree_table shows user-defined
     * dimensions as a non-leaf node tree beside billlistaptt.
     */
    protected static final String SHOW_TREE = "show_tree";
    protected static final String SHOW_TABLE = "show_table";
    protected static final String TREE_TABLE = "tree_table";

    /**
     * Page-cache key that holds the id of the focused scheme tree node. Import, delete, paste, add
     * and open-member code reads it as the current view.
     */
    protected static final String CSLTREENODECLICK = "csltreenodeclick";
    /**
     * Key of the scheme tree control; a click on it rebuilds the member grid for the focused
     * scheme through cslTreeNodeClick.
     */
    protected static final String cslschemetree = "cslschemetree";
    /** 一级树形第一级节点 */
    private static final String cache_root="cache_root";
    /** 所有维度成员信息 */
    private static final String ALL_MEMBERS = "allMembers";
    /** 当前选中的成员信息 */
    private static final String CURRENT_SELECT_MEMBER = "currentSelectMember";
    /** 刷新维度界面的key -- research **/
    protected static String dimenRefreshKey = "research";
    /** 刷新节点成员DisplayList显示界面的key -- memresearch **/
    protected static String dimenMemRefreshKey = "memresearch";
    /** 当前所选维度的key -- select */
    protected static String dimensionCacheKey = "select";
    /** 当前所选维度成员模型的key -- memberformCache */
    protected static String memberformCacheKey = "memberformCache";
    /** 用户的选择标志（用户选中维度的点击标志）-- userselectsign **/
    private static final String userselectsign = "userselectsign";
    /** 查询的列表的所有ID--allshowrowid */
    private static final String allshowrowid = "allshowrowid";
    /** 查询的列表--rowlist **/
    private static final String rowlist = "rowlist";
    /** 查询的行数--rowcount */
    private static final String rowcount = "rowcount";
    /** 成员所有父节点的名称 --name */
    private static final String NAME = "name";
    /** 成员所有父节点的id --id */
    private static final String ID = "id";
    /** 成员所有父节点的编码 --number */
    private static final String MEMNUMBER = "number";
    /** 查询的列表有数据--yes */
    private static final String hasData = "yes";
    /** 查询的列表没有数据 --no */
    private static final String noData = "no";
    /** 一级树形下编辑维度组按钮的点击 -- btneditgroup */
    private static final String btneditgroup = "btneditgroup";
    /**
     * Toolbar key whose visibility the dimension tree click toggles: it is hidden for Year, Period
     * and ChangeType and shown for every other dimension.
     */
    private static final String introducesynchro = "introducesynchro";
    private static final String treeviewap = "treeviewap";
    /**
     * Tree grid that holds the member rows in tree mode; most selection, move and search code
     * reads the rows and the current index from it.
     */
    protected static final String treeentryentity = "treeentryentity";
    /**
     * Flat member list used in show_table mode and for the IC dimension; its filter drops share
     * members.
     */
    private static final String billlistap_com = "billlistapcom";
    /**
     * Page-cache key for the member entity of the flat list. initialize defaults it to the entity
     * tree, and the tree click overwrites it for dimensions that are not extension dimensions.
     */
    protected static final String PRE_SOURCE = "presource";
    protected static final String flexpanelap7 = "flexpanelap7";
    private static final String isDeleteForce = "isDeleteForce";
    /**
     * Page-cache flag, "true" or "false", set on each dimension click; buildMemberTrees stops
     * early for extension dimensions.
     */
    protected static final String ISEXTDIM = "isExtDim";
    protected static final String MEMBER_REFER_REPORT = "memreferreport";
    /**
     * Container that buildMembersData shows, with its left panel hidden, only in tree_table mode.
     */
    protected static final String SPLIT_COMTAINER_AP4 = "splitcontainerap4";
    protected static final String SPLIT_PANEL_AP5 = "splitpanelap5";
    private static final String TREE_VIEW_AP_CSL = "treeviewapcsl";
    private static final String TREE_VIEW_AP_NODE = "treeviewapnode";
    /**
     * Member list shown beside the node tree in tree_table mode; getTtFilters builds its filter.
     */
    private static final String BILLLISTAP_TT = "billlistaptt";
    /**
     * Page-cache key for the focused node in tree_table mode. buildLeftTree falls back to the root
     * when the cached id is missing or no longer in the tree.
     */
    private static final String TREETABLE_CSL_CACHE_ID = "treetablecslcacheid";
    /**
     * Checkbox that widens the tree_table list to every descendant of the focused node.
     * propertyChanged re-runs nodeClick when it changes.
     */
    private static final String INCLU_SUB_ORDI_MEMS = "inclusubordimems";
    /**
     * Page-cache key for the member entity of the tree_table list; getCacheSourceTt defaults it to
     * the user-defined tree.
     */
    protected static final String PRE_SOURCE_TT = "presourcett";
    protected static final String OPEN_DIM_VIEW = "opendimview";
    /**
     * Name of the page-cache key that picks the display mode; the code reads the literal
     * "pageItem" rather than this constant.
     */
    protected static final String PAGE_ITEM = "pageItem";

    /**
     * Toolbar keys that itemClick lets through without the selection check. Every other key goes
     * through checkSelectMember, which stops on multiple rows and on zero rows outside the entity
     * dimension. The field is an instance set, so a subclass can add keys.
     */
    protected Set<String> noControlButtons = new HashSet<String>(Arrays.asList("baritemdel", "baritemsysimp",
            "baritemmember","setmapping", "baritemaddscheme",
            "baritemrefresh", "baritemrefresh", "definedproperty", "enumtype", "barorgview", "baraccview", "barimportcc",
            "barexportcc",
            "barsycn", "newenumtype", "dimensionmodifylog", "syncmember", "lastImportView", "introducesynchro","baritemaddshare",
            "adddifprocess", "showconfig", CUSTOM_PRO_TMP, CUSTOM_PRO_IMP, "memreferreport","newenum", "stagesetting","baritempackup","baritemexpend","fastImport"));

    /**
     * Member entities whose preset members (issysmember = 1) may neither move nor be swapped with
     * in moveUpMember and moveDownMember.
     */
    private static final List NOT_ALLOW_MOVE = Lists.newArrayList(new String[] {"bcm_fymembertree", "bcm_periodmembertree",
            "bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
            "bcm_changetypemembertree","bcm_icmembertree"});

    /**
     * Dimension numbers whose names systemImport lists, in dseq order, in the message that refuses
     * import for other system dimensions.
     */
    private static final String[] number = {"Entity","Account", "Currency", "Scenario"};

    /**
     * 注册界面控件的事件监听
     * 
     */
    @Override
    public void initialize() {
        // Only wires listeners and sets defaults here; afterCreateNewData builds the dimension
        // tree and the member data.
        addItemClickListeners("toolbarap");// 添加工具栏的事件监听器
        TreeView tree = this.getView().getControl(treeviewap);
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        BillList billlistap = this.getView().getControl(billlistap_com);
        // Gives the flat list a member entity before any dimension is clicked, so
        // setBillListFormId always has a source to map.
        if (this.getPageCache().get(PRE_SOURCE) == null) {
            this.getPageCache().put(PRE_SOURCE, "bcm_entitymembertree");
        }

        // The bill form id is set only when empty; after that the dimension tree click switches it
        // for each dimension.
        if (StringUtils.isEmpty(billlistap.getBillFormId())) {
            setBillListFormId();
        }
        this.getView().setVisible(true, "enumtype");
        // When the CMMeta feature is on, the scheme-creation and mapping buttons stay hidden for
        // the life of the page.
        boolean hasFeatureInCm = BlackListUtils.hasFeatureInCm("CMMeta");
        if(hasFeatureInCm) {
            this.getView().setVisible(false, "baritemaddscheme", "setmapping");
        }

        // Hyperlinks in the tree grid go to hyperLinkClick, which opens the member form.
        treeEntry.addHyperClickListener(this);

        addClickListeners("btnadd", "btndel", "btnedit", "imageup", "imagedown", "btnaddgroup", "btneditgroup",
                "btndelgroup", "dimup", "dimdown");
        // Dimension tree click: the page-cache values written here (isExtDim, presource,
        // dimensionnumber, memberform) must be in place before treeOnClick rebuilds the member
        // view at the end.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();

                // With no focused node, only treeOnClick runs, and it falls back to the dimension
                // id already in the page cache.
                if (state.getFocusNode() != null) {
                    String dimensionKeyID = state.getFocusNode().get(ID).toString();
                    DynamicObject dimension = getDimension(dimensionKeyID);
                    // A row in bcm_dimension_ext with the dimension's id marks an extension
                    // dimension; those keep the current flat-list entity.
                    boolean isExtDim = QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID);
                    if (isExtDim) {
                        getPageCache().put("isExtDim", Boolean.TRUE.toString());
                    } else {
                        getPageCache().put("isExtDim", Boolean.FALSE.toString());
                        getPageCache().put("presource", dimension.getString("membermodel"));
                        setBillListFormId();
                    }
                    String dimensionNumber = dimension.getString("number");
                    getPageCache().put("dimensionnumber", dimensionNumber);
                    // The IC dimension first makes sure its ICO entity node exists, then forces
                    // both the memberform and entity page-cache keys to the IC tree.
                    if ("InternalCompany".equals(dimensionNumber)) {
                        DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
                        getPageCache().put("memberform", "bcm_icmembertree");
                        getPageCache().put("entity", "bcm_icmembertree");
                    } else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)) {
                        DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
                    }
                    // Hides introduce-sync for Year, Period and ChangeType and shows it for every
                    // other dimension.
                    if ("Year".equals(dimensionNumber) || "Period".equals(dimensionNumber)
                            || "ChangeType".equals(dimensionNumber)) {
                        getView().setVisible(false, "introducesynchro");
                    } else {
                        getView().setVisible(true, "introducesynchro");
                    }
                    //流程，定义增加差异处理组
                    if("Process".equals(dimensionNumber)){
                        getView().setVisible(true, "adddifprocess");
                    } else {
                        getView().setVisible(false, "adddifprocess");
                    }
                    //期间维度，根据模型参数判断是否开启调整期
                    if("Period".equals(dimensionNumber)){
                        getView().setVisible(
                                ConfigServiceHelper.getBoolParam(getModelId(), "isOpenAdjust"),
                                "addadjust");
                    } else {
                        getView().setVisible(false, "addadjust");
                    }
                    // Fills the business change type combo for the entity dimension.
                    if("Entity".equals(dimensionNumber)){
                        DimensionUtil.initBizChangeType(getModelId(), (ComboEdit) getControl("bizchangetype"));
                    }

                    // Dimension up and down buttons appear only on user-defined dimensions that
                    // are not extension dimensions.
                    if(!isExtDim && "bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))) {
                        getView().setVisible(true, "dimup", "dimdown");
                    } else {
                        getView().setVisible(false, "dimup", "dimdown");
                    }

                    // Exactly one of the two enum buttons is visible, chosen by the isOpenNewEnum
                    // model parameter.
                    boolean isOpenNewEnum = ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum");
                    getView().setVisible(isOpenNewEnum,"newenum");
                    getView().setVisible(!isOpenNewEnum,"newenumtype");

                    getView().setVisible(ApplicationTypeEnum.CM == getApplicationType(),"stagesetting");

                }
                // Runs for every click, focused or not, and rebuilds the member view for the
                // chosen dimension.
                treeOnClick(tree);

            }
        });

        // A negative row index means no data row was clicked, so the button state is left as it
        // is.
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                if (evt.getRow() >= 0) {
                    resetUIStatusOnEntryClick(evt);
                }
            }
        });
        
        // A cell click refreshes the scheme-dependent button state, then loads that row's
        // children; queryTreeNodeChildren returns early when the children are already in the grid.
        treeEntry.addCellClickListener(evt->{
            setStatusOfBaritem();
            queryTreeNodeChildren(evt);
        });

        // Enter in the search box starts a forward search from the current row.
        Search se = this.getControl("searchap");
        se.addEnterListener(enterEvent -> {
            searchEnterLister(treeEntry, enterEvent);
        });

        // Scheme tree clicks rebuild the member grid for the focused scheme node.
        TreeView cslTree = this.getView().getControl(cslschemetree);
        cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                cslTreeNodeClick(cslTree);
            }
        });

        //层级关系列表超链监听
        billlistap.addHyperClickListener(e->{
            // Re-queries the clicked member for its number and parent number, which the list row
            // does not hold. isShare is false because the list filter already drops share members.
            long id = (Long)billlistap.getFocusRowPkId();
            DynamicObject curMember =
                    QueryServiceHelper.queryOne(billlistap.getEntityId(), "id,number,name,parent.number,longnumber",
                            new QFilter[] {new QFilter("id", "in", new long[] {id})});
            onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"),false);
        });
        //层级关系列表过滤监听
        billlistap.addSetFilterListener(event->{
            // Every flat-list query is limited to the current model and drops share members.
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            event.getQFilters().add(qf);
            // The user-defined list adds the focused dimension, since several dimensions share
            // that entity; entity members sort by scheme, level and dseq, all others by level,
            // parent number and dseq.
            if ("bcm_userdefinedmembertree".equals(billlistap.getEntityId())){
                //因为自定义维度页面散开了，所以查询条件需要加上维度
                String dimensionKeyID = tree.getTreeState().getFocusNode().get(ID).toString();
                event.getQFilters().add(new QFilter("dimension", "=", Long.parseLong(dimensionKeyID)));
            } else if ("bcm_entitymembertree".equals(billlistap.getEntityId())) {
                //默认排序，按方案、层级排序
                event.setOrderBy("cslscheme.id, level, dseq");
            } else {
                //默认排序，按父级进行排序
                event.setOrderBy("level, parent.number, dseq");
            }
        });
        billlistap.addPackageDataListener(e -> {
            // The dimension id comes from the page cache, so a dimension must already be selected;
            // the strategy picked by list entity fills the dimension-specific columns of each row.
            DimensionListContext ctx = new DimensionListContext(e, getModelId(), Long.parseLong(getPageCache().get(dimensionCacheKey)));

            DimensionListStrategy.getDimMemberListStrategy(billlistap.getEntityId()).setValueOfDimField(ctx);
        });
        billlistap.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billlistap.addCreateListColumnsListener(this::beforeCreateListColumns);

        // Second list, used in tree_table mode for user-defined dimensions; it gets the same data
        // and hyperlink handling as the flat list.
        BillList billlistaptt = this.getView().getControl(BILLLISTAP_TT);

        //层级关系列表过滤监听
        billlistaptt.addSetFilterListener(event -> {
            // The filter comes from the focused node of the node tree and the include-subordinates
            // checkbox.
            QFilter qf = getTtFilters();
            event.getQFilters().add(qf);
            event.setOrderBy("level, parent.number, dseq");
        });

        // 层级关系列表超链监听
        billlistaptt.addHyperClickListener(e -> {
            // Same lookup as the flat-list hyperlink: re-reads number and parent number for the
            // clicked id and opens the member as stored.
            long id = (Long)billlistaptt.getFocusRowPkId();
            DynamicObject curMember = QueryServiceHelper.queryOne(billlistaptt.getEntityId(), "id,number,name,parent.number,longnumber",
                new QFilter[] { new QFilter("id", "in", new long[] { id }) });
            onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"), false);
        });

        billlistaptt.addPackageDataListener(e -> {
            DimensionListContext ctx = new DimensionListContext(e, getModelId(), Long.parseLong(getPageCache().get(dimensionCacheKey)));
            DimensionListStrategy.getDimMemberListStrategy(billlistaptt.getEntityId()).setValueOfDimField(ctx);
        });

        billlistaptt.addCreateListDataProviderListener(evt->{
            beforeCreateListDataProvider(evt);
        });

        // Clicks on the tree_table node tree cache the node id and refresh billlistaptt.
        TreeView memTree = this.getView().getControl(TREE_VIEW_AP_NODE);
        memTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClick(memTree);
            }
        });

    }

    public DynamicObject getDimension(String dimId){
        // Reads the dimension through the MemberReader cache; userDefinedDimUpAndDown clears that
        // cache after changing dseq.
        return MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
    }

    /**
     * 监听许多按钮的事件
     * 
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Stops every button when no model is chosen; KEY_MODEL_ID stays empty or "0" until
        // afterCreateNewData or a model change stores one.
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
                || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }

        // Later branches compare this key; the first two compare the Button's key again, which is
        // the same value.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            /** 增加维度判断是否显示绑定界面 */
            if ("btnadd".equals(((Button)evt.getSource()).getKey())) {
                // Adding a dimension first shows the irreversible-action confirmation;
                // confirmCallBack opens the form on Yes.
                addNewDimConfirm("addnewdim_confirm_two");
            }
            /** 编辑维度显示编辑界面 */
            else if ("btnedit".equals(((Button)evt.getSource()).getKey())) {
                // Opens the cached dimension in edit status; the dimenRefreshKey close callback
                // rebuilds the dimension tree and reloads its members.
                String nodeID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(nodeID);
                showParameter.setFormId("bcm_dimension");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("维度 - 编辑", "DimensionDisplayList_10", "fi-bcm-formplugin", new Object[0]));
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
            else if (btnaddgroup.equals(key)) {
                addCslSchemeGroup();
            }
            else if (btneditgroup.equals(key)){
                editCslSchemeGroup();
            }
            else if ("imageup".equals(key)) {
                // Previous match: searchType -1 steps back through the matches of the cached
                // search.
                if (StringUtils.isEmpty(getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                String text = getPageCache().get("search");
                dimensionMemberSearchAndUpdateShowView(text, -1);
            }
            else if ("imagedown".equals(key)) {
                if (StringUtils.isEmpty(getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }

                // Before the next match, the current row's member id and row index are stored as
                // lastsearch and lastselect, then the search steps forward with searchType 1.
                TreeEntryGrid treeEntry = this.getControl(treeentryentity);
                Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
                String text = getPageCache().get("search");
                if (StringUtils.isNotEmpty(text)) {
                    getPageCache().put("lastsearch", selectPk.toString());
                    getPageCache().put("lastselect", selectRow+"");
                    dimensionMemberSearchAndUpdateShowView(text, 1);
                }
            } else if ("dimup".equals(key) || "dimdown".equals(key)) {
                userDefinedDimUpAndDown(key);
            }
        }
    }

    /**
     * 维度上下移
     *
     * @param key 上-dimup；下-dimdown；
     */
    private void userDefinedDimUpAndDown(String key) {
        // Reloads every dimension of the model in dseq order, swaps one dseq pair, then rebuilds
        // the tree with focus mode E so the same dimension stays focused.
        long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObject[] dimDys = BusinessDataServiceHelper.load("bcm_dimension", "id, number, membermodel, dseq",
            qf.toArray(), "dseq");
        if (dimDys.length == 0) {
            log.error("dimDys is null");
            return;
        }
        if ("dimup".equals(key)) {
            moveUpDim(dimDys);
        } else {
            moveDownDim(dimDys);
        }
        TreeView tree = this.getView().getControl(treeviewap);
        tree.deleteAllNodes();
        searchDimension(EnumTime.E, String.valueOf(modelId));
        // Cached dimension objects under the getDimensionDynById- prefix still carry the old dseq,
        // so they are dropped after the save.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("getDimensionDynById-");
    }

    /**
     * 维度上移
     *
     * @param dimDys 维度dys
     */
    private void moveUpDim(DynamicObject[] dimDys) {
        // Walks the dseq-ordered array to the selected dimension and swaps dseq with the one
        // before it. Example: previous dseq 4, selected dseq 5, so the selected gets 4 and the
        // previous gets 5.
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        int selectedDimSeq = 0;
        List<DynamicObject> waitDys = new ArrayList<>(2);
        int i = 0;
        while (i < dimDys.length) {

            if (dimId != dimDys[i].getLong("id")) {
                i++;
                continue;
            }
            selectedDimSeq = dimDys[i].getInt("dseq");
            DynamicObject preDim = dimDys[i - 1];
            String entityName = preDim.getString("membermodel");
            // 仅自定义维度可调整顺序。
            if (!"bcm_userdefinedmembertree".equals(entityName)) {
                getView().showTipNotification(ResManager.loadKDString("仅自定义维度可调整顺序。", "DimensionDisplayList_215",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int preDseq = preDim.getInt("dseq");
            preDim.set("dseq", selectedDimSeq);
            dimDys[i].set("dseq", preDseq);
            waitDys.add(preDim);
            waitDys.add(dimDys[i]);
            break;
        }
        // Both rows are saved together; when the loop found nothing, no save is made.
        if ( waitDys.size() > 0) {
            SaveServiceHelper.save(waitDys.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 维度下移
     *
     * @param dimDys 维度dys
     */
    private void moveDownDim(DynamicObject[] dimDys) {
        // Swaps dseq with the first dimension in the array whose dseq is larger, that is the next
        // one in order. Example: selected 5, next 7, so the selected gets 7 and the next gets 5.
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));

        int selectedDimSeq = 0;
        Optional<DynamicObject> selectedDyOp = Arrays.stream(dimDys).filter(x -> dimId == x.getLong("id")).findFirst();
        if (selectedDyOp.isPresent()) {
            List<DynamicObject> waitDys = new ArrayList<>(2);
            DynamicObject selectedDy = selectedDyOp.get();
            selectedDimSeq = selectedDy.getInt("dseq");
            for (DynamicObject dimDy : dimDys) {
                int nextDseq = dimDy.getInt("dseq");
                if (selectedDimSeq < dimDy.getInt("dseq")) {
                    dimDy.set("dseq", selectedDimSeq);
                    selectedDy.set("dseq", nextDseq);
                    waitDys.add(dimDy);
                    waitDys.add(selectedDy);
                    break;
                }
            }
            if ( waitDys.size() > 0) {
                DynamicObject[] array = waitDys.toArray(new DynamicObject[0]);
                SaveServiceHelper.save(array);
            } else {
                getView().showTipNotification(ResManager.loadKDString("仅自定义维度可调整顺序。", "DimensionDisplayList_215",
                    "fi-bcm-formplugin", new Object[0]));
            }
        }
    }



	private void addNewDimConfirm(String confirmCallBack) {
		
		// The detail text explains the design rule for grouping base data into one dimension; it
		// is shown under the main warning.
		String detailMsg = ResManager.loadKDString("维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。"
				, "DimensionDisplayList_11", "fi-bcm-formplugin");
		// OK/Cancel box whose callback id is chosen by the caller; confirmCallBack acts on
		// "addnewdim_confirm_two".
		getView().showConfirm(ResManager.loadKDString("在确认新增维度之前，请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。",
				"DimensionDisplayList_12", "fi-bcm-formplugin"), detailMsg, MessageBoxOptions.OKCancel,
				ConfirmTypes.Default, new ConfirmCallBackListener(confirmCallBack, this));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String key = evt.getItemKey();
		// 必须要选择模型
		long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
		if (modelId == 0) {
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}

		// System import, import, cut and paste need a valid view node when the dimension uses
		// scheme views; checkCslSchemeOp shows its own tip and returns false otherwise.
		if(Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste")
				.contains(key)) {
			// 检查当前合并方案是否允许操作
			String entityNumber = getPageCache().get(memberformCacheKey);
			String cslSchemeId = getPageCache().get("csltreenodeclick");
			if (!checkCslSchemeOp(entityNumber, cslSchemeId, null)) {
				return;
			}
		}
		
		// Read once here; the selection check below and several handlers depend on it.
		List<Long> selectMembers = getSelectMembers();
		// 不在免控按钮中的操作需要选择对应成员
		if (!noControlButtons.contains(key) && checkSelectMember(selectMembers)) {
			return;
		}
		Boolean isLG = false;
		Boolean isFin = false;
		// 同步成员 公共参数
		Map<String, Object> param = new HashMap<>(16);
		// syncmember builds its service parameters here (model shownumber and dimension number of
		// the focused tree node) and executes in the switch below.
		if("syncmember".equals(key)){
			DynamicObject model = (DynamicObject) getModel().getValue("model");
			String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
			// The model type decides which sync services are allowed; only the LG and FIN types
			// pass the switch.
			isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
			isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
			TreeView tv = this.getControl("treeviewap");
			/* 获取当前选中的节点信息 */
			String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();

			QFilter qf = new QFilter("id", "=", dimensionKeyID);

			DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", qf.toArray());
			String dimensionNum = dimension.getString("number");
			param.put("model", ((DynamicObject) this.getModel().getValue("model")).getString("shownumber"));
			param.put("dimension", dimensionNum);
		}else if("dimensionmodifylog".equals(key)){
			ListShowParameter parameter = new ListShowParameter();
			parameter.setFormId("bos_list");
			parameter.setBillFormId("bcm_dimensionmodifylog");
			parameter.setHasRight(true);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(new QFilter("model", "=", getModelId()));
			parameter.setListFilterParameter(listFilterParameter);
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
			getView().showForm(parameter);
		} else if("setmapping".equals(key)){
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("bcm_bdmapping");
			// 设置pageId
			parameter.setPageId(this.getView().getPageId() + "bcm_bdmapping");
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
			getView().showForm(parameter);
		}
		
		switch (key) {
		case "baritemaddsub":
		case "baritemaddlevel":
			addNew(key);
			break;
		case "baritemdel":
			deleteMember();
			break;
		case "baritemaddscheme":
			addScheme();
			break;
		case "baritemrefresh":// 刷新
			baritemrefresh();
			break;
		case "definedproperty":// 自定义
			definedproperty();
			break;
		// The exchange-rate entity view is refused for system import, import and export alike;
		// checkIsRate is true only for the Entity dimension with DefaultRateScheme focused.
		case  "baritemsysimp":
			if(checkIsRate()) {
				getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持系统导入。", 
						"DimensionDisplayList_15", "fi-bcm-formplugin"));
				break;
			}
			systemImport();
			break;
		case "newenumtype":// 枚举数据
			enumEvent();
			break;
		case "newenum":// 新建枚举
			newEnum();
			break;
		case "baritemcut":// 剪切
		case "baritempaste":// 粘贴
			memberCutAndPaste(key);
			break;
		case "baritemaddshare":// 共享
			addShare();
			break;
		case "baritempackup":
		case "baritemexpend":
			packAndExpend(key);
			break;
		case "datapermission":
			showMemberPermView();
			break;
		case "fastImport":
			fastImportIc();
			break;
		case "barimportcc":
			if(checkIsRate()) {
				getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导入。", 
						"DimensionDisplayList_16", "fi-bcm-formplugin"));
				break;
			}
			barimportcc();
			break;
		case "barsycn":
			sychDimMember();
			break;
		case "barexportcc":
			if(checkIsRate()) {
				getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", 
						"DimensionDisplayList_17", "fi-bcm-formplugin"));
				break;
			}
			barexportcc();
			break;
		case "barorgview":
			dimensionOrgView();
			break;
		case "baraccview":
			dimensionAccView();
			break;
		// Sync by member: the chosen member decides the callback id, and confirmCallBack maps it
		// to repairMemberAggFactor.
		case "barsycnbymember":// 按成员同步
			DynamicObject dim = this.getDimension();
			if(dim == null) {
				return;
			}
			String entityName = dim.getString("membermodel");
			String clickKey = "barsycnbymember";
			DynamicObject selectObj;
			// The IC dimension is shown in billlistap, so exactly one list row must be selected
			// there; other dimensions read the tree grid.
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
				//获取选择节点数据
				BillList billList = (BillList) this.getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if(selectedRows.size() != 1){
					this.getView().showTipNotification(ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18", "fi-bcm-formplugin"));
					return;
				}
				//查询是否叶子节点
				selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number",
						new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()). toArray());

			}else {
				DynamicObject member = DimensionUtils.getSelectMember("treeentryentity", this.getView());
				if(member == null) {
					return;
				}
				//查询是否叶子节点
				selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number",
						new QFilter("id", "=", member.getLong("id")).toArray());
			}
			if (selectObj != null){
				// A leaf member confirms under barsycnbymemberleaf, which repairs with isAll true;
				// a non-leaf member uses barsycnbymember, which repairs with isAll false.
				if(selectObj.getBoolean("isleaf")) {
					clickKey = "barsycnbymemberleaf";
				}else {
					clickKey = "barsycnbymember";
				}
			}

			// The message shows "number|name"; when the member lookup found nothing, both parts
			// print as null.
			String msg = String.format(
					ResManager.loadKDString("是否同步“%1$s”的动态计算？", "DimensionDisplayList_19", "fi-bcm-formplugin"),
					(selectObj != null ? selectObj.getString("number") : null) + "|" +
							(selectObj != null ? selectObj.getString("name") : null));
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait,
					new ConfirmCallBackListener(clickKey, this));
			break;
		case "syncmember":
			// Only LG or FIN model types may sync members; any other type throws a business
			// exception back to the client.
			if(!isLG && !isFin){
				throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20", "fi-bcm-formplugin"));
			}
			// A non-empty return is the error text of partly failed member syncs; an empty one
			// means full success.
			String errMsg = sysMainMember(isFin, isLG, param);
			if(StringUtils.isNotEmpty(errMsg)){
				String log = ResManager.loadKDString("同步成员部分失败。", "DimensionDisplayList_21", "fi-bcm-formplugin");
				OperationLogUtil.writeOperationLog(this.getView(), DimensionUtil.getOperationCreateandmodify(), log,
						this.getModelId());
			}else {
				this.getView().showMessage(ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin"));
				String log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23", "fi-bcm-formplugin");
				OperationLogUtil.writeOperationLog(this.getView(), DimensionUtil.getOperationCreateandmodify(), log,
						this.getModelId());
			}
			// Members are reloaded on both outcomes so that created or changed members appear.
			this.refreshMembers();
			if(StringUtils.isNotEmpty(errMsg)){
				// 截取前10000位
				if(errMsg.length()>10000){
					errMsg=errMsg.substring(0,10000);
				}
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("bcm_popup_windows");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCustomParam("info", errMsg);
				this.getView().showForm(parameter);
			}
			break;
		case "introducesynchro":
			//弹框提示引入同步
			getPageCache().put("introducesynchro", key);
			this.getView().showConfirm(ResManager.loadKDString("引入同步将会全量按照引入数据源去同步名称，确认是否执行？","DimensionDisplayList_213",  "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("introduceSynchro", this));
			break;
		case "lastImportView":
			showLastImportView();
			break;
		case "showconfig":
			openShowConfig();
			break;
		case "adddifprocess":
			// Creates the difference process members, then prepares the data-trace scheme; the log
			// entry is written only when members were created, but the refresh always runs.
			boolean added = PreDimensionUtil.createDifProcess(getView(), getModelId());
			DataTraceSchemeUtils.prepareScheme(getModelId(), true);
			//多语日志
			if (added) {
				OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge(
						"新增", "DimensionDisplayList_224", "fi-bcm-formplugin", "add");
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("合并差额成员生成成功。",
						"DimensionDisplayList_214", "fi-bcm-formplugin", null);
				writeMultiLangLog(opName, opDes);
			}
			refreshMembers();
			break;
			case "addadjust":
				addAdjustPeriod();
				break;
			case "memreferreport":
				showRrportOfMemberRefer();
				break;
			case "customprotmp":
				downloadCusProTmp();
				break;
			case "customproimp":
				downloadCusProImp();
				break;
			case "stagesetting":
				stageSetting();
				break;
			default:
				break;
			
		}
	}

	private void showLastImportView() {
		// Opens the last-import comparison list in a new tab, passing the cached dimension, model
		// and member entity, then writes a multilingual log entry.
		IFormView parentView = getView();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
		parameter.setCustomParam("modelId", String.valueOf(getModelId()));
		parameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
		parameter.setFormId("bcm_lastdimcomplist");
		parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
		parameter.setParentPageId(parentView.getPageId());
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, parameter);
		parentView.showForm(parameter);
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("最近导入预览",
				"DimensionDisplayList_225", "fi-bcm-formplugin", "recPreviewImport");
		OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("最近导入预览查看成功。",
				"DimensionDisplayList_226", "fi-bcm-formplugin", null);
		writeMultiLangLog(opName, opDes);
	}

	private void introduceSynchro() {
		// Runs the import sync for the selected dimension; the member entity comes from the
		// dimension number through DimEntityNumEnum.
		DynamicObject dim = getDimension();
		if (dim != null) {
			String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
			IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, getModelId());
			int count = introductionContext.doIntroduction();
			// The OLAP member cache is cleared, and the view refreshed, only when at least one
			// record changed; the log and the success tip always follow.
			if (count > 0) {
				// 清除当前维度的缓存
				String modelNumber = MemberReader.findModelNumberById(getModelId());
				// dimensionNum in the page cache is written by buildMemberTrees and
				// buildMembersData from the dimension's number.
				OlapServiceHelper.clearDimMemberCache(modelNumber, getPageCache().get("dimensionNum"));
				baritemrefresh();
			}
			//多语日志
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge(
					"引入同步", "DimensionDisplayList_224", "fi-bcm-formplugin", "introduceSync");
			OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%1$s同步完成，更新成功%2$s条记录。",
					"DimensionDisplayList_227", "fi-bcm-formplugin",
					OPDescMultiLangEnumBridge.genBridgeArgs(dim.getString("name"),String.valueOf(count)));
			writeMultiLangLog(opName, opDes);
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("同步完成，更新成功%s条记录。","DimensionDisplayList_27",  "fi-bcm-formplugin"), count));
		}
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String sysMainMember(Boolean isFin, Boolean isLG, Map param) {
		// Picks the remote sync method by dimension number. Account goes to addAccountMember on
		// FIN models; on LG models Account and Custom1 go to createAndUpdate; Entity and Currency
		// have their own methods. Any other dimension throws. The return is error text, empty or
		// null on success.
		String dimensionNum = (String) param.get("dimension");
		String errMsg = null;
		if(dimensionNum.equals("Entity")){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "syncEntityMember", new Object[] { param });
		}else if(dimensionNum.equals("Currency")){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addCurrencyMember", new Object[] { param });
		}else if(dimensionNum.equals("Account") && isFin){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addAccountMember", new Object[] { param });
		}else if(isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)){
			errMsg = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "createAndUpdate", new Object[] { param });
		}else{
			throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin"));
		}
		return errMsg;
	}

	private boolean checkIsRate() {
		// A dimension other than Entity is never the rate view; a missing dimension falls through
		// to the scheme check.
		DynamicObject selectDimensionDynamicObject = getDimension();
		if(selectDimensionDynamicObject != null &&!"Entity".equals(selectDimensionDynamicObject.getString("number"))) {
			return false;
		}
		String cslSchemeId = getPageCache().get("csltreenodeclick");
		// Looks up the model's DefaultRateScheme; the result is true only when the focused scheme
		// node id equals its id.
		QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model", "in", getModelId());
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[] { qf });
		if(dy != null && cslSchemeId != null ) {
			return dy.getString("id").equals(cslSchemeId);
		}
		return false;
	}

	private void fastImportIc() {
		//快速导入
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_icmemberimp");
		ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
		String listName = ResManager.loadKDString("往来组织", "InternalCompany", "fi-bcm-formplugin");
		AbsCommonImport.invokeOperation("bcm_icmemberimp", "kd.fi.bcm.formplugin.dimension.batchimp.DimensionFastImport", closeCallBack, getModelId(), typeEnum, this.getView(), listName);
	}

	/**
	 * 导入
	 * **/
	private void barimportcc() {
		// Import needs a member entity in the page cache, which a dimension click provides.
		String entityName = getPageCache().get(memberformCacheKey);
		if (entityName == null || entityName.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Dimensions whose hierarchy is shown by scheme views need a focused view; nodetype "0"
		// marks a category, which cannot take an import.
		boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
		if (displayCslOfHir) {
			String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
			if (StringUtils.isEmpty(focusNodeId)) {
				getView().showTipNotification(ResManager.loadKDString("请选择“维度视图”。", "DimensionDisplayList_230", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qf = new QFilter("id", "=", LongUtil.toLong(focusNodeId));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
			if (dynamicObject == null || "0".equals(dynamicObject.getString("nodetype"))) {
				getView().showTipNotification(ResManager.loadKDString("请选择“维度视图”。", "DimensionDisplayList_230", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// Import routing: the my-company tree first asks for confirmation, the listed entities,
		// the IC tree and the extension structure open the batch import form, and every other
		// entity is refused.
		if ("bcm_mycompanymembertree".equals(entityName)) {
			getView().showConfirm(ResManager.loadKDString("我方组织维度成员导入仅支持更新自定义属性，是否继续导入？", "DimensionDisplayList_234",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(
							"import_mycompany_confirm", this));
		} else if (importSupportedList.contains(entityName)) {
			invokeOperation();
		} else if (entityName.equals("bcm_icmembertree") || entityName.equals("bcm_structofextend")) {
			invokeOperation();
		} else {
			getView().showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void barexportcc() {
		// Export needs a member entity and a focused dimension node; the focused node id is passed
		// on as the dimension id.
		String entityName = getPageCache().get(memberformCacheKey);
		if (entityName == null || entityName.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		TreeView treeView = ((TreeView) this.getControl("treeviewap"));
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(focusNodeId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin", new Object[0]), 3000);
		} else {
			exportData(entityName, focusNodeId);
		}
	}

	private void exportData(String entityName, String focusNodeId) {
		String entityNameImp = "";
		Optional<DimensionExportTemEnum> dimExpTemEnumOp = DimensionExportTemEnum.getTmpNumberByEntityName(entityName);
		// Finds the preset import template for the entity; with no template, export is refused.
		List<Object> pkIds = getTemId(dimExpTemEnumOp, entityName);
		if (pkIds == null || pkIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
		} else {
			// get() cannot fail here, because getTemId returns null when the optional is empty.
			entityNameImp = dimExpTemEnumOp.get().getBizObject();
			boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(),LongUtil.toLong(focusNodeId));
			// In CM, entity dimensions and hierarchical views need a focused scheme node before
			// export.
			if (isCM()) {
				if ("bcm_entitymembertree".equals(entityName) || displayCslOfHir) {
					TreeView treeView = ((TreeView) this.getControl("cslschemetree"));
					if (Objects.isNull(treeView.getTreeState().getFocusNodeId())) {
						getView().showTipNotification(ResManager.loadKDString("请先选择“视图”或“分类”。", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}
			long modelId = this.getModelId();
			String schemeId = getCslId(modelId, entityName, displayCslOfHir);
			// The selection passed on decides the export scope; an empty list means the whole
			// dimension.
			List<Long> selectTreeNode = getSelectTreeNodeID("bcm_icmembertree".equals(entityName), modelId, LongUtil.toLong(schemeId), entityName, displayCslOfHir);
			exportMembers(modelId, schemeId, entityNameImp, entityName, selectTreeNode, (Long) pkIds.get(0), focusNodeId);
			// The success log is written only when the tree grid has rows.
			DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
			if (datas != null && !datas.isEmpty()) {
			OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]),
					this.getModelId());
			}
		}
	}

	private List<Long> getSelectTreeNodeID(boolean isIcDim, Long modelId, Long cslId, String entityName, boolean displayCslOfHir) {
		// Returns the member ids to export, read from the list for IC or user-defined tree_table
		// mode and otherwise from the tree grid. With no grid selection, a hierarchical view whose
		// focused node has a parent contributes every member node under the scheme. Otherwise the
		// list stays empty.
		List<Long> dynamicIds = new ArrayList<>(16);
		// IC dimension and the user-defined table view take the selection from the bill list
		if(isIcDim||("tree_table".equals(getPageCache().get("pageItem"))&&"bcm_userdefinedmembertree".equals(getPageCache().get(memberformCacheKey)))){
			BillList billlistap=isIcDim?this.getControl("billlistap"):this.getControl("billlistaptt");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			for(Object o:primaryKeyValues){
			   dynamicIds.add(LongUtil.toLong(o));
			}
			return dynamicIds;
		}
		TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
		// Selected grid rows map to member ids; rows with no entity behind them are skipped.
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows.length > 0) {
			for (int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
				if (entryRowEntity != null) {
					long id = entryRowEntity.getLong("id");
					dynamicIds.add(id);
				}
			}
		} else {
			Control cslSchemeTreeControl = this.getControl("cslschemetree");
			if (cslSchemeTreeControl != null) {
				Map<String, Object> focusNode = ((TreeView) cslSchemeTreeControl).getTreeState().getFocusNode();
				Object parent = null;
				if (focusNode != null) {
					parent = focusNode.get("parentid");
				}
				if (displayCslOfHir && parent != null && StringUtils.isNotEmpty(parent.toString())) {
					// Flattens the scheme's root-to-node map into one de-duplicated id set.
					// Example: {1: {5, 6}, 2: {6, 7}} gives 5, 6 and 7.
					Map<Long, Set<Long>> allMemberNodes = DimensionUtils.getAllMemberNodes(modelId, cslId, 0L, entityName, true);
					if (allMemberNodes.size() > 0) {
						dynamicIds.addAll(allMemberNodes.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
					}
				}
			}
		}
		return dynamicIds;
	}

	private boolean checkICOEntity() {
		// True only when the focused node of the treeleft control is the IC member numbered
		// ICOEntity; an empty focus gives false.
		TreeView treeleft = (TreeView)this.getControl("treeleft");
		String focusId = treeleft.getTreeState().getFocusNodeId();

		if (StringUtils.isEmpty(focusId)) {
			return false;
		}
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("id", "=", Long.valueOf(focusId)));
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
		String number = dy.getString("number");
		if ("ICOEntity".equals(number)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 刷新
	 * **/
	private void baritemrefresh() {
		// Clears the search state first, so old match positions do not point into the rebuilt
		// grid.
		deleteSearchCache();
		String entityName = getPageCache().get(memberformCacheKey);
		if (StringUtils.isEmpty(entityName)) {
			return;
		}
		// Drops any pending cut, so a paste after a refresh needs a new cut.
		this.getPageCache().put("cutmember", null);
		this.getPageCache().put("allcutmember", null);
		this.getView().setEnable(true, "baritemdel");
		// Marks the current request as a refresh for code called further down in the same thread.
		ThreadCache.put("isRefresh",true);
		// 表格视图下的组织、科目、自定义维度重建成员列表并禁用编辑按钮，其它情况刷新成员树
		if ("show_table".equals(getPageCache().get("pageItem"))
				&& ("bcm_entitymembertree".equals(entityName) || "bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName))) {
			buildMemberList();
			this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme",
					"baritemmove", "baritemap", "baritemdel");
			this.getView().setVisible(false, "barsycnbymember");
		} else {
			this.getView().setVisible(true, "barsycnbymember");
			refreshMembers();
		}
	}

	/**
	 * 维度自定义属性
	 */
	private void definedproperty() {
		// Opens the custom property editor for the cached dimension; nothing opens when the
		// dimension no longer loads.
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelid = getPageCache().get("KEY_MODEL_ID");
		String selectFields = "name";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = { fdimenId };
		DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
		if (dcs != null) {
			String dimensionName = dcs.getString("name");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_definedpropertyedit");
			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("dimensionID", dimensionID);
			showParameter.setCustomParam("KEY_MODEL_ID", modelid);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]),dimensionName));
			getView().showForm(showParameter);
		}
	}

	/**
	 * 新增共享方式创建共享数据
	 */
	private void addShare() {
		// The exchange-rate view cannot take new members.
		if(checkIsRate()){
			getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
			return ;
		}
		String modelId = getPageCache().get("KEY_MODEL_ID");
		String dimId = getPageCache().get(dimensionCacheKey);
		String entityName = getPageCache().get(memberformCacheKey);
		if (StringUtils.isNotEmpty(dimId)) {
			String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
			// These dimension numbers cannot get members by sharing.
			if ("Process".equals(dimNum) || "Currency".equals(dimNum)
					|| "InternalCompany".equals(dimNum) || "Scenario".equals(dimNum)
					|| "DataType".equals(dimNum) || "Actual".equals(dimNum)
					|| "MyCompany".equals(dimNum)) {
				getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。",
						"DimensionDisplayList_44", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			deleteSearchCache();
			FormShowParameter showParameter = new FormShowParameter();
			// Entity and open-view dimensions need a scheme: in CM the focused node must be a view
			// (nodetype other than 0), and in RPT the model's default scheme is used.
			if ("Entity".equals(dimNum) || DimensionUtils.isOpenDimView(LongUtil.toLong(dimId))) {
				if (isCM()) {
					String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
					if (Objects.isNull(focusNodeId)) {
						getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
					QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));
					DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
					if (scheme.getInt("nodetype") == 0) {
						getView().showTipNotification(ResManager.loadKDString("视图分类无法新增共享。",
								"DimensionDisplayList_46", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					showParameter.setCustomParam("cslscheme", focusNodeId);
				} else if (isRPT()) {
					String schemeId = String.valueOf(CslSchemeServiceHelper
							.getRptDefaultSchemeId(LongUtil.toLong(modelId).longValue()));
					showParameter.setCustomParam("cslscheme", schemeId);
				}
			}
			// Opens the share list in new mode; its dimenRefreshKey close callback rebuilds the
			// view.
			showParameter.setCustomParam("opType", "new");
			showParameter.setFormId("bcm_sharinglist");
			showParameter.setCustomParam("dimensionId", dimId);
			showParameter.setCustomParam("KEY_MODEL_ID", modelId);
			showParameter.setCustomParam("memberentity", entityName);
			showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
			showParameter.setCustomParam("dimensionnumber", dimNum);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
		}
	}

	// 上移和下移
	private void downAndUpMember(String key) {
		// Runs from beforeDoOperation for moveentryup and moveentrydown on the current grid row.
		int curIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
		DynamicObject dot = this.getModel().getEntryRowEntity("treeentryentity", curIndex);
		if (dot == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimNum = getPageCache().get("dimensionnumber");
		long modelId = getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		// Adjustment periods keep their place; PeriodUtils finds the node by number to read
		// isadjust.
		if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
			Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNum, dot.getString("number"));
			if (period.isPresent() && (Boolean) period.get().getProperty("isadjust")) {
				getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。",
						"DimensionDisplayList_202", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		String entityName = getPageCache().get(memberformCacheKey);
		long id = dot.getLong("id");
		DimNodeType nodeType = getCurrentRowNodeType();
		// Virtual share rows cannot move; getCurrentRowNodeType also reports SHARE_V when there is
		// no current row.
		if (nodeType == DimNodeType.SHARE_V) {
			getView().showTipNotification(
					ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean isMoved = false;
		if ("moveentryup".equals(key)) {
			isMoved = moveUpMember(entityName, id);
		} else if ("moveentrydown".equals(key)) {
			isMoved = moveDownMember(entityName, id);
		}
		// The move methods show their own tip on failure, so nothing more is done.
		if (!isMoved) {
			return;
		}
		refreshMembers();
		deleteSearchCache();
		// 选中当前选中项
		DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
		// 选中定位至移动位置上
		List<String> ids = new ArrayList<>();
		// After the reload, the moved member is found again by longnumber, because its row index
		// changed.
		for (DynamicObject obj : objs) {
			ids.add(obj.getString("longnumber"));
		}
		int fo = ids.indexOf(dot.getString("longnumber"));
		TreeEntryGrid tEntry = this.getControl("treeentryentity");
		tEntry.selectRows(fo);

		Long schemeId = 0l;
		// 更新维度变更时间并发出mq消息
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			if (isRPT()) {
				QFilter qf = new QFilter("number", "=", "DefaultScheme");
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
				schemeId = dynamicObject.getLong("id");
			} else {
				schemeId = LongUtil.toLong(getPageCache().get("csltreenodeclick"));
			}
		}
		DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId,
				MemberReader.getDimensionIdByNum(modelId, dimNum), "changetime");
		// Drops every common-cache entry that starts with the model number and publishes a message
		// so other nodes clear their member caches too.
		CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNum);
		MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, dimNum);
	}

	private void memberCutAndPaste(String key) {		
		// Cut stores the member and its subtree in the page cache; paste validates the target and
		// asks for confirmation. confirmCallBack does the move.
		List<Long> selectMembers = getSelectMembers();
		// 未选择行或选择了多行，不做处理
		if (checkSelectMember(selectMembers)) {
			return;
		}
		// 组织维度如果没有选择成员，return
		if (checkOrgSelect(selectMembers)) {
			return;
		}
		String dimId = getPageCache().get(dimensionCacheKey);
		String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
		Long selectMemberId = selectMembers.get(0);
		String entityName = getPageCache().get(memberformCacheKey);
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if ("baritemcut".equals(key)) {
			// 获取当前选中的树节点ID
			TreeView treeView = getControl("cslschemetree");
			Long schemeId = LongUtil.toLong(treeView.getTreeState().getFocusNodeId());

			DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", entityName,
					"", modelId,schemeId);
			// The cut check runs against the focused scheme; a non-empty message means the cut is
			// refused.
			String message=action.checkCutOperation(selectMemberId, schemeId);
			if(!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			// The cut set is the member followed by all of its descendants from the member cache;
			// the selected id sits at index 0.
			List<Long> memberIds = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId)
					.getAllChildren().stream().map(m -> m.getId()).collect(Collectors.toList());
			memberIds.add(0, selectMemberId);
			// 判断要剪切的维度节点的父级是否已共享至其他节点下
			IDNumberTreeNode parent = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
			// Refuses the cut when a share member anywhere in the model copies the cut member's
			// parent.
			if (QueryServiceHelper.exists(entityName,
					new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)),
							new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
							new QFilter("copyfrom", "=", parent.getParent().getId()) })) {
				getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。",
						"DimensionDisplayList_192", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<String> numbers = memberIds.stream()
					.map(id -> MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, id).getNumber())
					.collect(Collectors.toList());
			// Refuses the cut when the member or any descendant already has data in the
			// multidimensional store.
			if (DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(modelId), numbers, dimNum)) {
				getView().showTipNotification(
						ResManager.loadKDString("该维度成员或其下级成员已存在多维数据，剪切失败。", "DimensionDisplayList_49",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}
			getPageCache().put("cutmember", String.valueOf(selectMemberId));
			// 需要剪切的成员id和其下级成员
			String str = memberIds.toString();
			getPageCache().put("allcutmember", str.substring(1, str.length() - 1).replace(" ", ""));
			// The cut log is written asynchronously, so the click returns without waiting for it.
			BatchProcessHelper.handleAsync(()-> {
				// 剪切后增加日志记录
				SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, selectMemberId, getUserId(),
						DimMemberOperateTypeEnum.CUT);
			});
		} else if ("baritempaste".equals(key)) {
			IDNumberTreeNode pasteNode = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName,selectMemberId);
			DimemberBaseAction action = new DimemberBaseAction("", "", entityName, "", modelId);

			// The paste target must accept a child, checked as an add-sub on the target.
			String message = action.checkAddEnable(pasteNode.getNumber(), modelId, dimNum, entityName,
					"baritemaddsub", "", true);

			if (!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			String allMembers = getPageCache().get("allcutmember");
			if (StringUtils.isEmpty(allMembers)) {
				getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			// Checks the target against every cut id.
			message = action.checkPasteOperation(selectMemberId, allMembers.split(","));
			if (!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			// A leaf target that already has data cannot get children.
			if (pasteNode.isLeaf()&&DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(modelId),
					 Lists.newArrayList(pasteNode.getNumber()), dimNum)) {
				getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。",
						"DimensionDisplayList_51", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 粘贴目标成员id
			getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
			// Only stores the target id; the move runs in confirmCallBack under paste_comfirm.
			getView().showConfirm(
					ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？",
							"DimensionDisplayList_53", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
		}
	}

	private void pasteUpdate(String entityName, Long modelId, DynamicObject cutTree, DynamicObject pasteTree) {
		// 这里做的事情是将被剪切的成员移动到选中成员的下级上。
		long cutParentId = cutTree.getLong("parent.id");
		String cutParentNum = cutTree.getString("parent.number");
		String[] members = getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(members)).toArray(new Long[members.length]);
		// 将cutmember 放到粘贴成员下
		int oldLevel = cutTree.getInt("level");
		int pasteLevel = pasteTree.getInt("level") + 1;
		cutTree.set("parent", pasteTree);
		cutTree.set("level", pasteTree.getInt("level") + 1);
		cutTree.set("longnumber", pasteTree.getString("longnumber") + '!' + cutTree.getString("number"));
		// The moved member goes last among the target's children: the largest existing dseq plus
		// 1.
		cutTree.set("dseq", MemberServiceHelper.getMaxSeqByParent(entityName, modelId, pasteTree.getLong("id")) + 1);

		// 加载所有被移动的成员的信息，修改他们的层级和长编码。
		DynamicObject[] allMembers = BusinessDataServiceHelper.load(pks, cutTree.getDynamicObjectType());
		for (int i = 0; i < allMembers.length; i++) {
			// Replaces the freshly loaded copy of the cut member with the changed cutTree, so the
			// save writes the new parent, level and longnumber.
			if (allMembers[i].getLong("id") == cutTree.getLong("id")) {
				allMembers[i] = cutTree;
			} else {
				allMembers[i].set("level", pasteLevel + allMembers[i].getInt("level") - oldLevel);
				assemSysField(allMembers[i]);
				// Descendants take their longnumber from the already-updated cutTree, so cutTree
				// must be changed before this loop.
				setLongNumber(allMembers[i], cutTree);
			}
		}
		// The paste target now has children and is saved as a non-leaf.
		pasteTree.set("isleaf", 0);
		List<DynamicObject> saveMembers = new ArrayList<>(16);
		saveMembers.addAll(Arrays.asList(allMembers));
		saveMembers.add(pasteTree);
		String modelNum = MemberReader.findModelNumberById(modelId);
		String dimNum = getPageCache().get("dimensionNum");
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("parent.id", "=", Long.valueOf(cutParentId)));
		filter.and(new QFilter("id", "!=", Long.valueOf(cutTree.getLong("id"))));
		// 如果之前的父成员没有下级了，那么要将其修改为明细成员
		if (!QueryServiceHelper.exists(entityName, filter.toArray())) {
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(cutParentId, entityName);
			parent.set("isleaf", 1);
			saveMembers.add(parent);
		}
		// Save, OLAP rename and aggregation repair share one transaction; any failure marks
		// rollback and rethrows.
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				SaveServiceHelper.save(saveMembers.toArray(new DynamicObject[0]));
				// The entity dimension keeps a derived member per parent and child in OLAP, so the
				// old one is dropped and a new one is created under the paste target.
				if ("bcm_entitymembertree".equals(entityName)) {
					// 如果是组织表，还要同步多维库，即删除老实体成员，创建新实体成员
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum,
							OlapPresetHelper.getDeriveNum(cutTree, cutParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum,
							OlapPresetHelper.getDeriveNum(cutTree, pasteTree.getString("number")));
				}
				// 构建关系
				DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, true,
						Lists.newArrayList(pasteTree.getLong("id"), cutParentId));
				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private boolean checkOrgSelect(List<Long> selectMembers) {
		// Only the entity dimension needs this extra check; other dimensions already failed in
		// checkSelectMember when nothing was selected.
		DynamicObject dim = getDimension();
		if (dim != null) {
			String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
			if ("bcm_entitymembertree".equals(entityName)) {
				// 业务组织需要选中成员
				if (selectMembers.size() == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}

		return false;
	}

	private boolean checkSelectMember(List<Long> selectMembers) {
		// Returns true, meaning stop, after showing a tip. An empty selection passes only for the
		// entity dimension or when no dimension loads; more than one row always stops.
		if (selectMembers.size() == 0) {
			DynamicObject dim = getDimension();
			if (dim != null) {
				String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
				if ("bcm_entitymembertree".equals(entityName)) {
					return false;
				}
				getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
						"fi-bcm-formplugin", new Object[0]));
				return true;
			}
		} else if (selectMembers.size() > 1) {
			// 选择多个行时不支持该操作
			getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54",
					"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private void enumEvent() {
			// Only account, scenario and change type dimensions, or any non-system dimension, may
			// open the enum editor; other system dimensions are refused.
			long modelId = getModelId();
			String dimID = getPageCache().get(dimensionCacheKey);
			QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimID));
			DynamicObject dimDoc = QueryServiceHelper.queryOne("bcm_dimension",
					"name,number,issysdimension",
					filter.toArray());
			boolean isSysDimension = dimDoc.getBoolean("issysdimension");
			String dimName = dimDoc.getString("name");
			String dimNum = dimDoc.getString("number");
			if (!DimTypesEnum.ACCOUNT.getNumber().equals(dimNum)
					&& !DimTypesEnum.SCENARIO.getNumber().equals(dimNum)
							&& !DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum)
							&& isSysDimension) {
				// 只有"科目"、"情景"和"变动类型"、自定义维度和"拓展维"可以使用
				getView().showTipNotification(
						ResManager.loadKDString("只有“科目”、“情景”、“变动类型”、“自定义维度”和“拓展维”可以使用枚举。",
								"DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_enumedit");
			showParameter.setCustomParam("dimensionName", dimName);
			showParameter.setCustomParam("dimensionID", dimID);
			showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55",
					"fi-bcm-formplugin", new Object[0]), dimName));
			getView().showForm(showParameter);
		
	}

    private void systemImport() {
        // System import for the cached dimension: checks which dimensions allow it, picks the
        // import form by dimension number, and opens it modally with a dimenMemRefreshKey close
        // callback.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        /** 模型id */
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        final String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", LongUtil
                .toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper
                .query("bcm_dimension", selectFields, filters);
        // Loads the allowed system dimensions by number only to name them, in dseq order, in the
        // refusal tip.
        QFilter fdimennum = new QFilter("number", "in", number);
        QFilter fmodel = new QFilter("model", "=",
                LongUtil.toLong(modelID));
        QFilter[] numfilters = new QFilter[]{fmodel, fdimennum};
        // 获取多维度操作时可以操作的维度
        DynamicObjectCollection dcsCheck = QueryServiceHelper.query(
                this.getClass().getName(), "bcm_dimension", selectFields,
                numfilters, "dseq");
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = (dcs.get(0))
                    .getString("name");
            String dimensionNumber = (dcs.get(0))
                    .getString("number");
            Boolean issysdimension = (dcs.get(0))
                    .getBoolean("issysdimension");
            // 提示
            StringBuffer checkNames = new StringBuffer();
            //只有科目、数据类型、组织、币种、外部组织、场景维度及自定义维度才允许系统导入成员
            if (issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber) && !PresetConstant.DATATYPE_DIM.equals(dimensionNumber) && !PresetConstant.ENTITY_DIM.equals(dimensionNumber)
                    && !PresetConstant.CURRENCY_DIM.equals(dimensionNumber) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !PresetConstant.SCENE_DIM.equals(dimensionNumber)){
                for (DynamicObject dim : dcsCheck) {
                    if (checkNames.length() > 0) {
                        checkNames.append('、');
                    }
                    checkNames.append(dim.getString("name"));
                }
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有“%s”、外部组织以及自定义维度可以通过系统导入创建成员。", "DimensionDisplayList_184", "fi-bcm-formplugin", new Object[0]), checkNames));
                return;
            }
            // For the IC dimension, import is allowed only while ICOEntity is focused in the
            // treeleft control.
            if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !checkICOEntity()){
                getView().showTipNotification(
                        ResManager.loadKDString("仅外部组织支持系统引入。", "DimensionDisplayList_183", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 维度成员存储模型
            String membermodel = (dcs.get(0))
                    .getString("membermodel");
            FormShowParameter showParameter = new FormShowParameter();
            // 科目
            if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_account");
            }
            // 实体系统导入
            else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)){
                showParameter.setFormId("bcm_import_org");
                if(isCM()){
                    // In CM, the focused view comes from the scheme tree, or else from the cached
                    // csltreenodeclick; it must be a view (nodetype 1) and a legal view.
                    String focusNodeId = ((TreeView)this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                    if(Objects.isNull(focusNodeId)){
                        focusNodeId = this.getPageCache().get("csltreenodeclick");
                    }
                    if(Objects.isNull(focusNodeId)){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45",
                                        "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype, islegalorgview", qf.toArray());
                    if(scheme.getInt("nodetype") == 0){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("组织视图分类不能导入组织。", "DimensionDisplayList_58",
                                        "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    if (!scheme.getBoolean("islegalorgview")){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("非法定视图不能导入组织",
                                        "DimensionDisplayList_209", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    showParameter.setCustomParam("schemeid", focusNodeId);
                } else if (isRPT()){
                    String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
                    showParameter.setCustomParam("schemeid", schemeId);
                }
            }
            // 币种
            else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)) {
                // Currency opens the currency F7 picker instead of a form; the picked rows come
                // back to closedCallBack under the bdcurrency action id.
                BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                return;
            }
            // 场景
            else if (PresetConstant.SCENE_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_scenario");
            }
            // Non-system dimensions always use the user-defined import form, overriding any form
            // chosen above.
            if (!issysdimension) {
                showParameter.setFormId("bcm_import_userdefinedmem");
            }
            deleteSearchCache();
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelID);
            // 标题设置为：系统导入-维度名称
            showParameter.setCaption(String.format(
                    ResManager.loadKDString("系统导入-%s", "DimensionDisplayList_59",
                            "fi-bcm-formplugin", new Object[0]), dimensionName));
            // Datatype
            if ("DataType".equals(dimensionNumber)) {
                // 数据类型系统导入
                showParameter.setFormId("bgmd_datatype_import");
                showParameter.setCaption(ResManager.loadKDString(
                        "系统导入-数据类型", "DimensionDisplayList_60",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // 外部往来组织导入
            if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_ico_entity");
                showParameter.setCaption(ResManager.loadKDString("系统导入-外部往来组织", "DimensionDisplayList_187",
                        "fi-bcm-formplugin", new Object[0]));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            // 弹出窗口的标识
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    protected void deleteMember() {
        // Deletion runs in stages: basic checks, reference checks, then a confirmation form whose
        // close callback (delete_close or delete_close_share) does the real delete.
        String dimensionId = getPageCache().get(dimensionCacheKey);
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() == 0 || StringUtils.isEmpty(dimensionId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        // OLAP data checks run unless the model parameter isSkipOlapCheck is on.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSkipOlapCheck");

        DynamicObject dimObj = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId));
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        DelMembContext ctx = new DelMembContext(modelId, entityName, LongUtil.toLong(dimensionId), dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(((TreeView)this.getControl("cslschemetree")).getTreeState().getFocusNodeId()));
        ctx.setOlapCheck(olapCheck);
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            getView().showTipNotification(errMsg);
            return;
        }

        // Expands the selection to every affected node id, descendants included; these ids and the
        // rows queried for them drive the reference checks.
        Set<String> list = DimensionUtils.getALLNodeIds(modelId, dimNum, entityName, selectMembers);
        String selectField = "id,number,longnumber,storagetype,name";
        // Entity members also need the inner-org flag and the parent's storage type.
        if("bcm_entitymembertree".equals(entityName)){
            selectField+=",isinnerorg,parent.storagetype";
        }
        List<Long> memberIds = LongUtil.toLongList(list);
        DynamicObjectCollection dys = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), selectField, new QFilter[]{new QFilter("id", "in", memberIds)});
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers = new ArrayList<>(128);
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());
        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long, String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy : dys) {
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");
            tipShowDys.add(dy);
            // Entity members under a non-share parent add their derived OLAP member number, built
            // from longnumber, for the reference check.
            if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(dy.getString("parent.storagetype"))){
                parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            }
            if (!StorageTypeEnum.isShare(storageType)) {
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName)
                    && dy.getBoolean("isinnerorg")) {
                internalCompanyMembers.add(number);
            }
        }
        // Drops reference results from a previous delete so the report does not show stale
        // entries; the check below writes them again through the context's page cache.
        clearQuotePageCache();
        // The selected ids are kept for the reference report and for share deletion, which run in
        // later requests.
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            // The reference check picks how to show a refusal: a report form whose close opens the
            // detailed report, a message box with the details, or a plain tip.
            if(MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())){
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                String deleteRefer = this.getPageCache().get("delete_refer");
                if (!StringUtils.isEmpty(deleteRefer)){
                    parameter.setCustomParam("delete_refer",deleteRefer);
                }
                parameter.setCaption(ResManager.loadKDString("维度操作提示","DimensionDisplayList_171",
                        "fi-bcm-formplugin",new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this,"dimension_quote_report"));
                getView().showForm(parameter);
                return;
            }
            if(MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())) {
                getView().showMessage(
                        ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206",
                                "fi-bcm-formplugin", new Object[0]), errMsg, MessageTypes.Default);
                return;
            }
            getView().showTipNotification(errMsg);
            return;
        }
        // All affected ids are cached for deleteMemberImpl, which runs after the user confirms.
        getPageCache().put("allMembers", SerializationUtils.toJsonString(list));
        // The node type of the current row alone picks the path: a share member deletes only share
        // nodes, a virtual node is refused, and a stored member gets the full delete.
        DimNodeType nodeType = getCurrentRowNodeType();
        if (nodeType == DimNodeType.SHARE_E) {
            // 该成员为共享成员,是否继续执行删除操作
            String title = ResManager.loadKDString(
                    "将会对以下成员及其所有下级共享成员执行删除操作，成员删除后会影响共享成员所在维度树的数据，但是不会删除对应的基本成员及数据，是否继续删除？",
                    "DimensionDisplayList_196", "fi-bcm-formplugin", new Object[0]);
            openDimDelTip(tipShowDys, title, "delete_close_share");
        } else if (nodeType == DimNodeType.SHARE_V) {
            getView()
                    .showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73",
                            "fi-bcm-formplugin", new Object[0]));
        } else {
            String title = ResManager.loadKDString(
                    "将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                    "DimensionDisplayList_75", "fi-bcm-formplugin", new Object[0]);
            openDimDelTip(tipShowDys, title, "delete_close");
        }
    }

    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        // Shows the rows to delete in a confirmation form; closedCallBack acts only when that form
        // returns Yes under the given action id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认",
                "DimensionDisplayList_193", "fi-bcm-formplugin", new Object[0]));
        // 弹出窗口的标识
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        // Returns true when the operation may go on. Only CM entity or open-view dimensions are
        // checked: a scheme id must be given, the scheme must exist, and it must be a view
        // (nodetype 1). For the entity tree the optional consumer then runs, and a business
        // exception from it becomes a tip and false.
        if(isCM() && ("bcm_entitymembertree".equals(entityNumber)
                ||DimensionUtils.isOpenDimView(LongUtil.toLong(getPageCache().get(DimensionDisplayList.dimensionCacheKey))))){
            if(cslSchemeId == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度视图。", "DimensionDisplayList_232",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            QFilter qf = new QFilter("id", "=", Long.parseLong(cslSchemeId));
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, nodetype", qf.toArray());
            if(cslScheme == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该维度视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_233",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (cslScheme.getInt("nodetype") != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度视图。", "DimensionDisplayList_232",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (cslSchemeConsumer != null && "bcm_entitymembertree".equals(entityNumber)) {
                try {
                    cslSchemeConsumer.accept(cslScheme);
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    private void addNew(String key) {
        // Adds a child or a sibling to the first selected member by opening the member entity's
        // form with the parent id, level and scheme as parameters.
        if (checkIsRate()) {
            getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMemberId = null;
        List<Long> selectMembers = getSelectMembers();
        if (!CollectionUtils.isEmpty(selectMembers)) {
            selectMemberId = selectMembers.get(0).toString();
        }
        String entityNumber = this.getPageCache().get(memberformCacheKey);
        String cslSchemeId = this.getPageCache().get("csltreenodeclick");
        // Two-slot array the scheme check may overwrite: slot 0 is the parent member id, slot 1
        // the action key.
        String[] exchangeTemp = new String[]{selectMemberId,key};
        if (addNewCheckCslScheme(entityNumber, cslSchemeId, exchangeTemp)) {
            return;
        }
        // Read back because an empty grid in a view switches to adding a child under the Entity
        // root.
        selectMemberId = exchangeTemp[0];
        key = exchangeTemp[1];
        if (StringUtils.isEmpty(selectMemberId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        // Adding a child under a member set as another member's controlling org throws here.
        if (key.equals("baritemaddsub")) {
            checkCtrlOrgNumber(dimensionID, selectMemberId);
        }
        if (!AccountMemberUtil.allowAddNew(key, selectMemberId, this.getPageCache().get("KEY_MODEL_ID"))) {
            String message = "baritemaddsub".equals(key) ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin", new Object[0]);
            getView().showTipNotification(message);
            return;
        }
        //取得当前维度的信息
        String selectFields = "name,number,memberform,membermodel,model.id,opendimview";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[1];
        filters[0] = fdimenId;
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String dimensionNumber = dcs.get(0).getString("number");
            String dimensionName = dcs.get(0).getString("name");
            String entityId = dcs.get(0).getString("membermodel");
            String modelId = dcs.get(0).getString("model.id");
            deleteSearchCache();
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            int selectIndex = 0;
            int[] selectIndexs = treeEntry.getSelectRows();
            if (selectIndexs != null && selectIndexs.length > 0) {
                selectIndex = selectIndexs[selectIndexs.length - 1];
            }
            // Adding a sibling to the first row of the entity dimension is refused; that row is
            // the single Entity root.
            if ("Entity".equals(dimensionNumber) && selectIndex == 0 && "baritemaddlevel".equals(key)) {
                getView().showTipNotification(
                        ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员。", "DimensionDisplayList_81", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // A leaf that already has data in the store cannot get children.
            if ("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)) {
                List<String> memberNums = new ArrayList<>(10);
                QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
                DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, "isleaf,number,name,storagetype", new QFilter[]{qcf});
                if (null != data && false == data.isEmpty()) {
                    data.forEach(oneData -> memberNums.add(oneData.getString("number")));
                    if (data.get(0).getBoolean("isleaf") && DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(modelId), memberNums, dimensionNumber)) {
                        getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
            action.setAppId(this.getView().getFormShowParameter().getAppId());
            String message = action.checkOpen(selectMemberId);
            if (!StringUtils.isEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            IDNumberTreeNode memberNode = MemberReader.findMemberById(Long.parseLong(modelId), entityNumber, Long.valueOf(Long.parseLong(selectMemberId)));
            // In CM, a share member of the entity tree is replaced by the member it copies, so the
            // new member goes under the stored member.
            selectMemberId = isCM() && "bcm_entitymembertree".equals(entityNumber) && StorageTypeEnum.SHARE == memberNode.getStorageType()
                    ? memberNode.getCopyfromId().toString() : selectMemberId;
            showParameter.setCustomParam("id", selectMemberId); //上一级id
            showParameter.setCustomParam("dimensionName", dimensionName); //维度名称
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);//模型
            showParameter.setCustomParam("actionName",key);
            showParameter.setCustomParam("dimensionId",dimensionID);
            showParameter.setCustomParam("pageid",getView().getPageId());
            Set<String> entityNames = DimensionConstant.openSchemeDims.stream().map(x -> x.getMemberTreemodel()).collect(Collectors.toSet());
            // The scheme is passed for CM or RPT entity trees, and for open-scheme dimensions
            // whose opendimview is on; && binds tighter than ||, so the opendimview test applies
            // only to the second case.
            if (((isCM()||isRPT()) && "bcm_entitymembertree".equals(entityNumber))
                    || entityNames.contains(entityNumber)
                    && dcs.get(0).getBoolean("opendimview")) {
                if (isRPT()) {
                    cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
                }
                showParameter.setCustomParam("cslscheme",cslSchemeId);
            }
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimensionName));
            selectFields = "level,number,issysmember,isleaf";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
            filters = new QFilter[1];
            filters[0] = fdimenId;

            dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
            if (dcs != null && dcs.size() == 1) {
                DimemberBaseAction daction = new DimemberBaseAction("", "", getPageCache().get(memberformCacheKey), "", getPageCache().get("KEY_MODEL_ID"));
                message = daction.checkAddEnable(dcs.get(0).getString("number"), modelId, dimensionNumber,
                        entityId, key,dcs.get(0).getString("issysmember"), false);
                // For audit trail in CM, only a preset leaf refuses a child; any other message
                // from checkAddEnable is cleared.
                if ("AuditTrail".equals(dimensionNumber) && isCM()) {
                    if (key.equals("baritemaddsub") && dcs.get(0).getBoolean("isleaf")
                            && dcs.get(0).getBoolean("issysmember")) {
                        message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85", "fi-bcm-formplugin", new Object[0]);

                    } else {
                        message = "";
                    }
                }
                if (!StringUtils.isEmpty(message)) {
                    getView().showTipNotification(message);
                    return;
                }
                //新成员的level
                int level = dcs.get(0).getInt("level");
                if ("baritemaddsub".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level + 1));
                } else if ("baritemaddlevel".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level));
                }
            }
            showParameter.setCustomParam("opType", "new");
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    private void addAdjustPeriod() {
        // Adds an adjustment period as a sibling of one selected standard month period, opening
        // the period form in new mode at that month's level.
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (selectMembers.size()>1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree","number,level",new QFilter[]{new QFilter("id","=",selectMembers.get(0))});
        if (!PeriodUtils.isStandardMonthPeriod(period.getString("number"))) {
            getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。", "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_periodmembertree");
        showParameter.setCustomParam("id", selectMembers.get(0).toString()); //上一级id
        showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID))); //维度名称
        showParameter.setCustomParam("entityId", "bcm_periodmembertree");
        showParameter.setCustomParam("KEY_MODEL_ID",String.valueOf(getModelId()));
        showParameter.setCustomParam("actionName","baritemaddlevel");
        showParameter.setCustomParam("dimensionId",dimensionID);
        showParameter.setCustomParam("pageid",getView().getPageId());
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID).longValue())));
        showParameter.setCustomParam("opType", "new");
        showParameter.setCustomParam("level",period.getString("level"));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp){
        // Returns true to stop the add. For the entity tree in an empty view the consumer either
        // refuses, when the scheme already has members (the user must refresh and pick a parent),
        // or takes the model's Entity root as the parent and forces an add-sub.
        return !checkCslSchemeOp(entityNumber, cslSchemeId, cslScheme -> {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            if (dyc == null || dyc.size() == 0) {
                if (QueryServiceHelper.exists(entityNumber, new QFilter("model", "=", Long.valueOf(getModelId()))
                        .and("cslscheme", "=", Long.valueOf(Long.parseLong(cslSchemeId))).toArray())) {
                    throw new KDBizException(ResManager.loadKDString("请刷新后先选择父级成员。", "DimensionDisplayList_231", "fi-bcm-formplugin", new Object[0]));
                }
                QFilter filter = new QFilter("number", "=", "Entity");
                filter.and("model", "=", Long.valueOf(getModelId()));
                DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
                if (root != null) {
                    exchangeTemp[0] = root.getString("id");
                    exchangeTemp[1] = "baritemaddsub";
                }
            }
        });
    }

    private void clearQuotePageCache(){
        // Removes the reference-check results written by the previous delete attempt.
        getPageCache().remove("bizRule");
        getPageCache().remove("convertDiff");
        getPageCache().remove("convertSetting");
    }

    protected void showMemberPermView() {
        // Opens member permissions in a new tab; for the entity dimension the scheme comes from
        // the CM scheme tree focus or the RPT default scheme.
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
        param.setFormId("bcm_memberperm_view");
        String modelId = getPageCache().get("KEY_MODEL_ID");
        param.setCustomParam("KEY_MODEL_ID",modelId);
        param.setCustomParam("dimensionId",getPageCache().get(dimensionCacheKey));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(),this.getView(),param);
        String entityName =  this.getPageCache().get(memberformCacheKey);
        if (entityName.equals("bcm_entitymembertree")) {
            if(isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                String schemeId = treeView.getTreeState().getFocusNodeId();
                if(!Objects.isNull(schemeId)){
                    param.setCustomParam("cslscheme",schemeId);
                }
            }else if (isRPT()) {
                long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
                param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
            }
        }
        this.getView().showForm(param);
    }

    private void refreshMembers(){
        // Rebuilds the grid for the cached dimension, then re-expands the rows that were open.
        // Each pass finds one row whose memberid was expanded, loads its children and rescans,
        // because inserted rows shift later indices. Example: A and its child B open; pass one
        // finds A at row 0, and B shows at row 3 for pass two.
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        int selectedRow = this.getModel().getEntryCurrentRowIndex("treeentryentity");//当前选中行
        // keepTree = true stops buildMemberTrees from collapsing the grid; it is set back to false
        // at the end.
        this.getPageCache().put("keepTree","true");//标记不用收起节点
        //记下已展开的节点，刷新后重新展开
        Object expandNodes = tEntry.getExpandNodes();
        Set<String> expandMembers = new HashSet<String>(16);
        if(expandNodes!=null){
            Set<String> expandIds = new HashSet<String>((Collection) expandNodes);
            DynamicObjectCollection entityObj = this.getModel().getEntryEntity("treeentryentity");
            entityObj.stream().filter(
                            obj ->
                                    expandIds.contains(obj.getString("id"))
                    )
                    .forEach(e->expandMembers.add(e.getString("memberid")));
         }
        TreeView tree = (TreeView)this.getView().getControl("treeviewap");
        String nodeID = this.getPageCache().get(dimensionCacheKey);
        // Simulates a click on the cached dimension node so the tree listener from initialize
        // rebuilds the grid.
        tree.treeNodeClick("root", nodeID);
        //重新展开
        List<Integer> expandRows = new ArrayList<>(10);
        TreeEntryGrid treeEntry =  this.getControl("treeentryentity");
        while(expandMembers.size()>0){
            List<Integer> rows = new ArrayList<>(10);
            DynamicObjectCollection entityObj = this.getModel().getEntryEntity("treeentryentity");
           for(int i=0 ;i<entityObj.size();i++ ){
               if(expandMembers.contains(entityObj.get(i).getString("memberid"))){
                   rows.add(i);
                   expandMembers.remove(entityObj.get(i).getString("memberid"));
                   break;
               }
           }
           // Stops when no remaining member is found, for example when a member was deleted.
           if(rows.size()==0){
              break;
           }
           for(Integer rid : rows){
               Map<String, Object> map = new HashMap<>(16);
               map.put("rowkey",rid);
               map.put("id",entityObj.get(rid).get("id"));
               treeEntry.loadChildrenData(map);
               expandRows.add(rid);
           }
        }
        if (expandRows.size()>0){
            int[] expandArray = new int[expandRows.size()];
            for(int i =0 ;i<expandRows.size();i++){
                expandArray[i]=expandRows.get(i);
            }
            treeEntry.setCollapse(true);
            treeEntry.expandOne(expandArray);
        }
        // Row 0 is not reselected, since building the grid already selects it.
        if(selectedRow!=0){
            treeEntry.selectRows(selectedRow,true);
        }
        this.getPageCache().put("keepTree","false");
        refreshButtonOnCurrentRow();//更改树后根据成员状态刷新按钮状态
    }

    private List<Long> getSelectMembers() {
        // Returns the selected member ids. IC dimensions read billlistap and user-defined
        // tree_table mode reads billlistaptt; every other view reads the tree grid, skipping rows
        // with no entity and returning an empty list when the grid has no data.
        IDataModel model = this.getModel();
        if ("bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))
                || ("tree_table".equals(this.getPageCache().get("pageItem"))
                    && "bcm_userdefinedmembertree".equals(this.getPageCache().get(memberformCacheKey)))) {
            BillList billList;
            if("bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))){
                billList = this.getControl("billlistap");
            }else {
                billList = this.getControl("billlistaptt");
            }
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return new ArrayList<>(10);
            }
            return selectedRows.stream()
                    .map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
        } else {
            TreeEntryGrid control = this.getControl("treeentryentity");
            int[] selectRows = control.getSelectRows();
            // 未选中行或分录无数据时返回空列表
            if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
                return new ArrayList<>(10);
            }
            // 过滤 selectRows，使其只包含非空行，并将其转换为 Long 值
            return Arrays.stream(selectRows)
                    .filter(f -> model.getEntryRowEntity("treeentryentity", f) != null)
                    .mapToLong(index -> (model.getEntryRowEntity("treeentryentity", index)).getLong("id"))
                    .boxed()
                    .collect(Collectors.toList());
        }
    }


    @Override
    public String getBizEntityNumber() {
        // Business entity this form plugin reports to its base class.
        return "bcm_dimension";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Dispatches confirmations by callback id; every branch acts only on Yes.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();

        if ("paste_comfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                long cutMemberId = LongUtil.toLong(getPageCache().get("cutmember"));
                long selectedPasteId = LongUtil.toLong(getPageCache().get("selectedpasteId"));
                long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
                long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
                String entityName = getPageCache().get(memberformCacheKey);

                // Both members are loaded before pasteUpdate changes cutMember's parent, level and
                // longnumber, so the two log calls see the values from before the move.
                DynamicObject cutMember = BusinessDataServiceHelper.loadSingle(cutMemberId, entityName);
                DynamicObject pasteMember = BusinessDataServiceHelper.loadSingle(selectedPasteId, entityName);

                writePasteOpLog(cutMember, pasteMember);
                // 记录操作描述
                SaveDimMemberHelper.savePasteMemberOperateLog(cutMember, pasteMember);
                pasteUpdate(entityName, modelId, cutMember, pasteMember);

                // 重新同步共享节点结构
                ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimId);

                refreshMembers();

                // The pending cut is cleared, so a second paste needs a new cut.
                getPageCache().put("cutmember", null);
                getPageCache().put("allcutmember", null);
                deleteSearchCache();

                Long schemeId = 0L;
                if ("bcm_entitymembertree".equals(entityName)) {// 实体
                    if (isRPT()) {
                        QFilter scheme = new QFilter("number", QCP.equals, "DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                                scheme.toArray());
                        schemeId = dynamicObject.getLong("id");
                    } else if (isCM()) {
                        schemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }
                DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
            }
        } else if ("barsycnbymember".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(false);
            }
        } else if ("barsycnbymemberleaf".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(true);
            }
        } else if ("addnewdim_confirm_two".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                // When DimensionUtil.isViable rejects the model, the tip reports the limit on
                // user-defined dimensions.
                if (DimensionUtil.isViable(getPageCache().get("KEY_MODEL_ID"))) {
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                    showParameter.setFormId("bcm_dimension");
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    showParameter.setCloseCallBack(closeCallBack);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCaption(
                            ResManager.loadKDString("自定义维度-新增", "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
                    getView().showForm(showParameter);
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("同体系内的自定义维度数不能大于6个。", "DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
                }
            }
        } else if ("introduceSynchro".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                introduceSynchro();
            }
        } else if ("import_mycompany_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                invokeOperation();
            }
        }

    }

    protected void writePasteOpLog(DynamicObject cutMember, DynamicObject pasteMember) {
        // Writes a multilingual paste log with the cut and target members' numbers and names.
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("粘贴", "DimensionDisplayList_228", "fi-bcm-formplugin", "paste");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%1$s %2$s”%3$s到“%4$s %5$s”下级，%6$s%7$s。", "DimensionDisplayList_189", "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{cutMember.getString("number"), cutMember.getString("name"), OpItemEnum.PASTE.getName(),
                        pasteMember.getString("number"), pasteMember.getString("name"), OpItemEnum.PASTE.getName(), ResultStatusEnum.SUCCESS.getName()}));
        writeMultiLangLog(opName, opDes);
    }

    private void repairMemberAggFactor(boolean isAll) {
        // Repairs aggregation for the selected members under a distributed lock per model and
        // dimension, so two users cannot sync the same dimension at once.
        DynamicObject dim = getDimension();
        if (dim == null) {
            return;
        }
        List<Long> parentIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        // IC members come from the billlistap selection, collecting all ids and names; other
        // dimensions take the one selected grid member.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            selectedRows.forEach(s -> {
                parentIds.add(Long.parseLong(s.getPrimaryKeyValue().toString()));
                sb.append(s.getName());
                sb.append(' ');
            });
        } else {
            DynamicObject member = DimensionUtils.getSelectMember("treeentryentity", getView());
            if (member != null) {
                parentIds.add(member.getLong("id"));
                sb.append(member.getString("name"));
            }
        }
        String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
        String dimNum = dim.getString("number");

        // Versioned scenarios are left out of a scenario sync.
        if (DimTypesEnum.SCENARIO.getNumber().equals(dimNum) && parentIds.size() > 0) {
            // 有选中记录时点击同步按钮过滤版本场景
            filterVersionScene(parentIds);
        }

        DLock lock = DLock.create("fi/bcm/DimensionDisplayList/SynchronousDynamicComputing/" + modelNum + "/" + dimNum);
        try (lock) {
            // When the lock is not free within the wait, a busy tip is shown and nothing is
            // synced.
            if (lock.tryLock(1000)) {
                try {
                    // Intercompany version dimensions run the batch slow-evolving sync; all others
                    // repair by parent, with isAll passed through.
                    if (ICVersionServiceHelper.isICVersion(getModelId(), dimNum)) {//如果内部交易版本 同步更新
                        ICVersionServiceHelper.batchSynchroMemberSlowEvolving(getModelId());
                    } else {
                        DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, isAll, parentIds);
                    }
                    sb.append(ResManager.loadKDString("同步成功。", "DimensionDisplayList_103", "fi-bcm-formplugin", new Object[0]));
                    getView().showSuccessNotification(sb.toString());
                    OperationLogUtil.writeOperationLog(DimensionUtil.getOperationSynchronousDynamicComputing(), ResManager.loadKDString("同步动态计算成功。", "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]),
                            getModelId(), dim.getString("membermodel"));
                } finally {
                    lock.unlock();
                }
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s正在同步动态计算。", "DimensionDisplayList_221", "fi-bcm-formplugin", new Object[0]), RequestContext.get().getUserName()));
            }
        }
    }

    private void filterVersionScene(List<Long> parentids) {
        // Removes the ids of every versioned scenario of the model from the list in place.
        QFilter qf = new QFilter("model", QCP.equals, getModelId());
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_scenemembertree", "id, isversioned", qf.toArray());
        if (CollectionUtils.isNotEmpty(results)) {
            List<Long> verIds = results.stream().filter(x -> x.getBoolean("isversioned")).map(x -> x.getLong("id")).collect(Collectors.toList());
            parentids.removeAll(verIds);
        }
    }

    private void deleteMemberImpl() {
        // Runs the confirmed delete for the ids cached in allMembers by deleteMember; an empty
        // cache does nothing.
        List<String> toDelMembers = SerializationUtils.fromJsonString(getPageCache().get("allMembers"), List.class);
        if (CollectionUtils.isEmpty(toDelMembers)) {
            return;
        }

        List<Long> ids = LongUtil.toLongList(toDelMembers);
        List<String> memberIds = new ArrayList<>(toDelMembers.size());
        Set<String> numbers = new HashSet<>(16);
        Set<String> rateAccountNum = new HashSet<>(16);
        Set<String> olapNumbers = new HashSet<>(16);
        long modelId = getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        Set<Long> deleteMemberIdsForLockScope = new HashSet<>(16);
        // Every step up to the change-time update runs in one transaction; any failure rolls back
        // and is rethrown as a business exception with the original message.
        try (TXHandle tx = TX.required()) {
            try {
                // 获取成员信息
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
                Map<Long, DynamicObject> memberMap = new HashMap<>(docs.size());
                docs.forEach(d -> {
                    memberMap.put(d.getLong("id"), d);
                });
                List<String> opDescriptions = new ArrayList<>(16);
                // Stored members collect their member field, number, log text and OLAP number;
                // share members are only tracked for OLAP.
                memberMap.forEach((k, member) -> {
                    String st = member.getString("storagetype");
                    String parentNumber = member.getString("parent.number");
                    if (!StorageTypeEnum.SHARE.index.equals(st)) {
                        memberIds.add(member.getString("member"));
                        String number1 = member.getString("number");
                        String name = member.getString("name");
                        numbers.add(number1);
                        deleteMemberIdsForLockScope.add(k);
                        opDescriptions.add(number1 + "  " + name);
                        olapNumbers.add(number1);
                        // 对应的olap还有派生的节点
                        if ("bcm_entitymembertree".equals(entityName)) {
                            olapNumbers.add(OlapPresetHelper.getDeriveNum(member, parentNumber));
                        }
                        // 删除含UserdefinedRate的科目时，同步删除对应的BOYUserdefinedRate科目
                        if ("bcm_accountmembertree".equals(entityName) && number1.contains("UserdefinedRate")
                                && number1.replace("UserdefinedRate", "").length() > 0) {
                            rateAccountNum.add("BOYUserdefinedRate" + number1.replace("UserdefinedRate", ""));
                        }
                        // 上级非共享的实体共享节点，删除其派生的olap节点
                    } else if ("bcm_entitymembertree".equals(entityName) && StorageTypeEnum.SHARE.index.equals(st) && !StorageTypeEnum.SHARE.index.equals(member.getString("parent.storagetype"))) {
                        olapNumbers.add(OlapPresetHelper.getDeriveNum(member, parentNumber));
                    }
                });
                // 删除数据
                DimensionUtil.deleteMembers(entityName, memberIds);
                // 实体成员需要删除分配实体及方案分配实体
                if ("bcm_entitymembertree".equals(getPageCache().get("entity"))) {
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
                }

                Set<String> lstreeparent = new HashSet<>(16);
                Set<String> memberTreeIds = new HashSet<>(16);
                // 获得这個維度下面所有的树节点关系
                List<Map<String, String>> allNodes = QueryTreenodeHelper.getallnode(entityName, String.valueOf(dimId), String.valueOf(modelId));

                // Finds every row carrying a deleted number, stored or share copy; user-defined
                // entities also filter by dimension, since they hold several dimensions.
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                filter.and("number", "in", numbers);
                if ("bcm_userdefinedmembertree".equals(entityName)) {
                    filter.and("dimension", QCP.equals, dimId);
                }
                DynamicObjectCollection docs2 = QueryServiceHelper.query(entityName, "id,parent,number", filter.toArray());
                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
                // Groups rows by number, so a number used by a stored member and a share copy
                // yields two rows, and both subtrees are deleted.
                docs2.forEach(d -> numberMap.put(d.getString("number"), d));
                for (String number : numbers) {
                    Collection<DynamicObject> dcs1 = numberMap.get(number);
                    if (dcs1 == null || dcs1.size() == 0) {
                        continue;
                    }
                    for (DynamicObject obj : dcs1) {
                        String treeid = obj.getString("id");

                        String treeparent = obj.getString("parent");

                        lstreeparent.add(treeparent);
                        Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, allNodes, new HashSet<>());
                        memberTreeIds.addAll(setchild);

                    }

                }
                // 删除相应的账户分配
                DimensionUtils.deleteAccountpart(memberTreeIds.toArray(), entityName);
                // 删除对应的BOYUserdefinedRate科目
                DimensionUtil.deleteAccountYA(rateAccountNum, modelNum, dimNum);
                // 成员删除日志记录(成员树)
                addDimensionChangeLog(memberTreeIds);
                // Tree rows are deleted only after the account parts, BOY accounts and change log
                // have used their ids.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), memberTreeIds.toArray());
                // 刷新上级非末级标识
                for (String ss : lstreeparent) {
                    updateParentIsLeafByParent(modelId, Long.parseLong(ss), entityName);
                }
                // 删除成员权限
                DimensionUtils.deleteMemberPerm(memberTreeIds, dimId, modelId);
                // 删除成员默认值
                QueryDimensionServiceHelper.delectDimensionDefaultValue(memberTreeIds, dimNum, modelId);

                // 校验删除成员是否存在分析帮助设置中
                AnalysisPageServiceHelper.checkAnalysisHelperMember(memberTreeIds);

                // 更新重定向成员
                DimensionUtils.updateRedirectMember(docs, entityName);

                // 判断是否关联了映射体系，更新映射
                if (AccountMemberUtil.dimMapEntityIds.contains(entityName)) {
                    AccountMemberUtil.updateDimMapMember(memberTreeIds, dimId, modelId);
                }

                // 删除自定义属性值
                DimensionUtils.deleteCustomProValues(modelId, toDelMembers);
                // 删除扩展关联
                DimensionUtils.deleteExtAssoMember(modelId, toDelMembers);

                // 删除合并根节点
                DimensionUtils.deleteCslRootNode(modelId, dimId, toDelMembers);

                // 写删除维度成员日志
                if (opDescriptions.size() > 0) {
                    List<String> op = opDescriptions.stream().map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc)).collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), op, getModelId());
                }

                // 按维度删除关联的附加成员、任务状态及锁定范围
                Long schemeId = 0L;
                // Entity deletes also clear IC and my-company additional members, task status and
                // lock scopes, keyed by OLAP numbers; currency clears process members; lock
                // dimensions clear stage settings and lock members.
                if ("bcm_entitymembertree".equals(entityName)) {// 实体
                    DimensionUtil.deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", numbers, getModelId());
                    // 删除任务状态
                    DimensionUtils.deleteTaskStatus(memberTreeIds, getModelId());
                    if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
                        DimensionUtil.deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymember", numbers, getModelId());
                    }

                    // The change time is scoped to the DefaultScheme in RPT or the focused view in
                    // CM; other dimensions use 0.
                    if (isRPT()) {
                        QFilter scheme = new QFilter("number", QCP.equals, "DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", scheme.toArray());
                        schemeId = dynamicObject.getLong("id");

                    } else if (isCM()) {
                        schemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }

                    // 删除合并控制
                    LockScopeServiceHelper.deleteOrgMergeControlRecord(modelId, olapNumbers);
                    // 删除锁定范围
                    LockScopeServiceHelper.removeOrgToLockScope(modelId, olapNumbers);

                } else if ("bcm_currencymembertree".equals(entityName)) {// 币种
                    DimensionUtil.deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember", numbers, getModelId());
                } else if (DataLockHelper.getLockDimNumber2FiledMappings(modelId).containsKey(dimNum)) {
                    // 删除中间阶段权限
                    DataLockHelper.deleteStageSettingNew(modelId, dimId, deleteMemberIdsForLockScope);
                    LockScopeServiceHelper.removeLockDimMember(modelId, dimId, numbers);
                }
                // 删除锁定范围
                if ("Scenario".equals(dimNum) || "Year".equals(dimNum) || "Period".equals(dimNum)
                        || "Currency".equals(dimNum)) {
                    LockScopeServiceHelper.removeDimMember(modelId, dimNum, numbers);
                }

                // 删除Olap成员
                if (olapNumbers.size() > 0) {
                    // OLAP members are dropped with force, derived entity members included.
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, olapNumbers);
                }
                // 更新维度变更时间
                DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        deleteSearchCache();
        TreeView tree = getView().getControl("treeviewap");
        // After the commit, the dimension tree is rebuilt with focus mode E, then the members are
        // reloaded.
        tree.deleteAllNodes();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
        searchDimension(EnumTime.E, null);
        refreshMembers();
    }

    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {
        // Writes the delete log for the given tree ids under the cached member entity and the
        // current user.
        String menberentityid = getPageCache().get(memberformCacheKey);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Chooses the model for a newly opened page and builds the dimension tree. A model passed
		// in the show parameters is used and saved as the user's choice; otherwise the last
		// selected model is read back. RPT pages must land on an RPT or public model.
		super.afterCreateNewData(e);
		//1.应用类型(区分报表应用，主数据应用)
		ApplicationTypeEnum application=ModelUtil.queryApp(this.getView());
		if(ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
			this.getView().setVisible(false, "baritemegimp");
		}
		//2.模型
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		String showIC = (String) this.getView().getFormShowParameter().getCustomParam("showIC");
		// showIC pages always take the model from the user selection; the branch below then saves
		// it again as the choice.
		boolean isShowIC = "true".equals(showIC);
		if(isShowIC) {
		    modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
		}
		if(!isShowIC&&(StringUtils.isEmpty(modelId)||modelId.equals("0"))) {
		    this.getPageCache().put("userselectsign", application.toString());
		    modelId=UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
		}else {
		    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
		}
		if(ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
		    // An RPT page given a model of another type switches to the first permitted RPT or
		    // public model; with none, the panels are hidden and a tip shown.
		    if(!isRptModel(modelId)) {
                modelId = getOneRptModel();
                if(modelId == null) {
                    getView().setVisible(false, "splitcontainerap1","splitcontainerap3","flexpanelap7");
                    SplitContainer container = (SplitContainer)getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, true);
                    this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                    return;
                }
		    }
		}
		if(modelId == null || modelId.equals("0")) {
            getView().setVisible(false, "splitcontainerap1","splitcontainerap3","flexpanelap7");
            return;
		}else {
		    if(ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
		        this.getView().setVisible(true, "enumtype");
		    }
		    // KEY_MODEL_ID is cached before the model field is set; if setValue raises
		    // propertyChanged, that handler finds the same id already cached and returns.
		    this.getPageCache().put("KEY_MODEL_ID", modelId);
	        // getTimer yields B on the page's first call, which focuses the cached or the first
	        // dimension.
	        searchDimension(getTimer(), null);
	        this.getModel().setValue("model", modelId);
	        settingButtonIsVisibleByConfigParam();
	        this.getView().setVisible(false, "dimup","dimdown");
		}
	}
	
	private void settingButtonIsVisibleByConfigParam() {
		// Without the HW app setting, the member sync and member buttons stay hidden.
		if(!ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, "syncmember","baritemmember");
		}
	}
	/**
	 * 判断模型是否为报表应用或公共模型
	 */
	private boolean isRptModel(String modelid) {
	    // True when the model exists and its report type is RPT or PUB.
	    QFilter idqf = new QFilter("id", "=", LongUtil.toLong(modelid));
        QFilter typeqf = new QFilter("reporttype", "in", new String[] {ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
        return QueryServiceHelper.exists("bcm_model", new QFilter[] {idqf,typeqf});
	}
	/**
	 * 取登录用户第一个有权限的报表模型
	 */
    private String getOneRptModel() {
        // Collects models the user may use: function permissions for this form, models whose admin
        // list holds the user or one of the user's groups, and data-permission models when the
        // user lacks full data permission. The first RPT or PUB model among them is returned, else
        // null.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        //有权限的模型
        QFilter permfilter = new QFilter(BcmFunPermissionHelper.USERFIELD,"=",Long.valueOf(userId));
        QFilter permfilter2 = new QFilter("entryentity.entitytype","=",this.getView().getEntityId());
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] {permfilter,permfilter2});
        
        //管理员可以访问的模型
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter adminfilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        Set<Long> adminmodelIds = new HashSet<>(10);
        QueryServiceHelper.query("bcm_modelperm", "model", new QFilter[] {adminfilter }).forEach(p -> adminmodelIds.add(p.getLong("model")));
        set.addAll(adminmodelIds);   
        QFilter qfilter = new QFilter("reporttype", "in", new String[] {ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
        //加上数据权限中有权限的模型
        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId, 
                AppMetadataCache.getAppInfo(ModelUtil.queryApp(getView()).getAppnum()).getId(), this.getView().getEntityId(), "47150e89000000ac");
        // With full data permission, the set keeps only the function-permission and admin models.
        if(!perResult.hasAllDimObjPerm()) {
            set.addAll(perResult.getHasPermDimObjs());
        }
        QFilter haspermfilter = new QFilter("id", "in", set);
       
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] {qfilter,haspermfilter });
        if(model!=null) {
            return model.getString("id");
        }else {
            return null;
        }
        
    }
	protected void searchDimension(EnumTime timeClick, String modelId) {
		// Rebuilds the dimension tree under a root node "root" from the model's dimensions in dseq
		// order and focuses one node according to timeClick. A null modelId falls back to the
		// cached KEY_MODEL_ID.
		if(StringUtils.isEmpty(modelId)) {
			modelId = this.getPageCache().get("KEY_MODEL_ID");
		}
		//根据模型id查询维度
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
		QFilter[] filters = new QFilter[] { fmodelid };
		String orderBys = "dseq";
		
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, orderBys);
		// A model with no dimensions hides all three split containers.
		if (dcs == null || dcs.size() <= 0) {
			this.getView().setVisible(false, "splitcontainerap2");
			this.getView().setVisible(false, "splitcontainerap1");
			this.getView().setVisible(false, "splitcontainerap3");
			return;
		}
		
		TreeView tree = (TreeView) this.getView().getControl("treeviewap");
		
		// 创建根节点
		TreeNode root = new TreeNode();
		root.setId("root");
		// 创建维度子节点
		Set<String> eb_hideDim = new HashSet<>();
		//是否是报表应用
		String sign=ModelUtil.queryApp(this.getView()).toString();
		// An unknown app type is treated as RPT, which hides Process and AuditTrail.
		if (sign == null) {
			sign = ApplicationTypeEnum.RPT.toString();
		}
		if(ApplicationTypeEnum.RPT.toString().equals(sign)) {
			eb_hideDim=Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber()); //报表应用隐藏过程和审计线索维度
		}
		for (DynamicObject task : dcs) {
			// MyCompany is shown only when it has at least one non-system member; an empty count
			// result keeps the default 1, so it is shown.
			if(DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
				//如果该维度没有非系统成员，则不显示此维度
				selectFields = "count(*) as num";
				QFilter fmodelid2 = new QFilter("issysmember", "!=", Integer.valueOf(1));//非系统成员的才渲染
				filters = new QFilter[] { fmodelid, fmodelid2 };
				DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
				int num = 1;
				if (dcs2 != null && dcs2.size() > 0) {
					num = Integer.parseInt(dcs2.get(0).get("num").toString());
				}
				if (num == 0) {
					continue;
				}
			}
			// 报表应用隐藏过程和审计线索维度
			if(eb_hideDim.contains(task.getString("number"))) {
				continue;
			}
			// DataType is hidden when isstate is "2" or missing, and shown for any other isstate
			// value.
			if(SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))&&"2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) {
				continue; // isstate为2时过滤数据类型维度
			}
			if(this.getView().getFormShowParameter().getCustomParam("isstate")==null //未传isstate时也过滤数据类型维度
					&&SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))) {
				continue;
			}
			TreeNode dimensionNode = new TreeNode();
			dimensionNode.setId(task.getString("id"));
			// Node text is "name(shortnumber)", for example "Entity(E)".
			dimensionNode.setText(String.format("%s(%s)", task.getString("name"),task.getString("shortnumber")));
			
			dimensionNode.setData(task);
			root.addChild(dimensionNode);
		}
		tree.deleteAllNodes();
		tree.addNode(root);
		// 展开
		tree.expand("root");
		// 定位
		if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
		    String focusNodeId = this.getPageCache().get("focusNodeId");
		    if(focusNodeId == null) {
                // 第0个维度获得焦点，并设置选择的维度
                tree.focusNode(root.getChildren().get(0));
                tree.treeNodeClick("root", root.getChildren().get(0).getId()); // 取到TreeNode的ID
                this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
		    }else {
                tree.focusNode(root.getTreeNode(focusNodeId, 10));
                tree.treeNodeClick("root", focusNodeId); // 取到TreeNode的ID
                this.getPageCache().put(dimensionCacheKey,focusNodeId);
		    }
		} else if (timeClick == EnumTime.C) {
			// C focuses and clicks the last dimension, where a newly added dimension lands in dseq
			// order.
			tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
			tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId()); // 取到TreeNode的ID
			this.getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() - 1).getId());
		} else if (timeClick == EnumTime.E) {
			// E only moves the focus to the cached dimension and fires no click, so callers reload
			// the members themselves.
			tree.focusNode(this.searchTreeNode(root, this.getPageCache().get(dimensionCacheKey)));
		}
	}
	
	/**
	 * Searches only the root's direct children, which are all dimension nodes, and falls back to
	 * the first dimension when the id is not found.
	 */
	private TreeNode searchTreeNode(TreeNode root, String nodeId) {
		for (TreeNode node : root.getChildren()) {
			if (nodeId.equals(node.getId())) {
				return node;
			}
		}
		return root.getChildren().get(0);
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches closed forms by action id; the refresh keys rebuild whichever view pageItem
        // currently shows.
        super.closedCallBack(closedCallBackEvent);
        String pageItem = getPageCache().get("pageItem");
        if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {//重新加载成员前刷新界面
            if ("show_table".equals(pageItem)) {
                buildMemberList();
            } else if ("tree_table".equals(pageItem)) {
                buildCslTreeOfList();
            } else {
                TreeView tree = getView().getControl("treeviewap");
                tree.deleteAllNodes();
                String returnData = closedCallBackEvent.getReturnData() == null ? "" : closedCallBackEvent.getReturnData().toString();
                // A form that returns "addNew" created a dimension, so the rebuilt tree focuses
                // the last one and the extension button is rechecked; any other return reloads the
                // current dimension.
                if ("addNew".equals(returnData)) {//新增维度返回需要做的加载
                    searchDimension(EnumTime.C, null);
                    switchExtendsModelBtnMode();
                } else {//修改维度返回需要做的加载
                    searchDimension(EnumTime.E, null);
                    refreshMembers();
                }
            }
        } else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {//重新加载成员前刷新界面

            if ("show_table".equals(getPageCache().get("pageItem"))) {
                buildMemberList();
            } else if ("tree_table".equals(pageItem)) {
                buildCslTreeOfList();
            } else {

                // A member form may report another entity or dimension; the cache is switched
                // before the tree is rebuilt.
                updatePageCache(closedCallBackEvent);
                TreeView tree = getView().getControl("treeviewap");
                tree.deleteAllNodes();
                searchDimension(EnumTime.E, null);
                String memberId = this.getPageCache().get(memberformCacheKey);
                // The first operand is true whenever the action id matches exactly, so members
                // reload after every member form.
                if (dimenMemRefreshKey.equals(closedCallBackEvent.getActionId())
                        || (closedCallBackEvent.getReturnData() != null && memberId.equals(closedCallBackEvent.getReturnData().toString()))) {
                    refreshMembers();
                }
                DynamicObject selectDimensionDynamicObject = getDimension();
                // In the entity dimension, a single selected virtual share row keeps the edit
                // buttons disabled after the reload.
                if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
                    TreeEntryGrid control = this.getControl("treeentryentity");
                    int[] selectRows = control.getSelectRows();
                    if (selectRows.length == 1 && control.getEntryData().getEndIndex()!=0) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
                        if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
                            editEnable(false);
                        }
                    }
                }
                String dimensionID = getPageCache().get(dimensionCacheKey);
                String modelID = getPageCache().get("KEY_MODEL_ID");
                Long cslschemeId = 0L;
                // The change time is scoped to a scheme for the entity dimension: the
                // DefaultScheme in RPT, the focused view in CM.
                if ("bcm_entitymembertree".equals(memberId)){
                    if (isRPT()){
                        QFilter qf = new QFilter("number","=","DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                        cslschemeId = dynamicObject.getLong("id");
                    }else if (isCM()){
                        cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }
                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelID),cslschemeId,Long.parseLong(dimensionID),"changetime");

            }
        } else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
            // The currency picker returns null when nothing was picked.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // All currency and process members are created in one transaction; any failure rolls
            // back, is logged and rethrown, and the finally block closes the handle.
            TXHandle tx = TX.required("bcm_CYImp");
            try {
                ListSelectedRowCollection returnData1 = (ListSelectedRowCollection) returnData;
                List<ListSelectedRow> collect = returnData1.stream().collect(Collectors.toList());
                List<String> opDescriotions = new ArrayList<>();
                for (ListSelectedRow bdCY : collect) {
                    // Each picked currency creates a currency member, and, when that succeeds, its
                    // process member; a null result skips both.
                    DynamicObject curr = DimensionServiceHelper.createCurrencyMember(this.getModelId(), ((DynamicObject) this.getModel().getValue("model")).getString("number"), bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
                    if (curr != null) {
                        DimensionServiceHelper.createProcessMember(this.getModelId(), curr, ((DynamicObject) this.getModel().getValue("model")).getString("number"), this.getClass().getName());
                        curr.set("dimension.number", "Currency");
                        opDescriotions.add(curr.getString("number") + "  " + curr.getString("name"));
                    }
                }
                batchCurrencyModifyLog(returnData1);

                if (opDescriotions.size() > 0) {

                    opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("“%1$s ”系统导入成功。", "DimensionDisplayList_106", "fi-bcm-formplugin", new Object[0]), desc)).collect(Collectors.toList());

                    OperationLogUtil.batchWriteOperationLog(
                            getView(),
                            ResManager.loadKDString("系统引入", "DimensionDisplayList_107", "fi-bcm-formplugin", new Object[0]),
                            opDescriotions,
                            Long.valueOf(this.getModelId()));
                }

            } catch (Throwable e) {
                tx.markRollback();
                log.error("error", e);
                throw new KDBizException(e.getMessage());
            } finally {
                tx.close();
            }
            refreshMembers();
        } else if ("importPage".equals(closedCallBackEvent.getActionId())) {
            refreshMembers();
        } else if ("btnaddgroup".equals(closedCallBackEvent.getActionId()) || "btneditgroup".equals(closedCallBackEvent.getActionId())) {
            // 添加/修改成员组
            buildCslTree();
        } else if ("isfileimport".equals(closedCallBackEvent.getActionId())) {
            // 文件导入关闭后无需处理
        } else if ("dimension_quote_report".equals(closedCallBackEvent.getActionId())) {// 查询引用后弹出报告表
            // A returned value means the user asked for the reference report; with delete_refer
            // cached it opens the member reference report for the ids cached by deleteMember.
            if (closedCallBackEvent.getReturnData() != null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionreport");
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
                if (this.getPageCache().get("delete_refer") != null) {
                    parameter.setFormId("bcm_memreferreport");
                    List<Long> selectIds = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"), List.class);
                    parameter.setCustomParam("memIds", selectIds);
                    parameter.setCustomParam("model", this.getModelId());
                    parameter.setCustomParam("dimension", Long.parseLong(this.getPageCache().get(dimensionCacheKey)));
                    parameter.setCustomParam("entityName", this.getPageCache().get(memberformCacheKey));
                    getView().showForm(parameter);
                    return;
                }
                parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin", new Object[0]));
                // The general dimension report gets the business rule, conversion difference and
                // conversion setting references the delete check cached as JSON maps.
                if (this.getPageCache().get("bizRule") != null) {
                    parameter.setCustomParam("bizRule", SerializationUtils.fromJsonString(this.getPageCache().get("bizRule"), Map.class));
                }
                if (this.getPageCache().get("convertDiff") != null) {
                    parameter.setCustomParam("convertDiff", SerializationUtils.fromJsonString(this.getPageCache().get("convertDiff"), Map.class));
                }
                if (this.getPageCache().get("convertSetting") != null) {
                    parameter.setCustomParam("convertSetting", SerializationUtils.fromJsonString(this.getPageCache().get("convertSetting"), Map.class));
                }
                getView().showForm(parameter);
            }
        } else if (("delete_close").equals(closedCallBackEvent.getActionId())
                && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
            // Marks this request's delete as not forced for code called in the same thread.
            ThreadCache.put("isDeleteForce", false);
            deleteMemberImpl();
            getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
            String entityName = this.getPageCache().get(memberformCacheKey);
            long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
            long dimensionID = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
            // After the delete, share copies are rebuilt for the dimension and permission-class
            // entries for the deleted ids are removed.
            ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimensionID);
            List<String> list = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get("allMembers"), List.class);//被删除成员的id
            List<Long> listLong = list.stream().map(Long::valueOf).collect(Collectors.toList());
            PermClassEntityHelper.deleteEntities(listLong, modelId);
        } else if (("delete_close_share").equals(closedCallBackEvent.getActionId())
                && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
            // 删除确认弹出框，弹出确认后执行的操作
            String entityName = this.getPageCache().get(memberformCacheKey);
            String dimensionID = getPageCache().get(dimensionCacheKey);
            Set<String> deleteTreeMember = new HashSet<>(16);
            // 当前维度下所有节点和共享节点
            Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimensionID, this.getPageCache().get("KEY_MODEL_ID"));
            Set<String> setchild = new HashSet<>(16);
            List<Long> nodeIds = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"), List.class);
            nodeIds.forEach(nodeId -> setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(), treesMap, new HashSet<>())));
            Set<Long> setParent = new HashSet<>(16);
            TXHandle tx = TX.required("bcm_delete_comfirm_share");
            try {
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                String modelNum = MemberReader.findModelNumberById(modelId);
                String dimNum = this.getPageCache().get("dimensionNum");
                Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
                // 操作记录
                List<String> opDescriptions = new ArrayList<>(10);
                // For each share node, its descendants join the delete set, a log line is
                // recorded, and its parent is kept for the leaf update.
                for (String s : setchild) {
                    deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
                    QFilter qf = new QFilter("id", "=", Long.valueOf(Long.parseLong(s)));
                    DynamicObject current = QueryServiceHelper.queryOne(entityName, "id,number,name,parent.id,parent.number,parent.storagetype,aggoprt", qf.toArray());
                    opDescriptions.add(String.format(ResManager.loadKDString(
                            "%1$s  %2$s(共享)", "DimensionDisplayList_93",
                            "fi-bcm-formplugin", new Object[0]), current.getString("number"), current.getString("name")));
                    setParent.add(current.getLong("parent.id"));
                    String parentNumber = current.getString("parent.number");
                    String storageType = current.getString("parent.storagetype");
                    // A share entity member under a non-share parent owns a derived OLAP member;
                    // its lock scope and the OLAP member are removed with force.
                    if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                        String parent_children = OlapPresetHelper.getDeriveNum(current, parentNumber);
                        Set<String> deleteMemberNumbers = new HashSet<>(16);
                        deleteMemberNumbers.add(parent_children);
                        LockScopeServiceHelper.removeOrgToLockScope(Long.parseLong(modelId), deleteMemberNumbers);
                        OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, parent_children);
                    }
                    int aggOprt = current.getInt("aggoprt");
                    // Groups (number, aggregation operator) pairs under the parent number for the
                    // aggregation-factor drop after the rows are deleted.
                    multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
                }
                if (opDescriptions.size() > 0) {
                    opDescriptions = opDescriptions.stream().map(desc -> String.format(ResManager.loadKDString(
                            "“%1$s”删除成功。", "DimensionDisplayList_94",
                            "fi-bcm-formplugin", new Object[0]), desc)).collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(
                            getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]),
                            opDescriptions,
                            Long.valueOf(this.getModelId()));
                }

                DimensionUtils.deleteAccountpart(deleteTreeMember.toArray(), entityName);
                addDimensionChangeLog(deleteTreeMember);//新增维度修改日志

                // Redirect references are updated only for the member models listed in
                // DimensionConstant.
                if (DimensionConstant.memberModels.contains(entityName)) {
                    String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                    DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(deleteTreeMember))});
                    DimensionUtils.updateRedirectMember(docs, entityName);
                }
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());
                AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);

                for (Long pid : setParent) {
                    updateParentIsLeafByParent(this.getModelId(), pid, entityName);
                }
                DimensionUtils.deleteCslRootNode(Long.parseLong(modelId), Long.parseLong(dimensionID), deleteTreeMember);
                OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);

                //删除自定义属性值
                DimensionUtils.deleteCustomProValues(this.getModelId(), deleteTreeMember);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                tx.close();
            }
            deleteSearchCache();
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
            searchDimension(EnumTime.E, null);
            refreshMembers();

        } else if (closedCallBackEvent.getActionId().equals("addNewDim")) {
            // A choice of "2" asks for an extension dimension, of which a model may have one; any
            // other choice opens the standard add-dimension confirmation.
            String dimChoice = (String) closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }
            if (dimChoice.equals("2")) {
                QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
                boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
                if (exists) {
                    this.getView().showMessage(ResManager.loadKDString("一个体系仅能创建一个拓展维度。", "ExtDimEditPlugin_179", "fi-bcm-formplugin", new Object[0]));
                } else {
                    FormShowParameter param = new FormShowParameter();
                    param.setStatus(OperationStatus.ADDNEW);
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.getOpenStyle().setTargetKey("_submaintab_");
                    param.setCaption(ResManager.loadKDString("拓展维度-新增", "ExtDimEditPlugin_181", "fi-bcm-formplugin", new Object[0]));
                    param.setFormId("bcm_extdimedit");
                    param.setCustomParam("model", this.getModelId());
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    param.setCloseCallBack(closeCallBack);
                    this.getView().showForm(param);
                }
            } else {
                this.addNewDimConfirm("addnewdim_confirm_two");
            }
        } else if (closedCallBackEvent.getActionId().equals("show_config_callback")) {
            String dimChoice = (String) closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }
            String dimensionID = this.getPageCache().get(dimensionCacheKey);
            if (StringUtils.isEmpty(dimensionID)) {
                throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject dimension = getDimension(dimensionID);
            // Stores the chosen display mode, then rebuilds the members in that mode.
            this.getPageCache().put("pageItem", dimChoice);
            this.buildMembersData(dimension);
        } else if ("custom_pro_imp_cb".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The import form returns true on success; any other value shows nothing.
            if (returnData != null && (Boolean) closedCallBackEvent.getReturnData()) {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功", "DimensionDisplayList_219", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void updatePageCache(ClosedCallBackEvent closedCallBackEvent) {
        // Only a member_edit return that names another entity or dimension changes the cache; a
        // null return does nothing.
        @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("member_edit".equals(returnData.get("flag"))) {
            String entityNameOld = this.getPageCache().get(memberformCacheKey);
            String dimIdOld = this.getPageCache().get(dimensionCacheKey);
            String entityName = returnData.get("entityName");
            String dimId = returnData.get("dimId");
            if (!entityNameOld.equals(entityName) || !dimIdOld.equals(dimId)) {
                this.getPageCache().put(memberformCacheKey, entityName);
                this.getPageCache().put(dimensionCacheKey, dimId);
            }
        }

    }
    private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
        // Writes one system-import log row per picked currency. memberId here holds the id of the
        // Currency dimension. Exceptions are caught and logged so a failed log write does not
        // abort the surrounding import transaction.
        try {
            List<DynamicObject>  logs = new ArrayList<>(listSelectedRows.size());
            DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_dimension", "id",new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
            long memberId=currencyDim.getLong("id");
            for (ListSelectedRow listSelectedRow : listSelectedRows) {

                DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(), memberId, (Long)listSelectedRow.getPrimaryKeyValue(), listSelectedRow.getNumber(), listSelectedRow.getName(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), null, null, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
                logs.add(modifyLog);

            }
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        }catch (Exception e){
             log.error("system_import:"+e.getMessage());
        }
    }
    // 首次调用返回B，之后返回A
    private EnumTime getTimer() {
        // The flag lives in the page cache, so only the page's first call returns B;
        // searchDimension treats A and B alike.
        if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        } else {
            this.getPageCache().put("isAlreadyInit", "1");
            return EnumTime.B;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();

        // Property keys other than bdcurrency pass through the base handling a second time.
        if(!key.equals("bdcurrency")) {
            super.beforeF7Select(e);
        }

        if (key.equals("bdcurrency")) {
            // The currency picker lists only records with status C, and its result returns to
            // closedCallBack under the bdcurrency action id.
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            CloseCallBack callBack = new CloseCallBack(this, key);
            e.getFormShowParameter().setCloseCallBack(callBack);
        }

        if("model".equals(key)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // In RPT, the model picker lists only RPT and public models.
            if(ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
                QFilter qf= new QFilter("ReportType", "in", new String[]{ ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
                param.getListFilterParameter().setFilter(qf);
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // Opens the member behind the clicked grid row; an empty row does nothing.
        DynamicObject selectMember = getModel().getEntryRowEntity("treeentryentity", event.getRowIndex());
        if (selectMember == null) {
            return;
        }
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);

        String parentNumber = "";
        // The parent number is the second-to-last segment of the longnumber: "Entity!A!B" gives
        // "A"; a single segment leaves it empty.
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(event, memberid, selectMember, parentNumber, isShare);
    }

    protected void onhyperLinkClick(HyperLinkClickEvent event, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        // Permission is checked first; the view log is written as failure when the member is
        // missing, and as success otherwise.
        doCheckPermission("bcm_dimensionmanager","4715a0df000000ac", getModelId(), getBizAppId());
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "id,membermodel,name,number,opendimview";
        QFilter filter = new QFilter("id", "=",LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);

        if (dimension != null) {
            // Resolves the id of the stored row the grid row stands for before opening it.
            long trueId = getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,"
                    + "storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
            if (member == null) {
                getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString("数据错误，找不到对应的维度成员：%1$s--%2$s。”。",
                                        "DimensionDisplayList_126", "fi-bcm-formplugin",
                                        new Object[0]),
                                data.getLong("id"), memberId));
                writeOperationLog(DimensionUtil.getOperationView(), data.getString("number"),data.getString("name"), DimensionUtil.getOperationStstusFail());
                return;
            }
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            String issysmember = member.getString("issysmember");
            // Share rows open as SHARE_E and all others as STORE; showMemberView maps the type to
            // view or edit status.
            DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
            showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
        }
        writeOperationLog(DimensionUtil.getOperationView(), data.getString("number"),data.getString("name"), DimensionUtil.getOperationStstusSuccess());
    }

    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        // The IC tree uses the given id. Other entities look the member up by dimension and full
        // longnumber, and fall back to the given id when no row matches.
        String entityName = dimension.getString("membermodel");

        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        }

        String trueLongNumber = data.getString("longnumber");

        // Entity longnumbers missing the root get it prefixed: "A!B" becomes "Entity!A!B";
        // "Entity" alone stays as it is.
        if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber)) {
            String startNumber = trueLongNumber.split("!")[0];
            if (!"Entity".equalsIgnoreCase(startNumber)) {
                trueLongNumber = "Entity" + "!" + trueLongNumber;
            }
        }
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));

        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (loadDy != null) {
            return loadDy.getLong("id");
        } else {
            return memberId;
        }
    }

    // 打开二级成员管理
    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember) {
        // One page id per member, derived from this page's id and the member id.
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        // Virtual share nodes and members in the default rate view open read-only; all others open
        // for edit.
        if (type == DimNodeType.SHARE_V || this.isSelectDefaultRateScheme(dimension.getString("number"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        String entityName = dimension.getString("membermodel");
        //实体维
        if (entityName.equals("bcm_entitymembertree")) {
            // The entity dimension passes the focused view, or the RPT default scheme; other
            // open-view dimensions pass the member's own scheme, or the focused view when it has
            // none.
            String entityDimesion = this.getPageCache().get("csltreenodeclick");
            if (this.isRPT()) {
                entityDimesion = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", entityDimesion);
        } else if (DimensionUtils.isOpenDimView(dimension.getLong("id"))) {
            Object cslSchemeId = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, LongUtil.toLong(selectMemberId)).getProperty("cslscheme.id");
            showParameter.setCustomParam("cslscheme", cslSchemeId == null ? this.getPageCache().get("csltreenodeclick") : cslSchemeId.toString());
        }

        showParameter.setPageId(pageId);
        // 非存储节点以共享方式打开
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", StorageTypeEnum.SHARE.index);
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("nodeId", this.getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        showParameter.setCustomParam("pageItem", this.getPageCache().get("pageItem"));
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * True only for the entity dimension when the focused scheme node's text equals the
     * DefaultRate enum name.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = (TreeView) this.getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() > 0 && CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"))) {
                return true;
            }
        }

        return false;
    }
    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        // The key covers the entity name, the model and the filters, so each dimension and scheme
        // filter keeps its own cached collection.
        String key = "MemberSearch" + "_" + entityName + "_" + modelId + "_" + Arrays.toString(filters);
        // Rows are ordered by level, then dseq. deleteSearchCache and cslTreeNodeClick drop every
        // entry starting with MemberSearch_.
        DynamicObjectCollection memberInfos = GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> {
            return QueryServiceHelper.query(entityName, fields, filters,"level,dseq");
        });

        return memberInfos;
    }
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        // Finds the next or previous match (searchType 1 or -1) among the dimension's members and
        // selects and expands that row in the grid.
        TreeView tree = (TreeView) this.getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        Long dimensionId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        // The focused dimension node wins over the cached dimension id.
        if (state.getFocusNode() != null) {
            dimensionId = LongUtil.toLong(state.getFocusNode().get("id").toString());
        }

        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));

        if (modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString(
                    "没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String entityName = getPageCache().get(memberformCacheKey);

        boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), dimensionId);
        TreeView cslTree = (TreeView) this.getControl("cslschemetree");
        Map<String, Object> focusNode = cslTree.getTreeState().getFocusNode();

        DimensionMemberSearch dimensionMemberSearch = null;

        // With scheme views shown, a focused view (one with a parent id) searches that view's
        // hierarchy; the root category and other dimensions search the flat member set.
        if (displayCslOfHir) {
            if (focusNode == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织视图。",
                        "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            Object parentid = focusNode.get("parentid");
            if (parentid != null && !StringUtils.isEmpty(parentid.toString())) {
                dimensionMemberSearch = this.getDimMemberSearchOfHie(modelId, dimensionId, LongUtil.toLong(focusNode.get("id")), entityName, searchContent);
            } else {
                dimensionMemberSearch = this.getDimMemberSearchOfNoHie(modelId, dimensionId, entityName, searchContent);
            }
        } else
            dimensionMemberSearch = this.getDimMemberSearchOfNoHie(modelId, dimensionId, entityName, searchContent);

        if (dimensionMemberSearch == null)
            return;

        // The builder methods put the search key into the thread cache just before this read.
        String searchKey = ThreadCache.get("SEARCH_MEMBER_KEY") == null ? "" : ThreadCache.get("SEARCH_MEMBER_KEY").toString();
        //维度变了 清空当前index
        if ("true".equals(getPageCache().get("dimensionChange"))) {
            SearchCacheManager.clearCurrentIndexCache(getPageCache());
        }
        // Returns a message to show, or an index: p1 non-empty means the step is refused, and p2
        // is the new match position, cached for the next step.
        Pair<String, Integer> setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType, SearchCacheManager.getCurrentIndex(searchKey, getPageCache()));
        //设置匹配查询index
        SearchCacheManager.cacheCurrentIndex(searchKey, setResult.p2, getPageCache());
        if (StringUtils.isNotEmpty(setResult.p1)) {
            getView().showTipNotification(setResult.p1);
            return;
        }
        boolean flag = displayCslOfHir && focusNode.get("parentid") != null && !StringUtils.isEmpty(focusNode.get("parentid").toString());
        // Returns the matched grid row; a negative value means no row matched.
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), this.getProperties(entityName, null), "treeentryentity", !flag, setResult.p2);

        if (focusRowIndex < 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), "treeentryentity", focusRowIndex);
        getPageCache().put("dimensionChange", "false");
    }

    private DimensionMemberSearch getDimMemberSearchOfHie(Long modelId, Long dimensionId, Long cslId, String entityName, String searchContent) {
        // Search over the member nodes of one scheme view; returns null when the view has no nodes
        // or when building fails.
        Map<Long, Set<Long>> rootId2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslId, 0L, entityName, true);
        if (rootId2Nodes.size() == 0)
            return null;
        Set<Long> ids = new HashSet<>(16);

        rootId2Nodes.values().stream().forEach(r -> ids.addAll(r));
        QFilter filter = new QFilter("model", "=", modelId);

        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));
        // Keeps the view's nodes plus every level-1 member, so the root stays in the result.
        filter.and(new QFilter("id", "in", ids).or("level", "=", 1));
        // 获取数据
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject members[] = this.getAllMembersByCache(modelId, entityName, selectMemberFields, filter.toArray()).toArray(new DynamicObject[0]);
        List<String> properties = getProperties(entityName, null);
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        String searchText = this.getPageCache().get("searchText");
        // The key sums model id and dimension id as numbers before appending the text: 100 + 20 +
        // "abc" gives "120abc".
        String searchKey = this.getModelId() + dimensionId.longValue() + searchText;
        ThreadCache.put("SEARCH_MEMBER_KEY", searchKey);
        try {
            // The search object is built only on a cache miss for this key. Any failure is logged,
            // shown to the user and returned as null.
            return dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearchOfHie(Arrays.asList(members), properties, searchContent, rootId2Nodes));
        } catch (Exception e) {
            // 查询异常
            log.error("dimension search error." + ThrowableHelper.toString(e));
            getView().showErrorNotification(e.getMessage());
            return null;
        }
    }

    private DimensionMemberSearch getDimMemberSearchOfNoHie(Long modelId, Long dimensionId, String entityName, String searchContent) {
        // 获取过滤条件
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));
        String searchText = this.getPageCache().get("searchText");
        String searchKey = this.getModelId() + dimensionId.longValue() + searchText;
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
            TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
            searchKey = searchKey + cslTree.getTreeState().getFocusNodeId();
            // RPT keeps the default scheme plus the Entity root; in CM, a focused node whose
            // parentid is non-empty or "0" limits the search to the cached scheme.
            if (this.isRPT()) {
                filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId)).or("number", "=", DimTypesEnum.ENTITY.getNumber()));
            } else if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isNotEmpty(cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                filter.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get("csltreenodeclick")));
            }
        }
        ThreadCache.put("SEARCH_MEMBER_KEY", searchKey);

        //只加载可用的成员
        QFilter statusFilter = new QFilter("status", "!=", "A");
        QFilter[] memberFilters = {filter, statusFilter};
        // 获取数据
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject members[] = this.getAllMembersByCache(modelId, entityName, selectMemberFields, memberFilters).toArray(new DynamicObject[0]);
        List<String> properties = getProperties(entityName, null);
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        try {
            // Builds the search object only on a cache miss for the key; failures are logged,
            // shown and returned as null.
            return dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearch(members, properties, searchContent,getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            // 查询异常
            log.error("dimension search error." + ThrowableHelper.toString(e));
            getView().showErrorNotification(e.getMessage());
            return null;
        }
    }


    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText,String formId) {
        // Search over a flat member array with the grid's field list and this form's id.
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchText,formId);
    }

    private DimensionMemberSearch createDimensionMemberSearchOfHie(List<DynamicObject> members, List<String> properties, String searchText, Map<Long, Set<Long>> rootId2Nodes) {
        // Search over a member list plus the view's root-to-node map.
        return new DimensionMemberSearch(members, properties, searchText, rootId2Nodes);
    }

    /**
     * 搜索操作清空上次搜索缓存
     */
    protected void deleteSearchCache() {
        // Clears every trace of the last search: cached rows, the search box on the client, the
        // stored text and positions, all cached search objects and the cached member sets.
        getPageCache().remove("allshowrowid");
        getPageCache().remove("rowlist");
        getPageCache().remove("rowcount");
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");

        getPageCache().remove("search");
        getPageCache().remove("searchText");
        getPageCache().remove("lastsearch");
        getPageCache().remove("lastselect");

        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    /**
     * 点击事件的公共处理。
     *
     * @param dimensionNum 维度的编码
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        // Resets the shared button and list state whenever a dimension's members are rebuilt in
        // tree mode.
        deleteSearchCache();

        // Drops the flat list's sort, old condition and column filter, so the next dimension
        // starts unfiltered.
        AbstractGrid control = this.getControl("billlistap");
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        getPageCache().put("cutmember", null);
        getPageCache().put("allcutmember", null);
        editEnable(true);
        // The IC dimension has no tree search and no expand, cut or paste.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            this.getView().setEnable(Boolean.FALSE, "searchap", "imageup", "imagedown");
            this.getView().setVisible(false, "packandexpend", "baritemcut", "baritempaste");
        } else {
            this.getView().setEnable(Boolean.TRUE, "searchap", "imageup", "imagedown");
            this.getView().setVisible(true, "packandexpend", "baritemcut", "baritempaste");
        }

        // 实体维度，且不是报表场景，才显示添加方案
        if ("Entity".equals(dimensionNum) && !isRPT()) {
            this.getView().setVisible(true, "baritemaddscheme");
        } else {
            this.getView().setVisible(false, "baritemaddscheme");
        }

        // 期间维度不允许添加共享成员
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            // Period members cannot be shared, so that button hides.
            this.getView().setVisible(false, "baritemaddshare");
        } else {
            this.getView().setVisible(true,"baritemaddshare");
        }
    }

    /**
     * 取树中焦点节点的维度ID，没有焦点节点时取缓存中的维度ID
     */
    protected String getSelectDimensionId(TreeView tree) {
        String dimensionID;
        // The focused node id is used when there is one, since the cache may still hold the
        // previous dimension.
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;
    }

    protected void treeOnClick(TreeView tree) {
        // 选定的维度ID。
        String dimensionID = getSelectDimensionId(tree);

        this.getModel().deleteEntryData("treeentryentity");

        getPageCache().put(dimensionCacheKey, dimensionID);
        getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);
        String pageItem = getPageCache().get("pageItem");
        if (dimension != null) {
            String dimMemberSign = dimension.getString("membermodel");
            // show_table shows entity, account and user-defined members as a flat list with the
            // structure-changing buttons disabled.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                this.buildMemberList();
                this.getView().setEnable(false,
                        "baritemaddsub",
                        "baritemaddlevel",
                        "baritemaddshare",
                        "baritemaddscheme",
                        "baritemmove",
                        "baritemap",
                        "baritemdel",
                        "packandexpend"
                        );
                this.getView().setVisible(false,"barsycnbymember");
            } else if ("tree_table".equals(pageItem) && "bcm_userdefinedmembertree".equals(dimMemberSign)) {
                this.buildCslTreeOfList();
                this.getView().setEnable(false,
                        "baritemaddscheme",
                        "baritemmove",
                        "packandexpend",
                        "baritemdel");
                this.getView().setEnable(true, "baritemap");
                this.getView().setVisible(false,"barsycnbymember");
            } else {
                // Every other case builds the tree grid and enables all edit buttons.
                this.buildMemberTrees(dimension, dimensionID);
                this.getView().updateView("treeentryentity");
                this.getView().setEnable(true,
                        "baritemaddsub",
                        "baritemaddlevel",
                        "baritemaddshare",
                        "baritemaddscheme",
                        "baritemmove",
                        "baritemap",
                        "baritemdel",
                        "packandexpend"
                        );
                this.getView().setVisible(true,"barsycnbymember");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A model change rebuilds everything for the new model; the include-subordinates checkbox
        // only refreshes the tree_table list.
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            // 主模型ID
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            // A null pick restores the field to the cached model.
            if (modelId != null) {
                // 判断是不是切换了模型
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                getPageCache().remove("notsysdim");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                TreeView tree = this.getView().getControl("treeviewap");
                //  清空现有的维度树
                tree.deleteAllNodes();

                searchDimension(getTimer(), modelId);
                // CM 场景下重建 Csl 树
                if (this.isCM()) {
                    this.getPageCache().remove("csltreenodeclick");
                    buildCslTree();
                }

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
                Search search = this.getView().getControl("searchap");
                search.setSearchKey("");
                // 切换扩展模型按钮
                this.switchExtendsModelBtnMode();
            } else {
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }
        } else if ("inclusubordimems".equals(name)) {
            TreeView tree = this.getView().getControl("treeviewapnode");
            this.nodeClick(tree);
        }
    }

    // 如果没有扩展模型，隐藏扩展模型按钮
    protected void switchExtendsModelBtnMode() {
        // The extension model button shows only when the model has an extension dimension.
        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        if (!QueryServiceHelper.exists("bcm_dimension_ext", qb.toArray())) {
            this.getView().setVisible(false, "extendsmodel");
        } else {
            this.getView().setVisible(true, "extendsmodel");
        }
    }

    /**
     * 查询所有的树成员id、parentid
     *
     * @param dimensionID 维度ID
     * @param modelId     主模型ID
     */
    private List<Map<String, String>> getallnode(String dimensionID, String modelId) {
        // Returns the id and parent pairs of one dimension's members from the common cache; the
        // key joins entity, model and dimension without separators, for example "getAllNode_x" +
        // "12" + "3".
        String entityId = getPageCache().get(memberformCacheKey);
        QFilter qf = new QFilter("model", "=", Long.parseLong(modelId));
        qf.and("dimension", "=", Long.parseLong(dimensionID));

        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_" + entityId + modelId + dimensionID,
                () -> {
                    List<Map<String, String>> treelist = new ArrayList<>(10);
                    DynamicObjectCollection query = QueryServiceHelper.query(entityId,
                            "id, parent", qf.toArray());
                    query.forEach(x -> {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", x.getString("id"));
                        map.put("parentid", x.getString("parent"));
                        treelist.add(map);
                    });
                    return treelist;
                });
    }

    /**
     * 获取选定的维度数据
     *
     * @return 维度单据
     */
    private DynamicObject getDimension() {
        // Reads the dimension for the cached id; it may return null when no dimension is cached.
        return MemberReader.getDimensionDynById(LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
    }

    /**
     * 设置修改人和修改时间
     */
    protected void assemSysField(DynamicObject dyTree) {
        // Stamps the current user and time as modifier and modify time on the member.
        dyTree.set("modifier", RequestContext.get().getCurrUserId());
        dyTree.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Replaces the old path prefix with the pasted member's new one. Example: a descendant
     * "A!B!C!D" with the moved member now at "A!P!C" finds "!C!" at position 3, prefix "A!B!", and
     * becomes "A!P!C!D".
     */
    private void setLongNumber(DynamicObject dy, DynamicObject pasteDy) {
        String longNumber = dy.getString("longnumber");
        String pasteLongNumber = pasteDy.getString("longnumber");
        int index = pasteLongNumber.lastIndexOf('!');
        String afterbasestr = pasteLongNumber.substring(index + 1);
        String pasteParentPrefix = pasteLongNumber.substring(0, index + 1);
        int matchIndex = longNumber.lastIndexOf("!" + afterbasestr + "!");
        if (matchIndex < 0) {
            matchIndex = longNumber.lastIndexOf("!" + afterbasestr);
        }
        // A longnumber that does not contain the moved member's number is left as it is.
        if (matchIndex < 0) {
            return;
        }
        String prefix = longNumber.substring(0, matchIndex + 1);
        pasteLongNumber = longNumber.replace(prefix, pasteParentPrefix);
        dy.set("longnumber", pasteLongNumber);
    }

    protected String queryParentId(final String id, String entityId) {
        // Returns the parent id as a string, or "" unless exactly one row matches.
        String parent = "";
        String selectFields = "parent";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                entityId, selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return parent;
    }

    /**
     * 更换位置
     * 上移指定对象
     *
     * @param entityName 成员实体名
     * @param id         根据该id获取对应数据
     */
    protected boolean moveUpMember(String entityName, Long id) {
        // Swaps dseq with the nearest earlier sibling. Example, siblings at 1, 2, 3: moving 3
        // reads [2, 1], so 2 becomes 3 and the moved one 2; moving 2 reads only [1], so 1 becomes
        // 2 and the moved one gets 0.
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (NOT_ALLOW_MOVE.contains(entityName) && currentDy.getInt("issysmember") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”是预置成员，不允许上移、下移。","DimensionDisplayList_140", "fi-bcm-formplugin", new Object[]{currentDy.getString("number")}));
            return false;
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq", "<", seq));
        // Reads at most two earlier siblings, largest dseq first; the count decides the value used
        // below.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(),
                "dseq desc", 2);
        if (docs != null && docs.size() > 0) {
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (NOT_ALLOW_MOVE.contains(entityName) && changeDy.getInt("issysmember") == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            changeDy.set("dseq", seq);
            currentDy.set("dseq", docs.size() == 1 ? 0 : seq - 1);
            // The swap and the share-copy reorder share one transaction; a failure rolls back, is
            // logged and returns false.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
                    DimensionUtils.moveShare(entityName, currentDy, changeDy, getModelId());
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveUpMember fail."+ThrowableHelper.toString(ex));
                    return false;
                }
            }

            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id ,getUserId(), DimMemberOperateTypeEnum.UP);

            return true;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
        return false;
    }

    /**
     * 更换位置
     * 下移指定对象
     *
     * @param entityName 成员实体名
     * @param id         根据该id获取对应数据
     */
    protected boolean moveDownMember(String entityName, Long id) {
        // Swaps with the next sibling: the sibling takes the current dseq and the moved member
        // gets that value plus 1. Example: siblings at 2 and 5, moving 2: 5 becomes 2 and the
        // moved one 3.
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (NOT_ALLOW_MOVE.contains(entityName) && currentDy.getInt("issysmember") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”是预置成员，不允许上移、下移。","DimensionDisplayList_140", "fi-bcm-formplugin", new Object[]{currentDy.getString("number")}));
            return false;
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq", ">", seq));

        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(),
                "dseq", 1);
        if (docs != null && docs.size() > 0) {
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (NOT_ALLOW_MOVE.contains(entityName) && changeDy.getInt("issysmember") == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            changeDy.set("dseq", seq);
            currentDy.set("dseq", seq + 1);
            // The swap and the share-copy reorder share one transaction; a failure rolls back and
            // returns false, so no log is written.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
                    DimensionUtils.moveShare(entityName, currentDy, changeDy, getModelId());
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveDownMember fail."+ThrowableHelper.toString(ex));
                    return false;
                }
            }

            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.DOWN);
            return true;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
        return false;
    }

    /**
     * Returns the member's dseq, or 1 when the id is not found.
     */
    protected int getDSeq(long id) {
        QFilter fdimenId = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("dseq");
        }
        return 1;
    }

    protected void resetUIStatusOnEntryClick(RowClickEvent evt) {
        // On a row click, re-enables adding, caches the dimension's entity, form and member id,
        // then sets the buttons for that row's node type.
        IPageCache pg = this.getPageCache();
        this.getView().setEnable(Boolean.TRUE,"baritemaddsub","baritemaddlevel");
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String selectFields = "name, memberform, membermodel, model.id";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_dimension", selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String memberform = dcs.get(0).getString("memberform");
            String entityId = dcs.get(0).getString("membermodel");
            pg.put("entity", entityId);
            pg.put("memberform", memberform);

            DynamicObject selectDynamicObject = this.getModel().getEntryRowEntity("treeentryentity", evt.getRow());
            if (selectDynamicObject == null) {
                return;
            }
            String selectMemberId = selectDynamicObject.getString("memberid");

            pg.put("membertreeid", selectMemberId);
            refreshButtonOnCurrentRow();
        }
    }

    private void refreshButtonOnCurrentRow() {
        // Stored rows, or no row, enable all edit buttons. Share rows allow delete and sync only
        // for SHARE_E, never allow cut, paste or adding children and siblings, and always allow
        // adding a share. The scheme rules then apply on top.
        DimNodeType nodeType = getCurrentRowNodeType();
        DynamicObject dy = DimensionUtils.getSelectMember("treeentryentity", this.getView());
        if (dy == null || nodeType == DimNodeType.STORE) {
            editEnable(true);
        } else {
            this.getView().setEnable(nodeType == DimNodeType.SHARE_E, "baritemdel", "barsycnbymember");
            this.getView().setEnable(Boolean.FALSE, "baritemcut", "baritempaste", "baritemaddsub", "baritemaddlevel");
            this.getView().setEnable(Boolean.TRUE, "baritemaddshare");
        }
        setStatusOfBaritem();
    }

    private DimNodeType getCurrentRowNodeType() {
        // No current row counts as a virtual node, so the callers that refuse virtual nodes also
        // refuse when nothing is current.
        IDataModel model = this.getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
        if (entryRowEntity == null) {
            return DimNodeType.SHARE_V;
        }
        return DimNodeType.getType(entryRowEntity.getString("nodetype"));
    }

    protected void editEnable(boolean enable) {
        // Turns all member-editing toolbar items on or off together.
        this.getView().setEnable(enable, "baritemdel",
                "baritemcut",
                "baritempaste",
                "baritemaddsub",
                "baritemaddlevel",
                "baritemaddshare",
                "barsycnbymember"
                );
    }

    /**
     * 修改父节点是否叶子节点
     */
    private void updateParentIsLeafByParent(long modelId, long parentId, String entityName) {
        // Marks the parent as a leaf only when it still exists and has no children; a dynamic
        // parent is switched to stored in the record and in OLAP.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        if (!QueryServiceHelper.exists(entityName, filter.toArray())&& QueryServiceHelper.exists(entityName, parentId)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId,entityName);
            dynamicObject.set("isleaf",1);
            if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype"))){
                dynamicObject.set("storagetype",StorageTypeEnum.STORAGE.index);
                OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number"),dynamicObject.getString("dimension.number"),
                        dynamicObject.getString("number"), MemberStorageTypes.Stored);
            }
            SaveServiceHelper.save(dynamicObject.getDataEntityType(),new Object[]{dynamicObject});
        }
    }

    public List<String> getProperties(String entityName, String appId) {
        //实体模型字段按照应用区分开
        DimNewShowPropertyEnum dimEnum = DimNewShowPropertyEnum.getEnumBySign(entityName, appId);
        List<String> properties = new ArrayList<>(Arrays.asList(dimEnum.getShowlist()));
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }


    public String getSelectMemberFields(String menberentityid) {
        // Base columns include the aliases memberid, modifier, creator and the ten custom property
        // names dpname1..10; each entity adds its own columns, and the date-type tree replaces the
        // list entirely.
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension " +
                ",dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2," +
                "dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4," +
                "dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6," +
                "dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8," +
                "dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
        if ("bcm_entitymembertree".equals(menberentityid)) {
            selectMemberFields += ",belongscheme.name as belongscheme,cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg" +
                    ", bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate" +
                    ",simplename,shownumber,creditcode,orgcode,isindependentorg" +
                    ",entitypart.isouterorg as isouterorg";
        }
        if ("bcm_accountmembertree".equals(menberentityid)) {
            selectMemberFields += ",accounttype,drcrdirect,datatype,belongscheme.name as belongscheme,simplename" +
                    ",exchange,entryrate,isparticipmerge,islosscarry,iscaltype,assostoremem.name as assostoremem";
        }
        if ("bcm_periodmembertree".equals(menberentityid)) {
            selectMemberFields += ",effdate,expdate,simplename,lastperiod,effmonth,effday,expmonth,expday";
        }
        if ("bcm_scenemembertree".equals(menberentityid)) {
            selectMemberFields += ",enablehisrec,dchangetype,datatype,isversioned";
        }
        if ("bcm_eb_versionmembertree".equals(menberentityid)) {
            selectMemberFields += ",vtype";
        }
        //日期维度树添加查询字段
        if ("eb_datetypemembertree".equals(menberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,description" +
                    ",versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";
        }

        if ("bcm_processmembertree".equals(menberentityid)) {
            selectMemberFields += ",datasource,isbizrule,assostoremem.name as assostoremem";
        }
        if ("bcm_audittrialmembertree".equals(menberentityid)) {
            selectMemberFields += ",datasource,use,assostoremem.name as assostoremem";
        }
        if("bcm_changetypemembertree".equals(menberentityid)) {
            selectMemberFields += ",datatype,changeway,ismerge,datafrom,isexchange,assostoremem.name as assostoremem,belongscheme.name as belongscheme";
        }
        if("bcm_rulemembertree".equals(menberentityid)) {
            selectMemberFields += ",ismerge,assostoremem.name as assostoremem";
        }
        if("bcm_datasortmembertree".equals(menberentityid)){
            selectMemberFields += ",datatype,ismerge";
        }

        if("bcm_userdefinedmembertree".equals(menberentityid)){
            selectMemberFields += ",simplename,datatype,isseq,isoriginalcur,ismerge,assostoremem.name as assostoremem,belongscheme.name as belongscheme";

        }
        return selectMemberFields;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Loads a row's children into the grid on expand, filtered by model, dimension, active
        // status and scheme permission.
        String dimId = getPageCache().get(dimensionCacheKey);
        String entityName = getPageCache().get(memberformCacheKey);
        DynamicObject rowObj = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long memberId = rowObj.getLong("id");
        long modelId = getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", Long.parseLong(dimId));
        filter.and(new QFilter("status", "!=", "A"));
        // 增加控股方案权限范围(成员范围授权)
        filterCslPerm(filter, modelId, LongUtil.toLong(dimId), memberId);
        QFilter memFilter = new QFilter("id", "=", memberId);
        // When expand-all runs (packAndExpend sets the flag), every descendant is loaded by
        // longnumber prefix; otherwise only direct children. The member itself always matches by
        // id.
        if (ThreadCache.get("dimensionExpendAll") != null){
            String longNumber = MemberReader.findMemberById(modelId, entityName, memberId).getLongNumber();
            memFilter.or("longnumber", "like", longNumber + "%");
        }else {
            memFilter.or("parent", "=", memberId);
        }

        try {
            // When the next row already has this row as pid, the children are loaded, so nothing
            // is queried.
            DynamicObject next = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
            if (next != null && next.getLong("pid") == rowObj.getLong("id")) {
                return;
            }
        } catch (Throwable t) {
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }

        filter.and(memFilter);
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
        }
        String fields = getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, fields, filter.toArray(), "dseq");
        if (members.size() == 0) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(entityName, appId);
        // Inserts the rows below the clicked row, refreshes only from that row, and collapses the
        // inserted rows.
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), rowObj.getLong("id"), rowObj.getString("storagetype"),entityName);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity", evt.getRowKey());
        DimensionUtils.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // Adds the clicked row to the current selection and makes it the focused row.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        // Records the expanded id for virtual loading.
        VirtualLoadingUtil.cacheExpendIds(getView(), LongUtil.toLong(evt.getNodeId()));
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    private void invokeOperation() {
        // Opens the batch import form with a plugin descriptor whose class name comes from
        // getCustomImportPluginClassName for the cached entity.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", getCustomImportPluginClassName(getPageCache().get(memberformCacheKey)));
        plugin.put("Enabled", true);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);
        DynamicObject selectDimension;
        if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))){
            selectDimension = getDimension();
            showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
        }else {
            selectDimension = getDimension();
            // The import bill form id swaps "tree" for "imp": "bcm_accountmembertree" becomes
            // "bcm_accountmemberimp"; the extension structure uses its own form id.
            showParameter.setCustomParam("BillFormId",getPageCache().get(memberformCacheKey).replaceAll("tree", "imp"));
        }
        if (selectDimension != null) {
            showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
        }
        showParameter.setCustomParam("ServiceAppId", getBizAppId());
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
        showParameter.setCustomParam("cslscheme", LongUtil.toLong(getPageCache().get("csltreenodeclick")));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport", "1");
        showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
        showParameter.setCustomParam("CheckRightAppId",getView().getFormShowParameter().getAppId());
        // The isfileimport close callback is a no-op in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        getView().showForm(showParameter);
    }

    @SDKMark
    protected String getCustomImportPluginClassName(String entityName){
        return DimensionUtils.getPluginClassName(entityName);
    }


    @SDKMark
    public String getPluginClassName() {
        // Maps the cached member entity to its batch import plugin class; an entity not listed
        // gives "".
        String entityName = getPageCache().get(memberformCacheKey);
        String className="";
        switch (entityName) {
            case "bcm_entitymembertree":
                className = "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
                break;
            case "bcm_accountmembertree":
                className =  "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
                break;
            case "bcm_changetypemembertree":
                className =  "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
                break;
            case "bcm_userdefinedmembertree":
                className =  "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
                break;
            case "bcm_icmembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
                break;
            case "bcm_currencymembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
                break;
            case "bcm_audittrialmembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
                break;
            case "bcm_scenemembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
                   break;
            case "bcm_structofextend":
                className = "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
                break;
            case "bcm_datasortmembertree":
                className = "kd.fi.bcm.formplugin.dimension.batchimp.DataSortDimensionBatchImport";
                break;
            default:
            // other dimmember :system dimension
        }
      return className;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies the bdcurrency control with this plugin as F7 listener, so a picker opened by
        // systemImport reaches beforeF7Select in later requests.
        if (e.getKey().equals("bdcurrency")){
            BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }

    private void sychDimMember() {
        // Opens the member sync form in a new tab.
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShow);
        getView().showForm(formShow);
    }
    private void packAndExpend(String key) {
        // Collapses the selected rows, or fully expands them by loading every descendant.
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        int[] selectRows = treeEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0){
            // The same resource key as the other row-selection tips.
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u884c\u3002", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("baritempackup".equals(key)){
            treeEntry.collapse(selectRows);
        }else {
            List<Long> selectIds = getSelectMembers();
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            // Group-node rows directly under a selected member are expanded as well as the
            // selected members.
            List<Long> childrenIds = dyc.stream().filter(d -> d.getBoolean("isGroupNode") && selectIds.contains(d.getLong("pid"))).map(m -> m.getLong("id")).collect(Collectors.toList());
            childrenIds.addAll(selectIds);
            // Makes queryTreeNodeChildren load all descendants by longnumber during this request.
            ThreadCache.put("dimensionExpendAll", true);
            for (int i = 0; i < childrenIds.size(); i++) {
                // The rows are re-read on each step, because loading children shifts later
                // indices.
                dyc = this.getModel().getEntryEntity("treeentryentity");
                int index = getSelectIndex(dyc, childrenIds.get(i));
                Map<String, Object> map = new HashMap<>(2);
                map.put("rowkey",index);
                map.put("id",dyc.get(index).get("id"));
                treeEntry.loadChildrenData(map);
            }
            int[] rowIndex = new int[selectIds.size()];
            for (int i = 0; i < selectIds.size(); i++) {
                rowIndex[i]=(getSelectIndex(this.getModel().getEntryEntity("treeentryentity"), selectIds.get(i)));
            }
            treeEntry.expand(rowIndex);
            treeEntry.selectRows(rowIndex,rowIndex[0]);
        }
    }
    private int getSelectIndex(DynamicObjectCollection docs, Long selectId) {
        // Returns the row index of the id, or 0 for a null or zero id and when no row matches.
        if (selectId == null || selectId == 0){
            return 0;
        }
        for (int i = 0; i < docs.size(); i++) {
            if (selectId == (docs.get(i).getLong("id"))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opens the entity organization view for the cached dimension.
     */
    private void dimensionOrgView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionorgview");
        showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    private void checkCtrlOrgNumber(String dimensionID, String selectMemberId){
        // 判断是否控股组织维度
        DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionID));
        String dimensionNum = dimension.getString("number");
        // 维度为组织维度，判断该组织是否已作为其他组织的控股组织
        if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())){
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("ctrlorg", "=", LongUtil.toLong(selectMemberId));
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
            if (org != null){
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u5df2\u88ab\u5176\u4ed6\u7ec4\u7ec7\u6210\u5458\u8bbe\u7f6e\u4e3a\u63a7\u80a1\u7ec4\u7ec7\uff0c\u4e0d\u53ef\u65b0\u589e\u8be5\u7ec4\u7ec7\u6210\u5458\u7684\u4e0b\u7ea7\u3002", "DimensionDisplayList_158", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 构建控股方案树
     **/
    protected void buildCslTree() {
        // Rebuilds the scheme tree and focuses one node, which through the tree listener rebuilds
        // the member grid. The cached dimension id must be set.
        TreeView treeView = (TreeView) this.getControl("cslschemetree");
        treeView.deleteAllNodes();

        long modelId = getModelId();
        IPageCache pageCache = this.getPageCache();
        long dimId = Long.parseLong(pageCache.get(dimensionCacheKey));
        if (modelId == 0)
            return;
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, dimId, true, treeView);
            String schemeId = pageCache.get("csltreenodeclick");
            // The root id is cached for other handlers.
            pageCache.put("cache_root", root.getId());
            //树节点点击记录存储为空，则从单据缓存参数中获取数据
            if (StringUtils.isEmpty(schemeId))
                schemeId = (String)getFormCustomParam("cslschemeId");
            TreeNode node = root;
            List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
            // With no remembered scheme, the first enabled view (nodetype 1) in tree order is
            // focused, or else the root; the choice is cached.
            if (schemeId == null) {
                // 默认选中控制节点， 如果没有控制方案选中根节点
                for (TreeNode tn : nodeList) {
                    QFilter qf = new QFilter("id", "=", Long.valueOf(tn.getId()));
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, isenable, nodetype", qf.toArray());
                    if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                pageCache.put("csltreenodeclick", node.getId());
            } else {
                // 如果记住的控股方案不存在(被删除了), 默认选中根节点
                for (TreeNode tn : nodeList) {
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }
            treeView.expand(root.getId());
            treeView.focusNode(node);
            // Simulates a click on the chosen node so cslTreeNodeClick builds the member grid.
            treeView.treeNodeClick(node.getParentid(), node.getId());
            this.getView().setEnable(true, new String[]{"baritemaddscheme", "baritemmove", "packandexpend", "baritemdel"});
        } catch (KDBizException ex) {
            // A business error while building the tree disables the structure buttons and shows
            // the message.
            this.getView().setEnable(false, new String[]{"baritemaddscheme", "baritemmove", "packandexpend", "baritemdel"});
            this.getView().showErrorNotification(ex.getMessage());
        }

        // The belong-scheme column follows the dimension's opendimview flag.
        setBelongSchemeColumn(dimId);
    }

    /**
     * 增加组织建模组
     */
    private void addCslSchemeGroup() {
        // A new category needs a focused category (nodetype other than 1); a view cannot hold
        // categories.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        QFilter qf = new QFilter("id", "=", focusNodeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
        if (scheme.getInt("nodetype") == 1) {
            getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_161", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
        this.getView().showForm(parameter);

    }

    /**
     * 编辑组织建模组
     */
    private void editCslSchemeGroup() {
        // Edits the focused view or category; a node deleted meanwhile shows a refresh tip.
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类。", "DimensionDisplayList_162",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype",
                new QFilter[] { new QFilter("id", "=", Long.parseLong(focusNodeId)) });
        if (dy == null) {
            getView().showTipNotification(ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。",
                    "DimensionDisplayList_163", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.setCustomParam("model", getModelId());
        baseShowParameter.setCustomParam("dimNum", MemberReader
                .getDimensionNumById(LongUtil.toLong(getPageCache().get(dimensionCacheKey))));
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        if ("0".equals(dy.getString("nodetype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_207",
                    "fi-bcm-formplugin", new Object[0]));
        }
        this.getView().showForm(baseShowParameter);

    }


    /**
     * Clears both search caches and the grid, then rebuilds the members for the focused scheme
     * node and caches it as csltreenodeclick.
     */
    protected void cslTreeNodeClick(TreeView cslTree) {
        // 清空成员搜索缓存
        SearchCacheManager.clearDimensionMemberSearch(this.getPageCache());
        GlobalCacheServiceHelper.getCommonCache()
                .invalidateStartsWithKey("MemberSearch_");

        // 删除树
        getModel().deleteEntryData("treeentryentity");

        TreeView.TreeState state = cslTree.getTreeState();
        buildMemberTreeByCslNodeClick(state.getFocusNodeId(), state.getFocusNode().get("parentid").toString(),
                Long.parseLong(getPageCache().get(dimensionCacheKey)));
        // 缓存导航树选中节点id
        getPageCache().put("csltreenodeclick", state.getFocusNodeId());
        //重新加载树
        getView().updateView("treeentryentity");
    }


    /**
     * 组织建模组 新增方案
     */
    private void addScheme() {

        // New views go under the focused category; when the focus is a view or missing from the
        // cache, the parent is null.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) ||
                getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();

        if (StringUtils.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_cslscheme", "nodetype");
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("dimNum", MemberReader.getDimensionNumById(LongUtil.toLong(getPageCache().get(dimensionCacheKey))));
        parameter.setCustomParam("isScheme", true);
        // Shares the btneditgroup callback id, which rebuilds the scheme tree on close.
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        this.getView().showForm(parameter);

    }

    /**
     * 维度账户管理视图
     */
    private void dimensionAccView() {
        // Opens the dimension account view modally for the cached dimension.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Moves the RateEntity member to the end: [Entity, RateEntity, A] becomes [Entity, A,
     * RateEntity].
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }

    private void openShowConfig() {
        // The extension structure and the IC tree are always lists, so they get a tip instead of
        // the display-mode form.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject dimension = this.getDimension(dimensionID);
        String membermodel = dimension.getString("membermodel");
        if ("bcm_structofextend".equals(membermodel) || "bcm_icmembertree".equals(membermodel)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            // The form opens on the current mode, show_tree when none is cached.
            String showconfig = getPageCache().get("pageItem") != null ? getPageCache().get("pageItem") : "show_tree";
            showParameter.setCustomParam("pageItem", showconfig);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setFormId("bcm_dim_showconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "show_config_callback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Builds the member view for the chosen display mode: the flat list, tree_table with its own
     * container, the CM scheme tree for entity and hierarchical dimensions, or the plain tree
     * grid.
     */
    private void buildMembersData(DynamicObject dimension) {
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");
        getPageCache().put("dimensionNum", dimensionNumber);
        String pageItem = getPageCache().get("pageItem");
        if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign)
                || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
            getPageCache().put(memberformCacheKey, dimMemberSign);
            TreeView tree = getView().getControl("treeviewap");
            treeOnClick(tree);
        } else if ("tree_table".equals(pageItem) && "bcm_userdefinedmembertree".equals(dimMemberSign)) {
            getPageCache().put(memberformCacheKey, dimMemberSign);
            TreeView tree = getView().getControl("treeviewap");
            treeOnClick(tree);
            getView().setVisible(Boolean.TRUE, "splitcontainerap4");
            getView().setVisible(Boolean.FALSE, "splitcontainerap1", "splitcontainerap2", "splitcontainerap3",
                    "flexpanelap3", "flexpanelap7");
            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap4");
            splitContainer.hidePanel(SplitDirection.left, true);

        } else if ((DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) || CslSchemeServiceHelper.isDisplayCslOfHir(getView(), dimension.getLong("id"))) && isCM()) {
            // 实体维度先构建组织视图
            getPageCache().put(memberformCacheKey, dimMemberSign);
            buildCslTree();
            getView().setVisible(Boolean.FALSE, "splitcontainerap1", "splitcontainerap3", "flexpanelap7", "splitcontainerap4");
            getView().setVisible(Boolean.TRUE, "splitcontainerap2", "flexpanelap3");
            SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
            container.hidePanel(SplitDirection.left, false);
            this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme"
                    , "baritemmove", "baritemap");
        } else {
            TreeView tree = getView().getControl("treeviewap");
            treeOnClick(tree);
            getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
            getView().setVisible(false, "splitcontainerap1");
            getView().setVisible(false, "splitcontainerap3");
            getView().setVisible(false, "flexpanelap7", "splitcontainerap4");
            SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
            container.hidePanel(SplitDirection.left, true);
        }
    }

    /**
     * Builds the tree grid for a dimension: active members of the model and dimension, period
     * dates formatted, column visibility from the user's grid settings, and the first row
     * selected.
     */
    protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);

        //选中组织建模组扩展
        if ("true".equals(getPageCache().get("isExtDim"))) {
            getPageCache().put(memberformCacheKey, "bcm_dimension_ext");
            return;
        }
        membEntityId = dimension.getString("membermodel");

        String menberentityid = membEntityId;
        getPageCache().put(memberformCacheKey, menberentityid);
        handleOnClickCommonEvent(dimensionNum);
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        //汇率方案
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);

        // Large entities load only levels 1 and 2 at first and show only the first row expanded;
        // deeper rows load on expand.
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);

        if (isVirtual) {
            memberFilters.add("level", "in", Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)));
        }
        if ("bcm_entitymembertree".equals(menberentityid)) {
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }
        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid,
                selectMemberFields, memberFilters.toArray(), "dseq");
        if (members.size() == 0) {
            return;
        }

        if ("bcm_periodmembertree".equals(menberentityid)) {
            members.stream().forEach(dynamicObject -> {
                int effmonth = dynamicObject.getInt("effmonth");
                int effday = dynamicObject.getInt("effday");
                int expmonth = dynamicObject.getInt("expmonth");
                int expday = dynamicObject.getInt("expday");
                // A zero month or day leaves the date empty; otherwise the month and day index is
                // turned into display text.
                if (effmonth == 0 || effday == 0) {
                    dynamicObject.set("effdate", "");
                } else {
                    dynamicObject.set("effdate", PeriodLangENEnum.getMouthDayByIndex(effmonth, effday));
                }
                if (expmonth == 0 || expday == 0) {
                    dynamicObject.set("expdate", "");
                } else {
                    dynamicObject.set("expdate", PeriodLangENEnum.getMouthDayByIndex(expmonth, expday));
                }

            });
        }


        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");

        //设置树对象
        TreeEntryNewUtil.newTreeEntry(getModel(), members, properties);

        // Without virtual loading, the grid stays expanded unless refreshMembers set keepTree.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else if (!"true".equals(keepTree)) {
            treeEntry.setCollapse(false);
        }
        DimNewShowPropertyEnum showpro = DimNewShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DimNewShowPropertyEnum allp = DimNewShowPropertyEnum.getEnumBySign("all", appId);

        //设置字段可见性
        Set<String> fields = setVisibleFieldByUserConfig(showpro);
        // Hides every known member field, then shows the entity's fields minus those the user hid.
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, fields.toArray(new String[0]));

        if (!"true".equals(keepTree)) {
            getPageCache().put("expendIds", null);
        }

        // The cycle column is hidden for every dimension except data type.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            //非数据类型维度隐藏周期列
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
        }
        treeEntry.selectRows(0);
        treeEntry.setColumnProperty("belongscheme", "visible", "bcm_entitymembertree".equals(menberentityid));
    }

    /**
     * 根据用户配置，获取显示字段
     */
    private Set<String> setVisibleFieldByUserConfig(DimNewShowPropertyEnum showpro) {
        // Returns the show list minus the fields the user's saved grid settings mark hidden.
        // Example: show list [number, name, level] with level hidden gives [number, name].
        Set<String> allFields = Sets.newHashSet(showpro.getShowlist());
        IFormView formView = this.getView();
        FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
        UserConfig gridConfig =
                service.loadUserConfig(UserConfigUtils.buildUserConfigKey(formView.getEntityId(), "treeentryentity"));
        String treeEntitySetting = gridConfig.getSetting();
        if (StringUtils.isNotEmpty(treeEntitySetting)) {
            JSONArray jsonArray = JSON.parseArray(treeEntitySetting);
            Set<String> fields = new HashSet<>(16);
            for (Object o : jsonArray) {
                JSONObject field = (JSONObject) o;
                if (field.getBoolean("hide")) {
                    fields.add(field.getString("fieldKey"));
                }
            }
            allFields.removeAll(fields);
        }
        return allFields;
    }

    protected void buildMemberList() {
        // 更新成员列
        BillList billlist = this.getControl("billlistapcom");
        QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        billlist.setClearSelection(Boolean.TRUE);
        billlist.getEntryState().setColumnQFilter(null);
        billlist.setOrderBy("level,dseq");
        billlist.setFilter(qf);
        billlist.refresh();
    }

	/**
	 * 展示表格集合操作逻辑
	 *
	 * @param args 构建数据入参
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Puts the row's custom property names into the status column, each followed by ";".
		// Example: names "Red", null, "Big" give "Red;Big;". A name containing ";" stops the join.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int startRow, int pageSize) {
				DynamicObjectCollection rows = super.getData(startRow, pageSize);
				String dimMemberSign = DimensionDisplayList.this.getPageCache().get(memberformCacheKey);
				if (rows.isEmpty()) {
					return rows;
				}
				// && binds tighter than ||: either show_table with entity, account or user-defined
				// members, or tree_table with user-defined members.
				if (("show_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem"))) &&
						("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign))
						|| ("tree_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem")) && "bcm_userdefinedmembertree".equals(dimMemberSign))) {
					for (DynamicObject row : rows) {
						StringBuilder dpropertyId = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							if (Objects.isNull(row.get("dpropertyid" + i + ".name"))) {
								continue;
							}
							String str = row.getString("dpropertyid" + i + ".name");
							if (!StringUtils.isNotEmpty(str)) {
								continue;
							}
							if (str.contains(";")) {
								break;
							}
							dpropertyId.append(str);
							dpropertyId.append(";");
						}
						if (StringUtils.isNotEmpty(dpropertyId.toString())) {
							row.set("status", dpropertyId.toString());
						} else {
							row.set("status", "");
						}
					}
				}
				return rows;
			}
		});
	}


	private String mappedList2TreeOfDim(String membermodel) {
		// Maps a member entity to its list form; other entities give null.
		switch (membermodel) {
			case "bcm_entitymembertree":
				return "bcm_entitymember_list";
			case "bcm_accountmembertree":
				return "bcm_accountmember_list";
			case "bcm_userdefinedmembertree":
				return "bcm_udefinedmember_list";
		}
		return null;
	}

	protected void setBillListFormId() {
		// Points the flat list at the list form and entity of the cached source and clears the
		// cached entry entity settings.
		String memberModel = getCacheSource();
		String memberList = mappedList2TreeOfDim(memberModel);
		BillList billList = (BillList) getView().getControl("billlistapcom");
		billList.setBillFormId(memberList);
		billList.getContext().getEntryEntityDtos().clear();
		billList.setEntityId(memberModel);
		billList.setEntryEntity(memberModel);
	}

	protected String getCacheSource() {
		// Returns the cached list source, writing the entity tree default on first use.
		if (getPageCache().get("presource") != null) {
			return getPageCache().get("presource");
		} else {
			getPageCache().put("presource", "bcm_entitymembertree");
			return "bcm_entitymembertree";
		}
	}

	protected void setStatusOfBaritem() {
		// Non-legal views of the entity dimension disable adding children and siblings; sharing
		// follows the isAllowImpNonStatutoryView parameter. In CM, a share row belonging to the
		// current view may still add children.
		String cslSchemeId = getPageCache().get("csltreenodeclick");
		String dimId = getPageCache().get(dimensionCacheKey);
		DynamicObject dimension = getDimension(dimId);
		String number = dimension.getString("number");
		if (cslSchemeId != null && DimTypesEnum.ENTITY.getNumber()
				.equals(number)) {
			DynamicObject org = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", new QFilter("id", "=", Long.parseLong(cslSchemeId)).toArray());
			if (org != null && !org.getBoolean("islegalorgview")) {
				getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
				if (ConfigServiceHelper.getBoolParam(getModelId(), "isAllowImpNonStatutoryView")) {
					getView().setEnable(true, "baritemaddshare");
				} else {
					getView().setEnable(false, "baritemaddshare");
				}
			}
		}

		int selectedRow = getModel().getEntryCurrentRowIndex("treeentryentity");
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", selectedRow);
		if (isCM() && entryRowEntity != null && DimTypesEnum.ENTITY.getNumber()
				.equals(number) && StorageTypeEnum.SHARE.getOIndex()
				.equals(entryRowEntity.getString("storagetype")) && EntityTreeUtil.isBelongCurSchemeOfShareMem(getModelId(), Long.parseLong(cslSchemeId), entryRowEntity.getLong("id"))) {
			getView().setEnable(true, "baritemaddsub");
		}
	}

	/**
	 * 下载当前维度对应的自定义扩展属性模板
	 */
	protected void downloadCusProTmp() {
		// Only the entity dimension has the custom property template, and it needs at least one
		// custom property.
		String entityName = getPageCache().get(memberformCacheKey);
		if (!"bcm_entitymembertree".equals(entityName)) {
			getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作。", "DimensionDisplayList_216", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
		DynamicObject dimDy = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
		DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");
		if (entryentitys.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先维护当前维度的自定义扩展属性，再下载。", "DimensionDisplayList_217", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		exportTmpOfCusPro(dimDy);
	}

	/**
	 * 导出当前维度的自定义扩展属性信息
	 *
	 * @param dimDy 扩展属性
	 */
	private void exportTmpOfCusPro(DynamicObject dimDy) {
		// Columns are four fixed fields plus one per custom property, with column index mapped to
		// property id. Example: two properties give six columns, and a member's values fill
		// indexes 4 and 5.
		DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");
		int size = entryentitys.size();
		String[] fieldNumList = new String[size + 4];
		String[] fieldNameList = new String[size + 4];
		List<String[]> captions = Arrays.asList(new String[][] {fieldNumList, fieldNameList});
		fieldNumList[0] = "dimension.number";
		fieldNumList[1] = "dimension.name";
		fieldNumList[2] = "member.number";
		fieldNumList[3] = "member.name";
		fieldNameList[0] = ResManager.loadKDString("维度编码", "", "fi-bcm-formplugin");
		fieldNameList[1] = ResManager.loadKDString("维度名称", "", "fi-bcm-formplugin");
		fieldNameList[2] = ResManager.loadKDString("成员编码", "", "fi-bcm-formplugin");
		fieldNameList[3] = ResManager.loadKDString("成员名称", "", "fi-bcm-formplugin");
		Map<Integer, Long> cusId2Indexs = new HashMap<>(16);

		for (int i = 0; i < entryentitys.size(); i++) {
			DynamicObject entryDy = entryentitys.get(i);
			fieldNumList[i + 4] = entryDy.getString("entrynumber");
			fieldNameList[i + 4] = entryDy.getString("entryname");
			cusId2Indexs.put(i + 4, entryDy.getLong("id"));
		}
		List<DynamicObject> entryTreeEntity = getSelectedRows();
		Set<Long> memIds = entryTreeEntity.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
		Map<Long, Map<Long, String>> cusValuesOfMems = DimensionServiceHelper.getCusValuesOfMems(getModelId(),memIds);
		String dimNum = dimDy.getString("number");
		String dimName = dimDy.getString("name");
		String title = String.format(ResManager.loadKDString("%s维度自定义扩展属性模板", "DimensionDisplayList_218", "fi-bcm-formplugin", new Object[0]), dimName);
		List<String[]> excelList = new ArrayList<>(entryTreeEntity.size());
		for (DynamicObject dynamicObject : entryTreeEntity) {
			String[] values = new String[fieldNumList.length];
			values[0] = dimNum;
			values[1] = dimName;
			values[2] = dynamicObject.getString("number");
			values[3] = dynamicObject.getString("name");
			Map<Long, String> cusId2Values = cusValuesOfMems.get(dynamicObject.getLong("id"));
			// Members without stored values keep null property cells.
			if (cusId2Values != null && cusId2Values.size() > 0) {
				for (int i = 4; i < fieldNumList.length; i++) {
					values[i] = cusId2Values.get(cusId2Indexs.get(i));
				}
			}
			excelList.add(values);
		}
		ThreeTuple<String, List<String[]>, List<String[]>> excelTuple = new ThreeTuple<>(title, captions, excelList);
		String url = ImportAndExportUtil.exportDefinde(title, excelTuple);
		if (url != null) {
			downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
		}
	}

	/**
	 * 获取已选的成员,未选择时取当前维度的成员
	 *
	 * @return 成员集合
	 */
	private List<DynamicObject> getSelectedRows() {
		// Uses the selected grid rows, or else every enabled member of the dimension; entity
		// members skip the rate entity and keep to the focused scheme and its sub-schemes. Rows
		// are de-duplicated and sorted by number.
		List<DynamicObject> dys = new ArrayList<>(10);
		int[] selectRows = ((EntryGrid) getControl("treeentryentity")).getSelectRows();
		if (selectRows.length > 0) {
			for (int selectRow : selectRows) {
				dys.add(getModel().getEntryRowEntity("treeentryentity", selectRow));
			}
		} else {
			long modelId = getModelId();
			QFilter filterModel = new QFilter("model", "=", modelId);
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and(new QFilter("status", "=", "C"));
			filter.and(new QFilter("dimension", "=", Long.parseLong(getPageCache().get(dimensionCacheKey))));
			String entityName = getPageCache().get(memberformCacheKey);
			String schemeId = null;
			if (isCM()) {
				TreeView treeView = this.getControl("cslschemetree");
				schemeId = treeView.getTreeState().getFocusNodeId();
			} else if (isRPT()) {
				schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
			}
			if ("bcm_entitymembertree".equals(entityName)) {
				filter.and(new QFilter("isexchangerate", "=", false));
				if (StringUtils.isNotEmpty(schemeId)) {
					QFilter qf = new QFilter("id", "=", Long.parseLong(schemeId));
					DynamicObject schemeRoot = QueryServiceHelper.queryOne("bcm_cslscheme", "longnumber",
							qf.toArray());
					// Sub-schemes are found by longnumber prefix of the focused scheme; the scheme
					// itself is added by id.
					QFilter cslFilter = new QFilter("longnumber", "like", schemeRoot.getString("longnumber") + "%");
					DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id",
							new QFilter[] {cslFilter, filterModel});
					List<Long> schemeIds = schemes.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					schemeIds.add(LongUtil.toLong(schemeId));
					filter.and(new QFilter("cslscheme", "in", schemeIds));
				}
			}
			dys = QueryServiceHelper.query(entityName, "id, number, name", filter.toArray());
		}
		// The TreeSet keeps one row per number: two rows numbered "A" leave one.
		dys = dys.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x -> x.getString("number")))), ArrayList::new));
		return dys;
	}

	/**
	 * 导入自定义扩展数据
	 */
	protected void downloadCusProImp() {
		// Custom property import is only for the entity dimension; the close callback shows
		// success on a true return.
		String entityName = getPageCache().get(memberformCacheKey);
		if (!"bcm_entitymembertree".equals(entityName)) {
			getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作。", "DimensionDisplayList_216", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_custompro_imp");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("dimId", getPageCache().get(dimensionCacheKey));
		showParameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
		showParameter.setCustomParam("modelId", getModelId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "custom_pro_imp_cb");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * 成员引用明细查看
	 */
	protected void showRrportOfMemberRefer() {
		// IC members come from the billlistap selection and others from the grid; with no grid
		// selection the id set stays empty.
		long modelId = getModelId();
		long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
		String entityName = getPageCache().get(memberformCacheKey);
		Set<Long> ids = new HashSet<>(10);
		IDataModel model = getModel();
		if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			ids = selectedRows.stream().map(x -> Long.parseLong(x.getPrimaryKeyValue().toString())).collect(Collectors.toSet());
		} else {
			TreeEntryGrid control = getControl("treeentryentity");
			int[] selectRows = control.getSelectRows();
			if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
				new ArrayList<>(10);
			} else {
				for (int selectRow : selectRows) {
					DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", selectRow);
					ids.add(entryRowEntity.getLong("id"));
				}
			}
		}
		FormShowParameter form = new FormShowParameter();
		form.setFormId("bcm_memreferreport");
		form.setCustomParam("memIds", ids);
		form.setCustomParam("model", modelId);
		form.setCustomParam("dimension", dimId);
		form.setCustomParam("entityName", entityName);
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), form);
		getView().showForm(form);
	}

	/**
	 * 打开枚举设置
	 */
	protected void newEnum() {
		// Opens enum settings in a tab whose page id is fixed per dimension page.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_enum_manager");
		showParameter.setPageId(getView().getPageId() + "bcm_enum_manager");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		showParameter.setCaption(ResManager.loadKDString("枚举设置", "EnumList_31", "fi-bcm-formplugin", new Object[0]));
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		getView().showForm(showParameter);

	}

	/**
	 * 打开分段设置
	 */
	protected void stageSetting() {
		// Opens the stage lock settings in a tab whose page id is fixed per dimension page.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_datalocksetting");
		showParameter.setPageId(getView().getPageId() + "bcm_datalocksetting");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		showParameter.setCaption(ResManager.loadKDString("分段设置", "SceneEnableStageList_1", "fi-bcm-formplugin", new Object[0]));
		XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
		getView().showForm(showParameter);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Member moves run here after a permission check, and the framework operation is
		// cancelled, so only the custom swap takes effect.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String opName = operate.getOperateKey();
		if ("moveentryup".equals(opName) || "moveentrydown".equals(opName)) {
			doCheckPermission("bcm_dimensionmanager", "4715a0df000000ac", getModelId(),getBizAppId());
			downAndUpMember(opName);
			args.setCancel(true);
		}
	}

	/**
	 * 根据维度、模板名称,获取模板id
	 *
	 * @param entityName  维度表单实体
	 * @param dimExpTemEnumOp 维度导出模板
	 * @return 模板id
	 */
	private List<Object> getTemId(Optional<DimensionExportTemEnum> dimExpTemEnumOp, String entityName) {
		// Returns the ids of import templates matching the entity's template number, with a fixed
		// number for RPT entity members; an empty optional gives null.
		if (dimExpTemEnumOp.isPresent()) {
			//RPT的实体维度需导入模板,特殊处理
			boolean flag = isRPT() && "bcm_entitymembertree".equals(entityName);
			QFBuilder qf = new QFBuilder("number", "=", flag ? "bcm_entitymemberimp_IMPT_RPT" : dimExpTemEnumOp.get().getTmpNumber());
			return QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qf.toArray(), "", -1);
		}
		return null;
	}

	private String getCslId(long modelId, String entityName, boolean displayCslOfHir) {
		// Entity and hierarchical dimensions export by scheme: the focused node in CM, the default
		// scheme in RPT; otherwise the id is "".
		String schemeId = "";
		if (entityName.equals("bcm_entitymembertree") || displayCslOfHir) {
			if (isCM()) {
				TreeView treeView = this.getControl("cslschemetree");
				schemeId = treeView.getTreeState().getFocusNodeId();
			} else if (isRPT()) {
				schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
			}
		}
		return schemeId;
	}

	private void exportMembers(long modelId, String schemeId, String entityNameImp, String entityName, List<Long> selectTreeNode, long tmpId, String focusNodeId) {
		// IC and user-defined dimensions take the batched export; others export once, passing
		// selectData only when rows are chosen.
		if ("bcm_icmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName)) {
			exportMembers(modelId, LongUtil.toLong(focusNodeId), selectTreeNode, tmpId, entityNameImp, entityName, schemeId);
		} else {
			FormView formView = (FormView) getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			Map<String, Object> outputParams = new HashMap<>();
			outputParams.put("modelId", modelId);
			outputParams.put("dimId", Long.parseLong(focusNodeId));
			outputParams.put("schemeId", schemeId);
			if ("bcm_icmembertree".equals(entityName) || ("tree_table".equals(getPageCache().get("pageItem")) && "bcm_userdefinedmembertree".equals(getPageCache().get(memberformCacheKey)))) {
				outputParams.put("selectData", selectTreeNode);
			} else {
				int size = selectTreeNode.size();
				if (size > 0) {
					outputParams.put("selectData", selectTreeNode);
				}
			}
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
			String url = null;
			try {
				url = exportExecuteStrategyContext.export(routeAppId, tmpId, entityNameImp, entityName, outputParams);
			} catch (IOException e) {
				throw new KDBizException(e, new ErrorCode("", ""));
			}
			if (StringUtils.isNotEmpty(url)) {
				downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
			}
		}
	}

    private void exportMembers(long modelId, long dimId, List<Long> selectTreeNode, long tmpId, String entityNameImp, String entityName, String schemeId) {
        // Exports in batches of 100000 ids; an empty selection exports every member. Example:
        // 250000 ids give three files named with prefixes 1, 2 and 3, zipped into one download;
        // 80000 ids give one file downloaded directly.
        FormView formView = (FormView) this.getView();
        String routeAppId = formView.getFormShowParameter().getServiceAppId();
        Map<String, Object> outputParams = new HashMap<>(4);
        outputParams.put("modelId", modelId);
        outputParams.put("dimId", dimId);
        outputParams.put("schemeId", schemeId);

        DimensionMemberExportStrategy exportStrategy = new DimensionMemberExportStrategy();
        ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext(exportStrategy);

        if (selectTreeNode.isEmpty()) {
            selectTreeNode = exportStrategy.getAllMembers(modelId, dimId, entityName, "");
        }

        AtomicInteger index = new AtomicInteger();
        HashMap<String, String> fileNameUrlMap = new HashMap<>(16);
        // 每个文件最多 100000 条成员，超出时分批引出并打包
        boolean isOnlyOnce = selectTreeNode.size() <= 100000;
        BatchProcessHelper.batchConsume(selectTreeNode, 100000, batchIds -> {
            try {
                index.getAndIncrement();
                outputParams.put("selectData", batchIds);
                if (!isOnlyOnce) {
                    exportStrategy.exportPrefix = String.format(ResManager.loadKDString("引出数据%s_", "ExportExecute_1", "fi-bcm-business", new Object[0]), index.get());
                }
                String url = exportExecuteStrategyContext.export(routeAppId, tmpId, entityNameImp, entityName, outputParams);
                if (StringUtils.isNotEmpty(url)) {
                    String fileName = ExportUtil.genFullFileName(tmpId, entityName, exportStrategy.exportPrefix);
                    fileNameUrlMap.put(fileName, url);
                }
            } catch (IOException exception) {
                throw new KDBizException(exception, new ErrorCode("", ""), new Object[0]);
            }
        });
        if (!fileNameUrlMap.isEmpty()) {
            if (fileNameUrlMap.size() == 1) {
                String url = fileNameUrlMap.values().iterator().next();
                downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
            } else {
                String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);
                String fileName = ExportUtil.genFileName(tmpId, entityName, exportPrefix);
                String zipUrl = ExportUtil.zipFile(fileName, fileNameUrlMap);
                downloadFile(zipUrl, "bcm_dimensionmanager", "1G2FW/G3YIL8");
            }
        }
    }


    /**
     * 构造左侧成员树
     */
    protected void buildCslTreeOfList() {
        // Builds the tree_table node tree from the dimension's non-leaf members in level and dseq
        // order.
        long modelId = this.getModelId();
        long dimId = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        qfBuilder.add(new QFilter("dimension", QCP.equals, dimId));
        qfBuilder.add(new QFilter("isleaf", QCP.equals, "0"));
        DynamicObjectCollection doc = QueryServiceHelper
                .query("bcm_userdefinedmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq"
                        , qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = this.getControl("treeviewapnode");
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    /**
     * 构造左侧树
     */
    private void buildLeftTree(final AbstractTreeNode<Object> root) {
        // Builds the node tree with every node open, focuses the cached node or the root, and
        // refreshes the list.
        TreeView tree = this.getControl("treeviewapnode");
        setOpenOfTreeNode(root);
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
        TreeNode nodeRoot = treeModel.buildEntryTree(tree);
        nodeRoot.iterate(0, v -> v.setIsOpened(true));
        if (root.getChildren() == null) {
            return;
        }

        String focusNodeId = this.getPageCache().get("treetablecslcacheid");
        if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
            focusNodeId = root.getId();
            this.getPageCache().put("treetablecslcacheid", focusNodeId);
        }
        TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
        node.setIsOpened(Boolean.TRUE);
        tree.focusNode(node);
        treeRefresh("billlistaptt");
    }


    /**
     * 递归收起树节点
     */
    private void setOpenOfTreeNode(ITreeNode<Object> root) {
        // Recursively marks every node in the model as closed.
        root.SetIsOpened(Boolean.FALSE);
        for (ITreeNode<Object> child : root.getChildren()) {
            setOpenOfTreeNode(child);
        }
    }

    /**
     * 树刷新 ，修改表格
     */
    protected void treeRefresh(String billTag) {
        // Reloads the list with the current node filter, clearing the selection and column
        // filters.
        BillList billList = getControl(billTag);

        // 清除已选中的行
        billList.setClearSelection(true);
        billList.getEntryState().setColumnQFilter(null);

        billList.getFilterParameter().setFilter(getTtFilters());
        billList.setOrderBy("level,dseq");
        billList.refresh();
    }

    /**
     * 获取成员列表查询条件
     */
    protected QFilter getTtFilters() {
        // Filters the list by model, dimension and focused node. With include-subordinates on, a
        // node with longnumber "C1!C2" matches longnumber "C1!C2!%" or number C2; otherwise the
        // node itself and its direct children.
        String focusNodeId = this.getPageCache().get("treetablecslcacheid");
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        long dimId = LongUtil.toLong(this.getPageCache().get(dimensionCacheKey));
        qFilter.and(new QFilter("dimension", "=", dimId));
        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            boolean includeSubordinates = (boolean) getModel().getValue("inclusubordimems");
            QFilter filter1 = new QFilter("model", QCP.equals, this.getModelId());
            filter1.and(new QFilter("id", QCP.equals, id));
            DynamicObject focusNode = QueryServiceHelper
                    .queryOne("bcm_userdefinedmembertree", "longnumber,number", filter1.toArray());
            if (includeSubordinates && focusNode != null) {
                qFilter.and(new QFilter("longnumber", QCP.like, focusNode.getString("longnumber") + "!" + "%")
                        .or(new QFilter("number", QCP.equals, focusNode.getString("number"))));
            } else {
                qFilter.and(new QFilter("parent.id", QCP.equals, id).or("id", QCP.equals, id));
            }
        }
        return qFilter;
    }


    /**
     * 切换表格
     */
    protected void setBillListTtFormId() {
        // Points the tree_table list at the list form of its cached entity.
        String memberModel = getCacheSourceTt();
        String memberList = mappedList2TreeOfDim(memberModel);
        BillList billList = this.getControl("billlistaptt");
        billList.changeBillFormId(memberList);
    }

    protected String getCacheSourceTt() {
        // 判断下缓存里面是否存在成员实体
        if (this.getPageCache().get("presourcett") != null) {
            return this.getPageCache().get("presourcett");
        } else {
            // 默认是单表
            this.getPageCache().put("presourcett", "bcm_userdefinedmembertree");
            return "bcm_userdefinedmembertree";
        }
    }

    /**
     * 处理点击左侧树表格数据刷新
     */
    private void nodeClick(TreeView tree) {
        // Caches the clicked node id, then reloads the list under it.
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            String focusNodeId = (String) state.getFocusNode().get("id");
            this.getPageCache().put("treetablecslcacheid", focusNodeId);
        }
        treeRefresh("billlistaptt");
    }

    /**
     * 设置方案列的可显性
     */
    protected void setBelongSchemeColumn(long dimId) {
        // Shows the belong-scheme column only when the dimension's opendimview flag is on.
        DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
        boolean isOpen = false;
        if (dimDy != null) {
            isOpen = dimDy.getBoolean("opendimview");
        }
        ((TreeEntryGrid) this.getControl("treeentryentity")).setColumnProperty("belongscheme", "visible", isOpen);
    }

    /**
     * 处理查询回车事件
     */
    protected void searchEnterLister(TreeEntryGrid treeEntry, SearchEnterEvent searchEvent) {
        // Needs a current row; a non-empty text is cached as the search with the current position,
        // the match index is reset, and a forward search runs.
        Object selectPk = treeEntry.getView().getModel().getValue("memberid");
        int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
        if (selectPk == null) {
            return;
        }
        // 保存查询条件到缓存
        if (StringUtils.isNotEmpty(searchEvent.getText())) {
            String searchContent = JSON.toJSONString(searchEvent);
            getPageCache().put("search", searchContent);
            getPageCache().put("searchText", searchEvent.getText());
            getPageCache().put("lastsearch", selectPk.toString());
            getPageCache().put("lastselect", selectRow + "");
            SearchCacheManager.clearCurrentIndexCache(getPageCache());
            dimensionMemberSearchAndUpdateShowView(searchContent, 1);
        }
    }

    /**
     * 左树节点点击监听，构造右侧树表
     */
    protected void buildMemberTreeByCslNodeClick(String focusNodeId, String focusNodePid, long dimensionId) {
        // A view node (parent id non-empty and not "0") of an open-view dimension builds the
        // hierarchy for that view; other nodes build the flat scheme tree.
        if (StringUtils.isNotEmpty(focusNodeId)) {
            DynamicObject dimDy = MemberReader.getDimensionDynById(dimensionId);
            String entityName = dimDy.getString("membermodel");
            boolean openDimView = DimensionUtils.isOpenDimView(dimDy.getLong("id"));
            Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            if (openDimView && StringUtils.isNotEmpty(focusNodePid) && !"0".equals(focusNodePid)) {
                buildMemberTreeHir(modelId, entityName, focusNodeId, focusNodePid);
            } else {
                buildMemberTreeNoHie(modelId, dimensionId, entityName, focusNodeId, focusNodePid);
            }
        }
    }


    /**
     * Builds the grid from the view's member nodes plus the level-1 root; with the root alone, or
     * nothing at all, the delete, cut and paste buttons are disabled.
     */
    private void buildMemberTreeHir(long modelId, String entityName, String focusNodeId, String focusNodePid) {
        boolean rootCls = StringUtils.isEmpty(focusNodePid) || "0".equals(focusNodePid);
        long cslschemeId = ConvertUtil.convertStrToLong(focusNodeId);
        Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslschemeId, 0L, entityName, false);
        if (id2Nodes.size() == 0) {
            return;
        }
        Set<Long> ids = id2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.and("dimension", "=", LongUtil.toLong(this.getPageCache().get(dimensionCacheKey)));
        memberFilters.add(new QFilter("id", "in", ids).or("level", "=", 1));
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper
                .query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
        if (members.size() <= 1) {
            // 没有成员，或者树切换到非该组织的树，将增删复等按钮禁用
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemdel", "baritemcut", "baritempaste"});
            return;
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{"baritemdel", "baritemcut", "baritempaste"});
        }
        DimensionTree<String, DimensionNode> dimTree = TreeEntryNewUtil.buildDimTree(members, id2Nodes);
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = this.getProperties(entityName, appId);
        TreeEntryNewUtil.newTreeEntryOfHie(getModel(), members, properties, dimTree);
        // When the focused node is not a root category, the root's row is removed from the grid.
        if (!rootCls) {
            // 如果不是从根节点切换过来的，移除第一行的根节点
            getModel().getEntryEntity("treeentryentity").remove(0);
        }
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");

        treeEntry.setCollapse(true);

        DimNewShowPropertyEnum showpro = DimNewShowPropertyEnum.getEnumBySign(entityName, appId);
        DimNewShowPropertyEnum allp = DimNewShowPropertyEnum.getEnumBySign("all", appId);
        Set<String> fields = setVisibleFieldByUserConfig(showpro);
        // 直接隐藏全部字段再显示必要字段
        this.getView().setVisible(false, allp.getShowlist());
        this.getView().setVisible(true, fields.toArray(new String[]{}));
        if (!"true".equals(keepTree)) {
            this.getPageCache().put("expendIds", null);
        }
        List<String> list = new ArrayList<>();
        list.add("cycle");
        Map<String, Object> visableMap = new HashMap<>();
        visableMap.put("visible", false);
        visableMap.put("keys", list.toArray());
        this.getClientViewProxy().addAction("setVisible", visableMap);

        // 初始化选中默认节点
        treeEntry.selectRows(0);
    }


    /**
     * Root categories load levels 1–2 in every permitted scheme plus 0; entity views load active
     * levels 2–3 of that scheme; other dimensions load everything in the scheme.
     */
    private void buildMemberTreeNoHie(long modelId, long dimensionId, String entityName, String focusNodeId, String focusNodePid) {
        boolean isOrgDim = "bcm_entitymembertree".equals(entityName);
        boolean rootCls = StringUtils.isEmpty(focusNodePid) || "0".equals(focusNodePid);
        long cslschemeId = ConvertUtil.convertStrToLong(focusNodeId);
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.add("status", "!=", "A");
        memberFilters.and("dimension", "=", dimensionId);
        List<Long> cslschemeIds = null;
        if (rootCls) {
            // 自表树根节点切换，添加对方案权限控制
            memberFilters.add("level", "in", Arrays.asList(1, 2));
            cslschemeIds = getHadPermCsl(LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")), dimensionId);
            cslschemeIds.add(0L);
            memberFilters.add("cslscheme", "in", cslschemeIds);
        } else if (isOrgDim) {
            memberFilters.add("level", "in", Arrays.asList(2, 3));
            memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(focusNodeId));
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            cslschemeIds = Collections.singletonList(cslschemeId);
        } else {
            memberFilters.add("cslscheme", "=", cslschemeId);
            cslschemeIds = Collections.singletonList(cslschemeId);
        }
        // The cache key holds the single scheme id, or "" when several schemes are loaded.
        String cslId = cslschemeIds.size() > 1 ? "" : cslschemeIds.get(0).toString();
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(this.getView().getFormShowParameter().getFormId() + "_" + modelId + "_" + dimensionId + "_" + cslId);
        // Entity views allow adding only in legal views.
        if (isOrgDim && StringUtils.isNotEmpty(cslId) && !"0".equals(cslId)) {
            QFilter qf = new QFilter("id", QCP.equals, Long.parseLong(cslId));
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
            getView().setEnable(cslScheme.getBoolean("islegalorgview"), new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare"});
        }
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper
                .query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
        if (isOrgDim) {
            setRateEntityLast(members);
        }
        if (members.size() == 0) {
            // 没有成员，或者树切换到非该组织的树，将增删复等按钮禁用
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemdel", "baritemcut", "baritempaste"});
            return;
        }
        getView().setEnable(Boolean.TRUE, new String[]{"baritemdel", "baritemcut", "baritempaste"});

        Long parentId = 0L;
        // Below the root category, a level-2 member must carry a parent id; when none does, the
        // data error tip is shown.
        if (!StringUtils.isEmpty(focusNodePid) && !"0".equals(focusNodePid)) {
            Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
            parentId = first.orElse(0L);
            if (0L == parentId) {
                log.error(members.toString());
                this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        getView().setEnable(Boolean.TRUE, new String[]{"baritemdel", "baritemcut", "baritempaste"});
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = this.getProperties(entityName, appId);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");


        TreeEntryNewUtil.newTreeEntry(getModel(), members, properties);
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);

        DimNewShowPropertyEnum showpro = DimNewShowPropertyEnum.getEnumBySign(entityName, appId);
        DimNewShowPropertyEnum allp = DimNewShowPropertyEnum.getEnumBySign("all", appId);
        Set<String> fields = setVisibleFieldByUserConfig(showpro);
        // 直接隐藏全部字段再显示必要字段
        this.getView().setVisible(false, allp.getShowlist());
        this.getView().setVisible(true, fields.toArray(new String[]{}));
        if (!"true".equals(keepTree)) {
            this.getPageCache().put("expendIds", null);
        }
        List<String> list = new ArrayList<>();
        list.add("cycle");
        Map<String, Object> visableMap = new HashMap<>();
        visableMap.put("visible", false);
        visableMap.put("keys", list.toArray());
        this.getClientViewProxy().addAction("setVisible", visableMap);

        treeEntry.selectRows(0);
    }

    @SuppressWarnings("unchecked")
    private void filterCslPerm(QFilter filter, long modelId, Long dimId, long memberId) {
        String entityName = getPageCache().get(memberformCacheKey);
        // 仅处理组织维或启用了维度视图的维度
        if (!"bcm_entitymembertree".equals(entityName) && !CslSchemeServiceHelper.isDisplayCslOfHir(this.getView(), dimId)) {
            return;
        }
        IDNumberTreeNode memNode = MemberReader.findMemberById(modelId, entityName, memberId);
        if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        if (memNode.getLevel() == 1) {
            List<Long> cslschemeIds = getHadPermCsl(modelId, dimId);
            cslschemeIds.add(0L);
            filter.and("cslscheme", "in", cslschemeIds);
            if (this.isRPT() && "bcm_entitymembertree".equals(entityName)) {
                filter.and("isexchangerate", "=", false);
            }
        }
    }

    private List<Long> getHadPermCsl(long modelId, long dimId) {
        // Cached for the request per model and dimension: enabled schemes filtered by the user's
        // scheme permission.
        return (List<Long>) ThreadCache.get("cslschemeperm" + modelId + dimId, () -> {
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("dimension", "=", dimId);
            qFilter.and("isenable", "=", "1");
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
            CslSchemeServiceHelper.filterByPerm(dyc, modelId, dimId);
            return dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The status column holds the joined property names, so it is neither sortable nor
        // filterable.
        IListPlugin.super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            if ("status".equals(listColumn.getListFieldKey())) {
                listColumn.setColumnOrderAndFilter(Boolean.FALSE);
            }
        }
    }
}
