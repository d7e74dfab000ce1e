package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimNewShowPropertyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * 维度控制-维度-列表
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    //存放维度ID
    protected static String dimensionCacheKey = "select";
    //缓存当前打开的是哪个实体成员表
    protected static String memberformCacheKey = "memberformCache";

    private void exportMembers(long modelId, long dimId, List<Long> selectTreeNode, long tmpId, String entityNameImp, String entityName, String schemeId) {
        FormView formView = (FormView) this.getView();
        String routeAppId = formView.getFormShowParameter().getServiceAppId();
        // Capacity 4 fits the three fixed keys plus selectData, which is replaced for each batch.
        Map<String, Object> outputParams = new HashMap<>(4);
        outputParams.put("modelId", modelId);
        outputParams.put("dimId", dimId);
        outputParams.put("schemeId", schemeId);

        DimensionMemberExportStrategy exportStrategy = new DimensionMemberExportStrategy();
        ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext(exportStrategy);

        // An empty selection exports every member of the dimension.
        if (selectTreeNode.isEmpty()) {
            selectTreeNode = exportStrategy.getAllMembers(modelId, dimId, entityName, "");
        }

        AtomicInteger index = new AtomicInteger();
        HashMap<String, String> fileNameUrlMap = new HashMap<>(16);
        // 每个文件最多 100000 条成员，超出时分批引出并打包
        boolean isOnlyOnce = selectTreeNode.size() <= 100000;
        BatchProcessHelper.batchConsume(selectTreeNode, 100000, batchIds -> {
            try {
                // The counter is incremented before formatting, so batch numbering starts at 1.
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
                // The lambda cannot throw the checked IOException, so it is rethrown as an
                // unchecked business exception, which stops the remaining batches.
                throw new KDBizException(exception, new ErrorCode("", ""), new Object[0]);
            }
        });
        // If no batch produced a URL, nothing is downloaded. One file is downloaded directly;
        // several are zipped into one download.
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
        long modelId = this.getModelId();
        // The dimension id must already be in the page cache; parseLong throws on null or
        // non-numeric text.
        long dimId = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        qfBuilder.add(new QFilter("dimension", QCP.equals, dimId));
        // Only non-leaf nodes form the left tree. Ordering by level then dseq places parents
        // before their children.
        qfBuilder.add(new QFilter("isleaf", QCP.equals, "0"));
        DynamicObjectCollection doc = QueryServiceHelper
                .query("bcm_userdefinedmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq"
                        , qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // With no root built, the existing tree nodes are kept.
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
        TreeView tree = this.getControl("treeviewapnode");
        setOpenOfTreeNode(root);
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
        TreeNode nodeRoot = treeModel.buildEntryTree(tree);
        nodeRoot.iterate(0, v -> v.setIsOpened(true));
        // A root without children gets no focus and triggers no list refresh.
        if (root.getChildren() == null) {
            return;
        }

        String focusNodeId = this.getPageCache().get("treetablecslcacheid");
        // A cached focus id is kept only if it still exists in the rebuilt tree, searched to depth
        // 999. Otherwise the root becomes the focus and is cached for getTtFilters.
        if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
            focusNodeId = root.getId();
            this.getPageCache().put("treetablecslcacheid", focusNodeId);
        }
        TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
        node.setIsOpened(Boolean.TRUE);
        tree.focusNode(node);
        // Refresh runs after the focus id is cached, because the list filter reads it.
        treeRefresh("billlistaptt");
    }


    /**
     * 递归收起树节点
     */
    private void setOpenOfTreeNode(ITreeNode<Object> root) {
        root.SetIsOpened(Boolean.FALSE);
        for (ITreeNode<Object> child : root.getChildren()) {
            setOpenOfTreeNode(child);
        }
    }

    /**
     * 树刷新 ，修改表格
     */
    protected void treeRefresh(String billTag) {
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
        String focusNodeId = this.getPageCache().get("treetablecslcacheid");
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        long dimId = LongUtil.toLong(this.getPageCache().get(dimensionCacheKey));
        qFilter.and(new QFilter("dimension", "=", dimId));
        // Without a focus node, only model and dimension restrict the list, so every member of the
        // dimension is shown.
        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            // The checkbox value is unboxed, so the field must hold a Boolean; null would throw
            // here.
            boolean includeSubordinates = (boolean) getModel().getValue("inclusubordimems");
            QFilter filter1 = new QFilter("model", QCP.equals, this.getModelId());
            filter1.and(new QFilter("id", QCP.equals, id));
            DynamicObject focusNode = QueryServiceHelper
                    .queryOne("bcm_userdefinedmembertree", "longnumber,number", filter1.toArray());
            // If the focus node is not found, this falls back to the direct-children filter even
            // when subordinates are requested.
            if (includeSubordinates && focusNode != null) {
                // Subordinates match by long-number prefix plus the "!" separator, and the node
                // itself matches by number. For longnumber "A!B" this matches "A!B!C" but not
                // "A!BX".
                qFilter.and(new QFilter("longnumber", QCP.like, focusNode.getString("longnumber") + "!" + "%")
                        .or(new QFilter("number", QCP.equals, focusNode.getString("number"))));
            } else {
                // Only the focus node and its direct children are listed.
                qFilter.and(new QFilter("parent.id", QCP.equals, id).or("id", QCP.equals, id));
            }
        }
        return qFilter;
    }


    /**
     * 切换表格
     */
    protected void setBillListTtFormId() {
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
        TreeView.TreeState state = tree.getTreeState();
        // With no focus node, the previously cached id stays in effect and the list is still
        // refreshed.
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
        DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
        boolean isOpen = false;
        // If the dimension is not found, the scheme column is hidden.
        if (dimDy != null) {
            isOpen = dimDy.getBoolean("opendimview");
        }
        ((TreeEntryGrid) this.getControl("treeentryentity")).setColumnProperty("belongscheme", "visible", isOpen);
    }

    /**
     * 处理查询回车事件
     */
    protected void searchEnterLister(TreeEntryGrid treeEntry, SearchEnterEvent searchEvent) {
        Object selectPk = treeEntry.getView().getModel().getValue("memberid");
        int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
        // Searching does nothing without a current member.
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
            // The stored match index is cleared so the new search starts over.
            SearchCacheManager.clearCurrentIndexCache(getPageCache());
            dimensionMemberSearchAndUpdateShowView(searchContent, 1);
        }
    }

    /**
     * 左树节点点击监听，构造右侧树表
     */
    protected void buildMemberTreeByCslNodeClick(String focusNodeId, String focusNodePid, long dimensionId) {
        if (StringUtils.isNotEmpty(focusNodeId)) {
            DynamicObject dimDy = MemberReader.getDimensionDynById(dimensionId);
            String entityName = dimDy.getString("membermodel");
            boolean openDimView = DimensionUtils.isOpenDimView(dimDy.getLong("id"));
            Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            // The hierarchical tree is used only when the dimension view is open and the clicked
            // node has a real parent, not "0".
            if (openDimView && StringUtils.isNotEmpty(focusNodePid) && !"0".equals(focusNodePid)) {
                buildMemberTreeHir(modelId, entityName, focusNodeId, focusNodePid);
            } else {
                buildMemberTreeNoHie(modelId, dimensionId, entityName, focusNodeId, focusNodePid);
            }
        }
    }


    private void buildMemberTreeHir(long modelId, String entityName, String focusNodeId, String focusNodePid) {
        // The only caller passes a non-empty parent id other than "0", so this is always false and
        // the root row is always removed below.
        boolean rootCls = StringUtils.isEmpty(focusNodePid) || "0".equals(focusNodePid);
        long cslschemeId = ConvertUtil.convertStrToLong(focusNodeId);
        Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslschemeId, 0L, entityName, false);
        // No member nodes leaves the grid and buttons unchanged.
        if (id2Nodes.size() == 0) {
            return;
        }
        Set<Long> ids = id2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.and("dimension", "=", LongUtil.toLong(this.getPageCache().get(dimensionCacheKey)));
        // Level-1 rows are always added, so the result normally contains the root row even when no
        // scheme member matches.
        memberFilters.add(new QFilter("id", "in", ids).or("level", "=", 1));
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper
                .query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
        // One row or fewer means nothing beyond the root row, so editing buttons are disabled and
        // the grid is left as it was.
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
        // The stored expanded ids are cleared unless keepTree is "true".
        if (!"true".equals(keepTree)) {
            this.getPageCache().put("expendIds", null);
        }
        List<String> list = new ArrayList<>();
        list.add("cycle");
        Map<String, Object> visableMap = new HashMap<>();
        visableMap.put("visible", false);
        visableMap.put("keys", list.toArray());
        // The client is told to hide the "cycle" column.
        this.getClientViewProxy().addAction("setVisible", visableMap);

        // 初始化选中默认节点
        treeEntry.selectRows(0);
    }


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
            // Organization dimension below the root: only levels 2 and 3 of the chosen scheme, and
            // only rows whose bizchangerds.bizexpdate is null.
            memberFilters.add("level", "in", Arrays.asList(2, 3));
            memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(focusNodeId));
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            cslschemeIds = Collections.singletonList(cslschemeId);
        } else {
            memberFilters.add("cslscheme", "=", cslschemeId);
            cslschemeIds = Collections.singletonList(cslschemeId);
        }
        // The cache key suffix is empty when several schemes apply. At the root, permitted schemes
        // [11, 12] become [11, 12, 0], giving ""; a single scheme 11 gives "11".
        String cslId = cslschemeIds.size() > 1 ? "" : cslschemeIds.get(0).toString();
        // This drops the cached entry for this form, model, dimension and scheme so that later
        // reads rebuild it from current data.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(this.getView().getFormShowParameter().getFormId() + "_" + modelId + "_" + dimensionId + "_" + cslId);
        if (isOrgDim && StringUtils.isNotEmpty(cslId)) {
            QFilter qf = new QFilter("id", QCP.equals, Long.parseLong(cslId));
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
            // Add buttons are enabled only when the chosen scheme is a legal-organization view.
            getView().setEnable(cslScheme.getBoolean("islegalorgview"), new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare"});
        }
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper
                .query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
        if (isOrgDim) {
            setRateEntityLast(members);
        }
        // With no members, editing buttons are disabled and the grid is not rebuilt.
        if (members.size() == 0) {
            // 没有成员，或者树切换到非该组织的树，将增删复等按钮禁用
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemdel", "baritemcut", "baritempaste"});
            return;
        }
        getView().setEnable(Boolean.TRUE, new String[]{"baritemdel", "baritemcut", "baritempaste"});

        Long parentId = 0L;
        // Below the root, the parent of the first level-2 member must be non-zero. Otherwise the
        // rows are logged, a tip is shown, and the grid is not rebuilt.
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
        // The tree is collapsed except for the first row, which is then selected.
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
        // An unknown member leaves the filter unchanged.
        if (memNode == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        // Only a level-1 member adds the scheme restriction, which is the permitted schemes plus
        // id 0. In the RPT application, the organization dimension also excludes exchange-rate
        // members.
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
        // Within one thread, the permitted scheme ids are computed once per model and dimension:
        // enabled schemes filtered by the user's permission.
        return (List<Long>) ThreadCache.get("cslschemeperm" + modelId + dimId, () -> {
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("dimension", "=", dimId);
            qFilter.and("isenable", "=", "1");
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
            CslSchemeServiceHelper.filterByPerm(dyc, modelId, dimId);
            return dyc.stream().map(e -> (long) e.getLong("id")).collect(Collectors.toList());
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        IListPlugin.super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // The status column is excluded from column ordering and filtering.
            if ("status".equals(listColumn.getListFieldKey())) {
                listColumn.setColumnOrderAndFilter(Boolean.FALSE);
            }
        }
    }
}
