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

/**
 * 维度列表界面插件
 *
 */

public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    public enum EnumTime {
        A, B, C, D, E
    };
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /** 一级树形下新增维度组按钮的点击 -- btnaddgroup */
    private static final String btnaddgroup = "btnaddgroup";
    /** 一级树形下删除维度组按钮的点击 -- btndelgroup */
    private static final String btndelgroup = "btndelgroup";
    private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree",
            "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree", "bcm_currencymembertree",
            "bcm_audittrialmembertree", "bcm_scenemembertree", "bcm_datasortmembertree", "bcm_rulemembertree");
    /** 自定义模板 */
    protected static final String CUSTOM_PRO_TMP = "customprotmp";
    /** 自定义导入 */
    protected static final String CUSTOM_PRO_IMP = "customproimp";
    /** 打开设置界面的类型回调标示 */
    protected static final String SHOW_CONFIG_CALLBACK = "show_config_callback";
    protected static final String SHOW_TREE = "show_tree";
    protected static final String SHOW_TABLE = "show_table";
    protected static final String TREE_TABLE = "tree_table";

    protected static final String CSLTREENODECLICK = "csltreenodeclick";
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
    private static final String introducesynchro = "introducesynchro";
    private static final String treeviewap = "treeviewap";
    protected static final String treeentryentity = "treeentryentity";
    private static final String billlistap_com = "billlistapcom";
    protected static final String PRE_SOURCE = "presource";
    protected static final String flexpanelap7 = "flexpanelap7";
    private static final String isDeleteForce = "isDeleteForce";
    protected static final String ISEXTDIM = "isExtDim";
    protected static final String MEMBER_REFER_REPORT = "memreferreport";
    protected static final String SPLIT_COMTAINER_AP4 = "splitcontainerap4";
    protected static final String SPLIT_PANEL_AP5 = "splitpanelap5";
    private static final String TREE_VIEW_AP_CSL = "treeviewapcsl";
    private static final String TREE_VIEW_AP_NODE = "treeviewapnode";
    private static final String BILLLISTAP_TT = "billlistaptt";
    private static final String TREETABLE_CSL_CACHE_ID = "treetablecslcacheid";
    private static final String INCLU_SUB_ORDI_MEMS = "inclusubordimems";
    protected static final String PRE_SOURCE_TT = "presourcett";
    protected static final String OPEN_DIM_VIEW = "opendimview";
    protected static final String PAGE_ITEM = "pageItem";

    protected Set<String> noControlButtons = new HashSet<String>(Arrays.asList("baritemdel", "baritemsysimp",
            "baritemmember","setmapping", "baritemaddscheme",
            "baritemrefresh", "baritemrefresh", "definedproperty", "enumtype", "barorgview", "baraccview", "barimportcc",
            "barexportcc",
            "barsycn", "newenumtype", "dimensionmodifylog", "syncmember", "lastImportView", "introducesynchro","baritemaddshare",
            "adddifprocess", "showconfig", CUSTOM_PRO_TMP, CUSTOM_PRO_IMP, "memreferreport","newenum", "stagesetting","baritempackup","baritemexpend","fastImport"));

    private static final List NOT_ALLOW_MOVE = Lists.newArrayList(new String[] {"bcm_fymembertree", "bcm_periodmembertree",
            "bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
            "bcm_changetypemembertree","bcm_icmembertree"});

    private static final String[] number = {"Entity","Account", "Currency", "Scenario"};

    /**
     * 注册界面控件的事件监听
     * 
     */
    @Override
    public void initialize() {
        addItemClickListeners("toolbarap");// 添加工具栏的事件监听器
        TreeView tree = this.getView().getControl(treeviewap);
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        BillList billlistap = this.getView().getControl(billlistap_com);
        // First load defaults the member source to the entity tree, so setBillListFormId below
        // always has a source to read.
        if (this.getPageCache().get(PRE_SOURCE) == null) {
            this.getPageCache().put(PRE_SOURCE, "bcm_entitymembertree");
        }

        // Only fill the list's form id when it has none, so an id already picked from a dimension
        // click is kept.
        if (StringUtils.isEmpty(billlistap.getBillFormId())) {
            setBillListFormId();
        }
        this.getView().setVisible(true, "enumtype");
        boolean hasFeatureInCm = BlackListUtils.hasFeatureInCm("CMMeta");
        if(hasFeatureInCm) {
            this.getView().setVisible(false, "baritemaddscheme", "setmapping");
        }

        treeEntry.addHyperClickListener(this);

        addClickListeners("btnadd", "btndel", "btnedit", "imageup", "imagedown", "btnaddgroup", "btneditgroup",
                "btndelgroup", "dimup", "dimdown");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();

                if (state.getFocusNode() != null) {
                    String dimensionKeyID = state.getFocusNode().get(ID).toString();
                    DynamicObject dimension = getDimension(dimensionKeyID);
                    // Extension dimensions keep the previous presource and list form id; only
                    // ordinary dimensions switch the list to their own membermodel.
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
                    // The internal company node is created before the IC member form is cached, so
                    // the member list opened next has its entity node.
                    if ("InternalCompany".equals(dimensionNumber)) {
                        DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
                        getPageCache().put("memberform", "bcm_icmembertree");
                        getPageCache().put("entity", "bcm_icmembertree");
                    } else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)) {
                        DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
                    }
                    // Year, Period and ChangeType hide the import-sync button; every other
                    // dimension shows it again, because visibility carries over between clicks.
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
                    if("Entity".equals(dimensionNumber)){
                        DimensionUtil.initBizChangeType(getModelId(), (ComboEdit) getControl("bizchangetype"));
                    }

                    // Up and down moves are offered only for non-extension user-defined
                    // dimensions, which is the case moveUpDim and moveDownDim rely on.
                    if(!isExtDim && "bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))) {
                        getView().setVisible(true, "dimup", "dimdown");
                    } else {
                        getView().setVisible(false, "dimup", "dimdown");
                    }

                    // newenum and newenumtype are always shown as opposites, driven by the one
                    // model parameter.
                    boolean isOpenNewEnum = ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum");
                    getView().setVisible(isOpenNewEnum,"newenum");
                    getView().setVisible(!isOpenNewEnum,"newenumtype");

                    getView().setVisible(ApplicationTypeEnum.CM == getApplicationType(),"stagesetting");

                }
                // Runs for every click, including one with no focus node, after the page cache has
                // been updated above.
                treeOnClick(tree);

            }
        });

        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // A negative row index means no real row was clicked, so the UI status is left as
                // it is.
                if (evt.getRow() >= 0) {
                    resetUIStatusOnEntryClick(evt);
                }
            }
        });
        
        // Toolbar status is refreshed before the clicked node's children are loaded.
        treeEntry.addCellClickListener(evt->{
            setStatusOfBaritem();
            queryTreeNodeChildren(evt);
        });

        Search se = this.getControl("searchap");
        se.addEnterListener(enterEvent -> {
            searchEnterLister(treeEntry, enterEvent);
        });

        TreeView cslTree = this.getView().getControl(cslschemetree);
        cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                cslTreeNodeClick(cslTree);
            }
        });

        //层级关系列表超链监听
        billlistap.addHyperClickListener(e->{
            // Looks the clicked member up by its primary key so the hyperlink handler gets its
            // number and parent number.
            long id = (Long)billlistap.getFocusRowPkId();
            DynamicObject curMember =
                    QueryServiceHelper.queryOne(billlistap.getEntityId(), "id,number,name,parent.number,longnumber",
                            new QFilter[] {new QFilter("id", "in", new long[] {id})});
            onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"),false);
        });
        //层级关系列表过滤监听
        billlistap.addSetFilterListener(event->{
            // Members are limited to the current model, and shared-storage copies are left out so
            // each member is listed once.
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            event.getQFilters().add(qf);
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
            // The page cache under dimensionCacheKey must hold a numeric dimension id, or
            // Long.parseLong throws.
            DimensionListContext ctx = new DimensionListContext(e, getModelId(), Long.parseLong(getPageCache().get(dimensionCacheKey)));

            DimensionListStrategy.getDimMemberListStrategy(billlistap.getEntityId()).setValueOfDimField(ctx);
        });
        billlistap.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billlistap.addCreateListColumnsListener(this::beforeCreateListColumns);

        BillList billlistaptt = this.getView().getControl(BILLLISTAP_TT);

        //层级关系列表过滤监听
        billlistaptt.addSetFilterListener(event -> {
            // The tree-table list takes its filter from getTtFilters and always sorts by level,
            // parent number, then dseq.
            QFilter qf = getTtFilters();
            event.getQFilters().add(qf);
            event.setOrderBy("level, parent.number, dseq");
        });

        // 层级关系列表超链监听
        billlistaptt.addHyperClickListener(e -> {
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

        TreeView memTree = this.getView().getControl(TREE_VIEW_AP_NODE);
        memTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClick(memTree);
            }
        });

    }

    public DynamicObject getDimension(String dimId){
        return MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
    }

    /**
     * 监听许多按钮的事件
     * 
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Buttons do nothing until a model is chosen; an empty id or "0" both count as no model.
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
                || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }

        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            /** 增加维度判断是否显示绑定界面 */
            if ("btnadd".equals(((Button)evt.getSource()).getKey())) {
                addNewDimConfirm("addnewdim_confirm_two");
            }
            /** 编辑维度显示编辑界面 */
            else if ("btnedit".equals(((Button)evt.getSource()).getKey())) {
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
                // Searching up or down needs search text already in the page cache; -1 searches
                // upward and 1 downward.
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

                TreeEntryGrid treeEntry = this.getControl(treeentryentity);
                // selectPk.toString() below needs the current row to have a memberid value.
                Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
                String text = getPageCache().get("search");
                if (StringUtils.isNotEmpty(text)) {
                    // The current member and row are saved first so the downward search continues
                    // after them.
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
        long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObject[] dimDys = BusinessDataServiceHelper.load("bcm_dimension", "id, number, membermodel, dseq",
            qf.toArray(), "dseq");
        // A model with no dimensions has nothing to move.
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
        // The dimension tree is rebuilt from the saved order, and cached dimension entries
        // starting with "getDimensionDynById-" are dropped so getDimension reads the new dseq.
        tree.deleteAllNodes();
        searchDimension(EnumTime.E, String.valueOf(modelId));
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("getDimensionDynById-");
    }

    /**
     * 维度上移
     *
     * @param dimDys 维度dys
     */
    private void moveUpDim(DynamicObject[] dimDys) {
        // dimDys was loaded in ascending dseq order, so the element just before the selected one
        // is its neighbour above.
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        int selectedDimSeq = 0;
        List<DynamicObject> waitDys = new ArrayList<>(2);
        int i = 0;
        // Scans for the selected dimension; if its id is not in dimDys the loop ends with nothing
        // to save.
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
            // Swaps the two dseq values, e.g. selected 5 and neighbour 4 become 4 and 5.
            int preDseq = preDim.getInt("dseq");
            preDim.set("dseq", selectedDimSeq);
            dimDys[i].set("dseq", preDseq);
            waitDys.add(preDim);
            waitDys.add(dimDys[i]);
            break;
        }
        // Both rows are saved together only when a swap happened.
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
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));

        int selectedDimSeq = 0;
        // Finds the selected dimension; if it is not in dimDys, nothing happens and no tip is
        // shown.
        Optional<DynamicObject> selectedDyOp = Arrays.stream(dimDys).filter(x -> dimId == x.getLong("id")).findFirst();
        if (selectedDyOp.isPresent()) {
            List<DynamicObject> waitDys = new ArrayList<>(2);
            DynamicObject selectedDy = selectedDyOp.get();
            selectedDimSeq = selectedDy.getInt("dseq");
            // dimDys is in ascending dseq order, so the first element with a larger dseq is the
            // neighbour below.
            for (DynamicObject dimDy : dimDys) {
                // The neighbour's dseq is read before it is overwritten, so it can be given to the
                // selected dimension.
                int nextDseq = dimDy.getInt("dseq");
                if (selectedDimSeq < dimDy.getInt("dseq")) {
                    // Swaps the values, e.g. selected 3 and next 6 become 6 and 3; the neighbour
                    // below is not checked for being user-defined.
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

}
