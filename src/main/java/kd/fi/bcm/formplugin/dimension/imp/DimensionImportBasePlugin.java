/*
 * Runs a two-tree import form for dimension members. The left tree holds source members supplied
 * by a subclass, and the right tree holds the model's existing members plus whatever is moved
 * across. Both trees are kept as JSON in the page cache, along with a map of member numbers
 * already on the right. Each click handler deserialises the trees, changes them, redraws the
 * control and writes them back. Moved nodes are clones with fresh ids; "back" removes only nodes
 * flagged isNew. On confirm, batchSaveCommonDim walks the right tree under a dimension lock and
 * one transaction, saves member and tree records in batches and runs the subclass hooks.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionLockHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.formplugin.util.SearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 维度成员导入基础插件
 */
public class DimensionImportBasePlugin extends AbstractBaseListPlugin
        implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {
    /**
     * Page-cache key for the left tree's root as JSON, written with putBigObject. The left search
     * and its previous/next buttons read the tree back from the same key.
     */
    protected static final String leftTree = "lefttree";

    /**
     * Page-cache key for the right tree's root as JSON. It is written only by cacheRightRoot, and
     * both batch-save methods read it back directly.
     */
    protected static final String rightTree = "righttree";
    /**
     * Page-cache key for a map whose keys are member numbers already on the right, plus ids in the
     * consolidation entity case. Every value is "0", so only the keys matter in the existence
     * checks.
     */
    protected static final String rightTreeNodeIds = "rightTreeNodeIds";
    /**
     * Page-cache key for the id of the last clicked right-tree node. treeNodeClick writes it. When
     * it is empty, the move handlers refuse with a tip.
     */
    protected static final String rightCurrentNode = "rightCurrentNode";

    /**
     * Control key of the left tree view. The page-cache key for its data is the separate leftTree
     * constant.
     */
    protected static final String treeLeft = "treeleft";

    /**
     * Control key of the right tree view. initialize attaches the node-click listener only to this
     * control.
     */
    protected static final String treeRight = "treeright";
    /**
     * Page-cache key for the Base64-serialised list of left-tree search hits. An empty search puts
     * null here, which makes the previous/next buttons ask for a search first.
     */
    protected static final String LList = "llist";
    /**
     * Page-cache key for the index of the focused hit within the LList list. It is kept as a
     * decimal string and parsed on each previous/next click.
     */
    protected static final String LFocus = "lfocus";
    /**
     * Depth limit passed to every getTreeNode lookup on the cached trees in this class. The one
     * exception is goRight and getGroupIds, which pass 10.
     */
    protected static final int MAXLEVEL = 20;  // 展开最多20级

    /**
     * Display colour given to every clone made by cloneNode. It marks members that were moved but
     * not yet saved.
     */
    protected static final String color = "#0530b6";  // 蓝

    /**
     * Control key of the bill list used by the list-based variant (goRight) in place of a left
     * tree.
     */
    protected static final String BILL_LIST_STAP = "billlistap";

    /**
     * Page-cache key for the clicked left group node. getFilters reads it to limit the bill list
     * rows to that group's subtree.
     */
    protected static final String LEFT_CLICK_NODE_ID = "leftClickNodeId";
    /**
     * Page-cache key for the source entity of the bill list. getCacheSource falls back to
     * bd_customer when the key is absent.
     */
    protected static final String PRE_SOURCE = "presource";

    /**
     * Reserved OLAP member names. isNotAllowNumber compares against them ignoring case, so "ALL"
     * or "Null" is rejected the same as "all".
     */
    protected static final Set<String> OLAP_NOT_ALLOW_NUMBER = Collections.unmodifiableSet(Sets.newHashSet("all", "other", "none", "null"));
	/**
	 * Flush threshold for the traversal in assembleRightNodeHelper. When the member, tree-record
	 * or info buffer reaches 1000 entries, it is saved and cleared before the walk continues.
	 */
	protected static final int SIZE_BATCH = 1000;//一批操作的数据条数

    /**
     * Both trees get a child-query listener, but only the right tree gets a click listener. That
     * is why treeNodeClick always records a right-tree focus.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView treeleft = this.getView().getControl(treeLeft);
        TreeView treeright = this.getView().getControl(treeRight);
        treeleft.addTreeNodeQueryListener(this);  // 打开下一级
        treeright.addTreeNodeQueryListener(this);  // 打开下一级
        treeright.addTreeNodeClickListener(this);  // 获取焦点
    }

    /**
     * Registers the toolbar and button click handlers and the two search boxes. Both search
     * listeners capture the view, the page cache and the tree controls at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("baritemconfirm", "baritemcancel");
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
        this.addItemClickListeners("toolbarap");
        // 左树转移
        this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
        // 左树操作
        this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView leftTreeView = this.getControl(treeLeft);
        TreeView rightTreeView = this.getControl(treeRight);
        Search sl = this.getControl("searchapleft");
        // An empty left search clears LList, so searchbefore1/searchnext1 then report that a
        // search must be entered first. Otherwise the text is trimmed, lower-cased with the
        // English locale and passed to SearchUtil, which fills LList and LFocus.
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    pageCache.put(LList, null);
                    DimensionImportBasePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), view, pageCache, leftTreeView, leftTree, LList, LFocus);
            }
        });
        // The right search uses the "resultlist" key and SearchUtil's own cache entries. Its
        // previous/next buttons go through SearchUtil.getLeftOrRight.
        Search sr = this.getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    pageCache.put("resultlist", null);
                    view.showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), view, pageCache, rightTreeView, rightTree);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置币种默认隐藏
        this.getView().setVisible(false, "defaultcurrency");
        // The show parameters are copied into the page cache before the trees are built.
        // expandRightNextLevel reads "membermodel" and "modelID" from the cache, so this order
        // must stay.
        String membermodel = (String) this.getView().getFormShowParameter().getCustomParam("membermodel");
        this.getPageCache().put("membermodel", membermodel);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("modelID", modelId);
        String dimensionID = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        this.getPageCache().put("dimensionID", dimensionID);
        this.initLeftTree();
        this.initRightTree();

        // 取出体系号
        QFilter filterNumber = new QFilter("id", "=", LongUtil.toLong(modelId));
        // The model number is looked up after both trees exist and is cached as "modelNum".
        QFilter[] filters = new QFilter[] {filterNumber};
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "number", filters);
        String modelNum = modelObj.getString("number");
        this.getPageCache().put("modelNum", modelNum);
    }


    /**
     * 设置需要引入的内容下拉框
     */
    public void setComboList() {
        // Combo items are every DefinedImpSourceEnum value except entity, account and extend,
        // followed by enabled non-system bcm_bdconfig entries in creation order. Each item's value
        // is an entity number, and the selection defaults to the customer entity.
        ComboEdit fieldEditor = this.getView().getControl("source");
        List<ComboItem> items = new ArrayList<>(16);
        DefinedImpSourceEnum[] values = DefinedImpSourceEnum.values();
        for (DefinedImpSourceEnum sourceEnum : values) {
            if (sourceEnum != DefinedImpSourceEnum.entity && sourceEnum != DefinedImpSourceEnum.account && sourceEnum != DefinedImpSourceEnum.extend)
                items.add(new ComboItem(new LocaleString(sourceEnum.getName()), sourceEnum.getEntityNum()));

        }
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and("issys", QCP.equals, "0");
        DynamicObject[] baseData =
                BusinessDataServiceHelper.load("bcm_bdconfig", "number,name", filter.toArray(), "createtime");
        for (DynamicObject data : baseData) {
            items.add(new ComboItem(new LocaleString(data.getLocaleString("name").getLocaleValue()), data.getString("number")));
        }

        fieldEditor.setComboItems(items);
        this.getModel().setValue("source", DefinedImpSourceEnum.customer.getEntityNum());
    }

    /**
     * 初始化左树
     */
    protected void initLeftTree() {
        // The control is cleared first. A null root from getLeftRoot leaves the tree empty and
        // uncached, so getCacheLeftRoot returns null and the left-tree buttons return early. The
        // root is expanded fully before caching, so the cached JSON holds every level.
        TreeView treeleft = this.getView().getControl(treeLeft);
        treeleft.deleteAllNodes();
        TreeNode rootleft = this.getLeftRoot();
        if (rootleft == null)
            return;
        this.expandleftNextLevel(rootleft, true);
        treeleft.updateNode(rootleft);
        this.cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
    }

    /**
     * 初始化右树
     */
    protected void initRightTree() {
        // Builds the whole right tree at once and records each member number in rightNodeIds.
        // getRightRoot must return a root here, because its id and data are read without a null
        // check.
        TreeView treeright = this.getView().getControl(treeRight);
        TreeNode rootRight = this.getRightRoot();
        Map<String, String> rightNodeIds = new HashMap<>();
        expandRightNextLevel(rootRight, true, rightNodeIds);
        // For a consolidation model whose root is "Entity", the root is hidden and every
        // non-exchange-rate entity member is added to the map by both id and number. Those keys
        // then count as existing in the move checks.
        if (this.isCM() && StringUtils.equals(((DynamicObject) rootRight.getData()).getString("number"), "Entity")) {
            treeright.setRootVisible(false);
            QFilter fmodel = new QFilter("model", "=", this.getModelId());
            QFilter fefilter = new QFilter("isexchangerate", "=", "0");
            DynamicObjectCollection collection =
                    QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[] {fmodel, fefilter});
            for (DynamicObject dot : collection) {
                rightNodeIds.put(dot.getString("id"), "0");
                rightNodeIds.put(dot.getString("number"), "0");
            }
        }
        // 实体成员才需要初始化币种f7，维度成员自定义可以用这个插件，但不需要初始化币种f7，值为空。
        //设置币种默认是显示的
        if (StringUtils.equals(((DynamicObject) rootRight.getData()).getString("number"), "Entity")) {
            this.getView().setVisible(true, "defaultcurrency");
        }
        // After caching, the root is added, focused and clicked programmatically. The click sets
        // rightCurrentNode to the root id, so a move works before the user clicks anything.
        this.cacheRightRoot(rootRight);
        this.cacheRightIds(rightNodeIds);
        treeright.addNode(rootRight);
        treeright.focusNode(rootRight);
        rootRight.setIsOpened(true);
        treeright.treeNodeClick(null, rootRight.getId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 左树项目转移到右树
        if ("btngo".equals(key)) {
            // Left-to-right move of the checked nodes. It runs in order: target checks, number
            // legality, duplicates, controlling-org check, root-shape check, legal-entity check,
            // then the merge.
            TreeView treeright = this.getView().getControl(treeRight);
            //拿取要添加成员的上级节点
            String rightFocusId = this.getPageCache().get(rightCurrentNode);
            if (StringUtils.isEmpty(rightFocusId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimensionImportBasePlugin_0", "fi-bcm-formplugin"));
                return;
            }
            // The factory may return no action. When it returns one, a non-empty message from
            // checkImpOperation vetoes the move.
            DimemberBaseAction action =
                    DimensionFactory.getMemberImpAction(rightFocusId, "", this.getPageCache().get("membermodel"), "", this.getModelId() + "");
            if (action != null) {
                String message = action.checkImpOperation(rightFocusId);
                if ((!StringUtils.isEmpty(message))) {
                    this.getView().showTipNotification(message);
                    return;
                }
            }
            TreeNode rightRoot = this.getCacheRightRoot();
            // The focus node is resolved in the deserialised cached tree. All changes below apply
            // to that copy, which is written back at the end.
            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);
            String memberModel = this.getPageCache().get("membermodel");
            // checkCanCreateLeaf shows its own tip, so a false result simply stops here.
            boolean canCreate = this.checkCanCreateLeaf(rightFocusId, memberModel);
            if (!canCreate)
                return;
            // 左树的可以被选择的成员
            TreeView treeleft = this.getView().getControl(treeLeft);
            List<String> illegalSelectIds = Lists.newArrayList();
            // Checked left nodes are split by number legality: legal ids are returned, and illegal
            // ids collect in illegalSelectIds.
            List<String> selectIds = this.getCanMoveNumbers(treeleft, illegalSelectIds);

            if (selectIds.size() > 0) {
                // The left root's id "root" is never moved itself, even when it is checked.
                selectIds.remove("root");
            }
            if (selectIds.size() == 0 && illegalSelectIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "DimensionImportBasePlugin_4",
                        "fi-bcm-formplugin"));
                return;
            }
            // selectIds 非法数字不包括进来
            List<String> actSelectIds = new ArrayList<>();
            TreeNode leftRoot = this.getCacheLeftRoot();
            //右树已存在的所有成员编码和id
            Map<String, String> cache = this.getCacheRightIds();
            // Existing numbers are upper-cased so the check ignores case. isNodeExistsCase also
            // adds each checked number to this set, so a second checked node with the same number,
            // for example "a01" after "A01", counts as existing.
            Set<String> extisNums = cache.keySet().stream().filter(StringUtils::isNotBlank).map(e -> e.toUpperCase(Locale.ENGLISH)).collect(Collectors.toSet());
            // 是否有被跳过的节点
            boolean hasSkip = false;
            // actSelectIds keeps only the topmost selected nodes. For example, with P and its
            // child C both checked, only P is listed, and C travels inside P's clone because
            // cloneNode copies checked children.
            for (String id : selectIds) {
                TreeNode selectNode = leftRoot.getTreeNode(id, MAXLEVEL);
                if (selectNode == null)
                    continue;
                // 父节点不在选择节点中
                if (!selectIds.contains(selectNode.getParentid()))
                    actSelectIds.add(id);

                // 编码为空或右树已存在时跳过
                if (isNodeExistsCase(extisNums,selectNode)) {
                    // An empty or duplicate number marks the node illegal. If that node is also a
                    // controlling org with checked children, the whole move is abandoned after the
                    // tip.
                    illegalSelectIds.add(id);
                    boolean isCtrlOrg = checkIsCtrlOrg(selectIds, selectNode);
                    if (isCtrlOrg)
                        return;
                    hasSkip = true;
                }
            }
            // Re-resolves the top-level ids to nodes of the cached left tree. These nodes are the
            // ones cloned and merged into the right tree.
            List<TreeNode> actNodes = new ArrayList<>(actSelectIds.size());
            for (String actId : actSelectIds) {
                TreeNode selectNode = leftRoot.getTreeNode(actId, MAXLEVEL);
                actNodes.add(selectNode);
            }
            // Selects the nodes for the root-shape check: illegal or unchecked nodes are replaced
            // by their qualifying descendants.
            List<TreeNode> rmvedNodes = getRmvedNodes(actNodes, selectIds, illegalSelectIds);
            String message = this.checkCMLeftMove2RightRoot(memberModel, rmvedNodes, rightFocusNode);
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // Any skip or illegal id aborts the whole move. Nothing is transferred, and the dialog
            // lists the four rejection rules plus the texts of the offending nodes.
            if (hasSkip || illegalSelectIds.size() != 0) {
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append(ResManager
                        .loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "DimensionImportBasePlugin_5", "fi-bcm-formplugin")).append("\n");
                stringBuffer.append(ResManager.loadKDString("2、左侧编码存在非法字符，如惊叹号等；", "DimensionImportBasePlugin_6", "fi-bcm-formplugin")).append("\n");
                stringBuffer
                        .append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "DimensionImportBasePlugin_7", "fi-bcm-formplugin"))
                        .append("\n");
                stringBuffer.append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符。", "DimensionImportBasePlugin_8", "fi-bcm-formplugin"))
                        .append("\n");
                stringBuffer.append(this.bathFindLeftTreeNodes(illegalSelectIds));

                this.getView().showMessage(
                        ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimensionImportBasePlugin_9", "fi-bcm-formplugin"),
                        stringBuffer.toString(), MessageTypes.Default);
                return;
            }
            // With the CMOther feature on, a selection that includes a non-legal-entity org is
            // refused outright.
            if (isBackList(selectIds)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("明细组织仅法人组织可以引入，合并层级不控制是否法人。",
                                "DimensionImportBasePlugin_25", "fi-bcm-formplugin"));
                return;
            }
            // Merges the clones under the focus node and its share nodes. Every touched focus node
            // collected in needUpdates is then redrawn in one call.
            wholeOne(treeright, rightRoot, rightFocusNode, cache, actNodes, false);
            treeright.updateNodes(needUpdates);
            treeright.expand(rightFocusNode.getId());
            // The changed tree and number map are written back before the left checkboxes are
            // cleared. Without this, the next click would reload the old state.
            this.cacheRightRoot(rightRoot);
            this.cacheRightIds(cache);
            treeright.focusNode(rightFocusNode);
            treeleft.uncheckNodes(actSelectIds);
            treeleft.uncheckNodes(illegalSelectIds);
            this.setLeftTreeNoteColor(key, "blue", actNodes, false);
            // 右树项目转移回左树
        } else if ("btnback".equals(key)) {
            // Right-to-left removal of the focused node. Only unsaved nodes can actually be
            // removed.
            TreeView treeright = this.getView().getControl(treeRight);
            String rightFocusId = this.getPageCache().get(rightCurrentNode);
            if (StringUtils.isEmpty(rightFocusId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimensionImportBasePlugin_0",
                        "fi-bcm-formplugin"));
                return;
            }
            TreeNode rightRoot = this.getCacheRightRoot();
            // The root holds the saved dimension, so it is never removed.
            if (rightFocusId.equals(rightRoot.getId())) {
                this.getView().showTipNotification(ResManager.loadKDString("不可移除根节点。", "DimensionImportBasePlugin_10", "fi-bcm-formplugin"));
                return;
            }
            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);
            // A share copy is removed only through its source node, via removeShareNodes below.
            if (isShareNode(rightFocusNode)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不可直接移除共享节点。", "DimensionImportBasePlugin_11", "fi-bcm-formplugin"));
                return;
            }
            boolean hasSkip = false;
            Map<String, String> cache = this.getCacheRightIds();

            // An unsaved node is removed with its subtree from the cached tree, the control and
            // the number map. A parent left with an empty child list gets null children so it
            // shows as a leaf. Share copies of the node elsewhere are removed as well.
            if (isNewNode(rightFocusNode)) {
                TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                this.removeRightCache(cache, rightFocusNode);
                treeright.deleteNode(rightFocusId);
                if (parentNode.getChildren() != null && parentNode.getChildren().size() == 0)
                    parentNode.setChildren(null);
                this.removeShareNodes(rightRoot, rightFocusNode, cache);
                // The removed node was the focus, so the parent is focused and clicked. This moves
                // rightCurrentNode to an id that still exists.
                treeright.focusNode(parentNode);
                treeright.treeNodeClick(null, parentNode.getId());
                treeright.updateNode(parentNode);
                treeright.expand(parentNode.getId());
            } else {
                // A saved node stays in place, and only its unsaved descendants are stripped.
                // hasSkip is always set in this branch, so the skipped-members tip always follows.
                this.nodeBack(rightRoot, rightFocusNode, cache, false);
                rightFocusNode.setExpend(true);
                treeright.updateNode(rightFocusNode);
                treeright.expand(rightFocusId);
                treeright.focusNode(rightFocusNode);
                hasSkip = true;
            }
            this.cacheRightRoot(rightRoot);
            this.cacheRightIds(cache);
            List<TreeNode> selNoteLs = new ArrayList<>();
            selNoteLs.add(rightFocusNode);
            this.setLeftTreeNoteColor(key, "", selNoteLs, false);
            if (hasSkip) {
                this.getView().showTipNotification(getBackSlipMsg());
                return;
            }
        } else if ("btnallgo".equals(key)) {
            // Moves the whole left tree. The leaf-creation check runs here only for the entity
            // tree; allgo does its own focus and share checks.
            String rightFocusId = this.getPageCache().get(rightCurrentNode);
            String memberModel = this.getPageCache().get("membermodel");
            if (memberModel.equals("bcm_entitymembertree")) {
                boolean canCreate = this.checkCanCreateLeaf(rightFocusId, memberModel);
                if (!canCreate)
                    return;
            }
            DimemberBaseAction action = DimensionFactory.getMemberImpAction(rightFocusId, "", this.getPageCache().get("membermodel"), "",
                    this.getModelId() + "");
            if (action != null) {
                String message = action.checkImpOperation(rightFocusId);
                if ((!StringUtils.isEmpty(message))) {
                    this.getView().showTipNotification(message);
                    return;
                }
            }
            this.allgo();
            // Left nodes are recoloured unless the CMOther feature is present.
            if (!BlackListUtils.hasFeatureInCm("CMOther"))
                this.setLeftTreeNoteColor(key, "blue", null, true);
        } else if ("btnallback".equals(key)) {
            // Strips every unsaved node from the right tree, then lets the subclass reset the
            // colours of all left nodes.
            this.allback();
            this.setLeftTreeNoteColor(key, "", null, true);
        }
        // 左树全选
        if ("allchoose".equals(key)) {
            // Checks every node gathered from the cached left root. A missing left tree does
            // nothing.
            TreeNode leftRoot = this.getCacheLeftRoot();
            if (leftRoot == null)
                return;
            TreeView treeleft = this.getView().getControl(treeLeft);
            // checkNodes receives TreeNode objects gathered by getChildren, starting from the
            // cached root.
            treeleft.checkNodes(getChildren(leftRoot, new ArrayList<>()));
        } else if ("allclear".equals(key)) {
            TreeNode leftRoot = this.getCacheLeftRoot();
            if (leftRoot == null)
                return;
            TreeView treeleft = this.getView().getControl(treeLeft);
            allClear(leftRoot, treeleft);
        } else if ("allexpand".equals(key)) {
            spreadAll();
        } else if ("allshrink".equals(key)) {
            collapseAll();
        }
        // 保存并关闭
        if ("baritemconfirm".equals(key)) {
            // Confirm runs the lock-and-transaction save; cancel just closes the view.
            this.batchSaveCommonDim();
        } else if ("baritemcancel".equals(key))
            this.getView().close();
        // 搜索
        if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
            // Previous/next over left search hits. A null hit list means the search text was
            // cleared or never entered.
            String rowcache = this.getPageCache().get(LList);
            if (rowcache == null) { // 检测左树搜索区域 被更改过
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "DimensionImportBasePlugin_14", "fi-bcm-formplugin"));
                return;
            }
            List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
            // The index moves by one within the hit list. For example, with 3 hits and the index
            // at 2, "next" shows the last-item tip and the index stays at 2.
            int rowCount = Integer.parseInt(this.getPageCache().get(LFocus));
            if ("searchbefore1".equals(key)) {
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DimensionImportBasePlugin_15", "fi-bcm-formplugin"));
                    return;
                } else
                    rowCount--;
            } else {
                if (rowList.size() - 1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DimensionImportBasePlugin_16", "fi-bcm-formplugin"));
                    return;
                } else
                    rowCount++;
            }
            this.getPageCache().put(LFocus, String.valueOf(rowCount));
            TreeNode focusNode = rowList.get(rowCount);
            // Ancestors are expanded from the cached left tree so the focused hit becomes visible.
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(leftTree), TreeNode.class);
            TreeView tree = this.getControl(treeLeft);
            tree.focusNode(focusNode);
            SearchUtil.expand(focusNode.getParentid(), tree, root);
        }

        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            // Right-tree search navigation is handled entirely by SearchUtil using its own cache
            // entries.
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(treeRight), btns, rightTree);
        }
    }

    /**
     * 获取默认币种，子类重写
     */
    protected DynamicObject getDefaultCurrencyByF7() {
        // A null currency makes batchSaveCommonDim skip creating the default currency and process
        // members.
        return null;
    }

    /**
     * @description 获取可以移动的节点
     * @param actNodes
     * @param selectIds
     * @param illegalSelectIds
     * @return
     */
    private List<TreeNode> getRmvedNodes(List<TreeNode> actNodes, List<String> selectIds, List<String> illegalSelectIds) {
        // Walks the given nodes and keeps each one that is checked and legal. For any other node
        // it descends into the children instead. For example, an illegal P with a legal checked
        // child C yields [C].
        List<TreeNode> result = new ArrayList<>(actNodes.size());
        for (TreeNode node : actNodes) {
            String id = node.getId();
            if (illegalSelectIds.contains(id) || !selectIds.contains(id)) {
                if (node.getChildren() != null && node.getChildren().size() > 0)
                    result.addAll(getRmvedNodes(node.getChildren(), selectIds, illegalSelectIds));
                continue;
            }
            if (selectIds.contains(id)) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Builds the text listing the illegal nodes, joined with " | ". Ids not found in the cached
     * left tree are left out, and a missing left tree yields an empty string.
     */
    protected String bathFindLeftTreeNodes(List<String> illegalSelectIds) {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            StringBuilder stringBuffer = new StringBuilder(
                    ResManager.loadKDString("不合格的节点有： ", "DimensionImportBasePlugin_17", "fi-bcm-formplugin"));
            illegalSelectIds.stream().forEach(p -> {
                TreeNode treeNode = leftRoot.getTreeNode(p, MAXLEVEL);
                if (treeNode != null)
                    stringBuffer.append(treeNode.getText()).append(" | ");
            });
            return stringBuffer.toString();
        } else
            return "";
    }

    /**
     * @description 选中节点的下级也被选中且该节点已被设为控股组织时，提示不可新增其下级
     * @param selectIds
     * @param selectNode
     * @return
     */
    protected boolean checkIsCtrlOrg(List<String> selectIds, TreeNode selectNode) {
        // The check applies only when at least one direct child of the node is also checked. It
        // then looks for an entity member in this model whose controlling org has the node's
        // number. A hit shows the tip and returns true, and the caller abandons the move.
        if (selectNode.getChildren() != null && !selectNode.getChildren().isEmpty()) {
            boolean isInSelectNode = isChildrenInSelectedNodes(selectIds, selectNode.getChildren());
            // 另外的组织成员控制该组织，视为控股组织。
            if (isInSelectNode) {
                QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("modelID")));
                Object number = ((Map) selectNode.getData()).get("number");
                QFilter filter2 = new QFilter("ctrlorg.number", "=", number);
                if (QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] {filter1, filter2})) {
                    this.getView()
                            .showTipNotification(String
                                    .format(ResManager.loadKDString(
                                            "“%s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。",
                                            "DimensionImportBasePlugin_18", "fi-bcm-formplugin"), selectNode.getText()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at direct children, not deeper descendants.
     */
    private boolean isChildrenInSelectedNodes(List<String> selectIds, List<TreeNode> children) {
        for (TreeNode child : children) {
            if (selectIds.contains(child.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nodes to redraw with updateNodes. The field lives on the plugin instance, so it accumulates
     * across calls; TreeNodeList keeps one entry per id.
     */
    public List<TreeNode> needUpdates = new TreeNodeList<>();
    /**
     * Raw list whose add rejects an element whose id matches one already present, using a linear
     * scan. Only add is overridden, so addAll and the other mutators do not deduplicate.
     */
    public static class TreeNodeList<E> extends ArrayList {
        @Override
        public boolean add(Object o) {
            for (Object o1 : this) {
                if (Objects.equals(((TreeNode) o).getId(), ((TreeNode) o1).getId()))
                    return false;
            }
            return super.add((E) o);
        }
    }

    /**
     * 将左树节点转移到右树焦点节点及其共享节点下
     */
    public void wholeOne(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache,
                         List<TreeNode> actNodes, boolean isAllgo) {
        // Share nodes are looked up once per call. For each moved node, singleGo merges a clone
        // under the focus and returns the nodes it actually added. Those are then copied under
        // every full-share node with the focus's number, and each such node is redrawn and
        // expanded.
        List<TreeNode> shareNodes = this.getShareNodes(rightFocusNode, rightRoot, false);
        needUpdates.add(rightFocusNode);
        for (TreeNode actNode : actNodes) {
            List<TreeNode> backNodes = this.singleGo(rightFocusNode, actNode, cache, isAllgo, rightRoot);
            shareNodes.forEach(shareNode -> {
                this.singleGo4Share(shareNode, backNodes, cache, false, rightRoot);
                treeright.updateNode(shareNode);
                treeright.expand(shareNode.getId());
            });
        }
    }

    /**
     * @description 将节点直接添加到右树焦点节点下
     * @param treeright
     * @param rightRoot
     * @param rightFocusNode
     * @param cache
     * @param actNodes
     * @param isAllgo
     */
    public void wholeOne2(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache,
                          List<TreeNode> actNodes, boolean isAllgo) {
        // Unlike wholeOne, this does no merge against existing children and no share propagation.
        // Each node is cloned straight under the focus and its numbers are added to the map.
        // goRight relies on having filtered duplicates beforehand.
        needUpdates.add(rightFocusNode);
        for (TreeNode actNode : actNodes) {
            TreeNode copy = this.cloneNode(actNode, rightFocusNode, isAllgo);
            rightFocusNode.addChild(copy);
            this.addRightCache(cache, copy);
        }
    }


    /**
     * 移除焦点节点对应的共享节点
     */
    public void removeShareNodes(TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache) {
        // Finds every full-share node carrying the focus's number and removes it from the control
        // and from the cached tree. Each emptied parent is reset to null children and redrawn, and
        // the numbers of the removed subtrees are dropped from the map.
        TreeView treeright = this.getView().getControl(treeRight);
        List<TreeNode> shares = this.getShareNodes(rightFocusNode, rightRoot, false);
        if (shares.size() > 0) {
            shares.forEach(shareNode -> {
                treeright.deleteNode(shareNode.getId());
                TreeNode parentNode = rightRoot.deleteChildNode(shareNode.getId());
                if (parentNode.getChildren() != null && parentNode.getChildren().size() == 0)
                    parentNode.setChildren(null);
                treeright.updateNode(parentNode);
                this.removeRightCache(cache, shareNode);
            });
        }
    }

    /**
     * 复制单个节点并合并到右树焦点节点下
     */
    private List<TreeNode> singleGo(TreeNode rightFocusNode, TreeNode selectNode, Map<String, String> cache, boolean isAllgo,
                                    TreeNode rightRootNode) {
        // Clones the selected node with its checked (or, for allgo, all) descendants. totalMerge
        // then decides whether the clone is added, merged or flattened.
        TreeNode copy = this.cloneNode(selectNode, rightFocusNode, isAllgo);
        return this.totalMerge(rightFocusNode, cache, copy, rightRootNode);
    }

    /**
     * 将已转移的节点复制到共享节点下
     */
    private void singleGo4Share(TreeNode rightFocusNode, List<TreeNode> backNodes, Map<String, String> cache, boolean isAllgo,
                                TreeNode rightRootNode) {
        // Copies each added node under a share node. Because the target is a share node, cloneNode
        // marks every copy as SHARE storage, adds the "（S）" suffix and records copyfrom. The whole
        // subtree is copied because isAllgo is true here.
        if (backNodes != null) {
            backNodes.forEach(selectNode -> {
                TreeNode copy = this.cloneNode(selectNode, rightFocusNode, true);
                this.formalAddChild(rightFocusNode, copy);
                copy.setParentid(rightFocusNode.getId());
            });
        }
    }

    /**
     * 左树根节点全部转移
     */
    private void rootGo(TreeNode rightFocusNode, TreeNode leftRoot, Map<String, String> cache, TreeNode rightRootNode) {
        // When the left root's text differs from the localised account-root label, the root itself
        // is moved with share propagation. Otherwise only its children are merged, one by one
        // through singleGo, without share propagation or a batch redraw.
        if (!ResManager.loadKDString("科目根节点", "DimensionImportBasePlugin_19", "fi-bcm-formplugin").equals(leftRoot.getText())) {
            List<TreeNode> actNodes = new ArrayList<>();
            actNodes.add(leftRoot);
            TreeView treeright = this.getView().getControl(treeRight);
            this.wholeOne(treeright, rightRootNode, rightFocusNode, cache, actNodes, true);
            treeright.updateNodes(needUpdates);
            treeright.expand(rightFocusNode.getId());
        } else {
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null)
                leftRoot.getChildren().forEach(selectNode -> {
                    this.singleGo(rightFocusNode, selectNode, cache, true, rightRootNode);
                });
        }
    }

    /**
     * 将复制的节点合并到右树焦点节点下，返回实际新增的节点
     */
    protected List<TreeNode> totalMerge(TreeNode rightFocusNode, Map<String, String> cache, TreeNode copy, TreeNode rightRootNode) {
        // Three outcomes. A new number adds the pruned clone and returns it. A sibling with the
        // same id or text receives the clone's children recursively and null is returned. An
        // existing number elsewhere drops the clone itself and lifts its pruned children under the
        // focus, returning them.
        if (!isNodeExists(cache, copy, rightFocusNode)) { // 编码不存在走这里
            slipTreeNode(cache, copy, rightFocusNode); // 会改变copy的children数量
            formalAddChild(rightFocusNode, copy);
            copy.setParentid(rightFocusNode.getId());
            this.addRightCache(cache, copy);
            List<TreeNode> copys = new ArrayList<>();
            copys.add(copy);
            return copys;
        }
        // Reached only when the clone's number already exists somewhere in the right tree.
        TreeNode matchNode = isMatch(rightFocusNode, copy);
        if (matchNode != null) {
            if (copy.getChildren() != null) {
                TreeView treeright = this.getView().getControl(treeRight);
                this.wholeOne(treeright, rightRootNode, matchNode, cache, copy.getChildren(), true);
            }
            return null;// 已有匹配节点时，下级合并到该节点
        }
        // The clone is discarded but its children survive. Their parent ids are pointed at the
        // focus, and their numbers are registered so later checks see them.
        slipTreeNode(cache, copy, rightFocusNode);
        if (copy.getChildren() != null) {
            rightFocusNode.addChildren(copy.getChildren());
            copy.getChildren().forEach(node -> {
                // 下级已属于新的（rightFocusNode）parent
                node.setParentid(rightFocusNode.getId());
            });

            copy.getChildren().forEach(node -> {
                this.addRightCache(cache, node);
            });
            return copy.getChildren();
        }
        return null;
    }

    /**
     * 方便扩展
     */
    private void formalAddChild(TreeNode rightFocusNode, TreeNode copy) {
        // Single point where clones are attached to a right-tree node. Both totalMerge and
        // singleGo4Share use it.
        rightFocusNode.addChild(copy);
    }

    // 编码存在
    protected boolean isNodeExists(Map<String, String> cache, TreeNode copy, TreeNode rightFocusNode) {
        // 从copy中取出成员编码
        String number = this.getNodeProperty("number", copy);
        // Exact key lookup, so unlike isNodeExistsCase the comparison is case-sensitive, and a
        // null number matches only a null key.
        return cache.containsKey(number);
    }

    // 编码存在
    protected boolean isNodeExistsCase(Set<String> existsNumbers, TreeNode copy) {
        // 从copy中取出成员编码
        String number = this.getNodeProperty("number", copy);
        // True for an empty number or one already present in upper-case form. The add is a side
        // effect: the first "A01" passes and records itself, and a later "a01" fails.
        return StringUtils.isEmpty(number) || !existsNumbers.add(number.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Registers the node's number and every descendant's number in the map, each with the value
     * "0".
     */
    private void addRightCache(Map<String, String> cache, TreeNode copy) {
        String number = this.getNodeProperty("number", copy);
        cache.put(number, "0");
        if (copy.getChildren() != null) {
            copy.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    DimensionImportBasePlugin.this.addRightCache(cache, t);
                }
            });
        }
    }

    /**
     * Reverse of addRightCache: drops the numbers of the node and all its descendants from the
     * map.
     */
    public void removeRightCache(Map<String, String> cache, TreeNode copy) {
        String number = this.getNodeProperty("number", copy);
        cache.remove(number);
        if (copy.getChildren() != null) {
            copy.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    DimensionImportBasePlugin.this.removeRightCache(cache, t);
                }
            });
        }
    }

    // id或名称相同
    protected TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        // Compares only the focus's direct children, matching by id or by display text. The first
        // match wins.
        if (rightFocusNode.getChildren() != null)
            for (TreeNode focusChild : rightFocusNode.getChildren()) {
                if (focusChild.getId().equals(copy.getId()) || focusChild.getText().equals(copy.getText())) {
                    return focusChild;
                }
            }
        return null;
    }

    /**
     * Recursively removes from the clone every descendant whose number already exists and lifts
     * that descendant's children into its place.
     */
    protected void slipTreeNode(Map<String, String> cache, TreeNode copy, TreeNode rightFocusNode) {
        if (copy.getChildren() != null) {

            // The size is re-read on every pass because the list shrinks and grows during the
            // loop, and may be set to null.
            for (int i = 0; copy.getChildren() != null && i < copy.getChildren().size(); i++) {
                TreeNode t = copy.getChildren().get(i);
                if (isNodeExists(cache, t, rightFocusNode)) {
                    // i-- keeps the index on the element that slid into the deleted slot.
                    copy.deleteChildNode(t.getId());
                    i--;
                    if (copy.getChildren() != null && copy.getChildren().size() == 0)
                        copy.setChildren(null);
                    // Lifted children are appended at the end of the list, so the same loop
                    // reaches and checks them later. For example, [A(existing: X,Y), B] becomes
                    // [B, X, Y], and B, X and Y are each tested.
                    if (t.getChildren() != null) {
                        // t已删除
                        copy.addChildren(t.getChildren());
                        t.getChildren().forEach(node -> {
                            node.setParentid(copy.getId());
                        });
                    }
                } else
                    slipTreeNode(cache, t, rightFocusNode);
            }
        }
    }

    /**
     * 左树取消所有选中
     *
     * @param leftRoot
     * @param treeleft
     */
    public void allClear(TreeNode leftRoot, TreeView treeleft) {
        // Collects every descendant of the root (not the root itself) into a set and unchecks them
        // by id in one call.
        HashSet<TreeNode> nodes = new HashSet<>();
        doAllClear(leftRoot, treeleft, nodes);
        treeleft.uncheckNodes(nodes.stream().map(node -> {
            return node.getId();
        }).collect(Collectors.toList()));
    }

    private void doAllClear(TreeNode leftRoot, TreeView treeleft, HashSet<TreeNode> nodes) {
        if (leftRoot.getChildren() != null) {
            nodes.addAll(leftRoot.getChildren());
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    DimensionImportBasePlugin.this.doAllClear(t, treeleft, nodes);
                }
            });
        }
    }

    /**
     * 左树成员全部转移到右树
     */
    protected void allgo() {
        // Flags "allgo" in the page cache, then validates in order: a focus exists, the focus is
        // not a share node, the left tree is cached, the root shape is allowed, and no
        // non-legal-entity org is present.
        this.getPageCache().put("allgo", "1");
        TreeView treeright = this.getView().getControl(treeRight);
        String rightFocusId = this.getPageCache().get(rightCurrentNode);
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimensionImportBasePlugin_0",
                    "fi-bcm-formplugin"));
            return;
        }
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);
        if (isShareNode(rightFocusNode)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不可创建共享成员的下级成员。", "DimensionImportBasePlugin_3", "fi-bcm-formplugin"));
            return;
        }
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null)
            return;
        Map<String, String> cache = this.getCacheRightIds();
        String message =
                this.checkCMLeftMove2RightRoot(this.getPageCache().get("membermodel"), new ArrayList<TreeNode>() {
                    {
                        add(leftRoot);
                    }
                }, rightFocusNode);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        List<String> ids = new ArrayList<>(16);
        if (isBackList(getIds(leftRoot, ids))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("明细组织仅法人组织可以引入，合并层级不控制是否法人。",
                            "DimensionImportBasePlugin_25", "fi-bcm-formplugin"));
            return;
        }
        // Skips are detected before the move, since the merge itself adds the numbers to the map.
        boolean hasSkip = this.hasSkip(leftRoot, cache, rightFocusNode);
        // The list includes the focus itself, so the same rootGo runs under the focus and under
        // each of its full-share nodes.
        List<TreeNode> shareNodes = this.getShareNodes(rightFocusNode, rightRoot, true);
        shareNodes.forEach(shareNode -> {
            this.rootGo(shareNode, leftRoot, cache, rightRoot);
            treeright.updateNode(shareNode);
            treeright.expand(shareNode.getId());
        });
        rightFocusNode.setExpend(true);
        this.cacheRightRoot(rightRoot);
        this.cacheRightIds(cache);
        // The map is cleared only after cacheRightIds has serialised it, so the stored copy keeps
        // its entries.
        cache.clear();
        treeright.focusNode(rightFocusNode);
        if (hasSkip) {
            this.getView().showTipNotification(getSlipMsg());
            return;
        }
    }


    /**
     * 右边全部转移回原树
     */
    protected void allback() {
        // nodeAllBack removes every unsaved node, including share copies. The root is then redrawn
        // and clicked, so rightCurrentNode points at the root again.
        TreeView treeright = this.getView().getControl(treeRight);
        TreeNode rightRoot = this.getCacheRightRoot();
        Map<String, String> cache = this.getCacheRightIds();
        this.nodeAllBack(rightRoot, cache);
        rightRoot.setExpend(true);
        treeright.updateNode(rightRoot);
        treeright.expand(rightRoot.getId());
        this.cacheRightRoot(rightRoot);
        this.cacheRightIds(cache);
        treeright.focusNode(rightRoot);
        treeright.treeNodeClick(null, rightRoot.getId());
    }

    /**
     * Removes unsaved children together with their subtrees and recurses into the others. Share
     * copies are kept unless force is set. For example, with force false, children [saved S, new
     * N, new share M] leave [S, M] after S's own subtree is processed. Removal happens after the
     * loop so the list is not changed while it is being iterated.
     */
    public void nodeBack(TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache, boolean force) {
        List<TreeNode> children = rightFocusNode.getChildren();
        if (CollectionUtils.isEmpty(children))
            return;
        List<TreeNode> needRemove = new ArrayList<>(children.size() / 2);
        children.forEach(child -> {
            if (this.isNewNode(child) && (force || !isShareNode(child))) {
                needRemove.add(child);
                this.removeRightCache(cache, child);
            } else
                this.nodeBack(rightRoot, child, cache, force);
        });
        children.removeAll(needRemove);
        if (rightFocusNode.getChildren() != null && rightFocusNode.getChildren().size() == 0)
            rightFocusNode.setChildren(null);
    }

    /**
     * Top-level form of nodeBack: unsaved children go whatever their storage type, and saved ones
     * are descended with force true.
     */
    private void nodeAllBack(TreeNode rightFocusNode, Map<String, String> cache) {
        List<TreeNode> children = rightFocusNode.getChildren();
        if (CollectionUtils.isEmpty(children))
            return;
        List<TreeNode> needRemove = new ArrayList<>(children.size() / 2);
        children.forEach(child -> {
            if (this.isNewNode(child)) {
                needRemove.add(child);
                this.removeRightCache(cache, child);
            } else
                this.nodeBack(rightFocusNode, child, cache, true);
        });
        children.removeAll(needRemove);
        if (rightFocusNode.getChildren() != null && rightFocusNode.getChildren().size() == 0)
            rightFocusNode.setChildren(null);
    }

    /**
     * Depth-first search of the left subtree, the root included. Returns true at the first number
     * already present in the map, using the case-sensitive check.
     */
    private boolean hasSkip(TreeNode leftRoot, Map<String, String> cache, TreeNode rightFocusNode) {
        if (isNodeExists(cache, leftRoot, rightFocusNode))
            return true;

        List<TreeNode> children = leftRoot.getChildren();
        if (children != null)
            for (TreeNode child : children) {
                if (hasSkip(child, cache, rightFocusNode))
                    return true;
            }

        return false;
    }

    /**
     * 收起左树所有节点
     */
    protected void collapseAll() {
        // Sets isOpened false on every node with children below the root, then redraws the whole
        // control from that object. The cached left tree is not rewritten.
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null)
            return;
        TreeView treeleft = this.getView().getControl(treeLeft);
        if (leftRoot.getChildren() != null) {
            this.collapseChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    /**
     * Recurses only into nodes that have children; leaves are left untouched.
     */
    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    DimensionImportBasePlugin.this.collapseChild(t, treeleft);
                }
            }
        });
    }

    /**
     * 展开左树所有节点
     */
    protected void spreadAll() {
        // Same as collapseAll but opens the root and every branch node, then redraws. The open
        // state is not cached.
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null)
            return;
        TreeView treeleft = this.getView().getControl(treeLeft);
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            this.spreadChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    DimensionImportBasePlugin.this.spreadChild(t, treeleft);
                }
            }
        });
    }

    /** 获取左树根节点，子类重写 */
    protected TreeNode getLeftRoot() {
        // Default of null leaves the left tree empty. Subclasses return the source tree.
        return null;
    }

    /** 获取右树根节点，子类重写 */
    protected TreeNode getRightRoot() {
        // Default of null; initRightTree reads the root's id and data, so any subclass that uses
        // this form has to return a root.
        return null;
    }

    /** 展开左树节点，子类重写 */
    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {}

    /**
     * @description 通用方法：右树默认展开所有层节点
     * @note 获取所有子节点 查询条件 子类可能需要重写
     *
     * @param parentNode
     * @param isAll
     * @param cache
     */
    protected void expandRightNextLevel(TreeNode parentNode, boolean isAll, Map<String, String> cache) {
        // Reads every member of the model in one query, sorted by parent then dseq, and groups
        // rows into child lists keyed by parent id. Every number read is recorded in the cache
        // map, even for members later dropped by the maxCount limit.
        String membermodel = this.getPageCache().get("membermodel");
        String modelId = this.getPageCache().get("modelID");
        QFilter[] filtersAll = getRightFilter(modelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), membermodel, getRightSelector(), filtersAll, "parent,dseq");
        Map<Long, List<TreeNode>> result = new HashMap<>(); // 因排了序，可以这样子
        long parentId = -1L;
        if (dcs != null && dcs.size() > 0) {
            List<TreeNode> children = null;
            for (int i = 0; i < dcs.size(); i++) {
                DynamicObject task = dcs.get(i);
                // The sort makes each parent's rows contiguous, so a change of parent starts a new
                // list. For example, rows (1,a), (1,b), (2,c) give {1:[a,b], 2:[c]}.
                if (task.getLong("parent") != parentId) {
                    children = new ArrayList<>();
                    parentId = task.getLong("parent");
                    result.put(parentId, children);
                }
                TreeNode orgRight = new TreeNode();
                String number = task.getString("number");
                this.setNodeText(task, orgRight);
                // Share members get the "（S）" suffix and a blue colour so they stand apart from
                // stored members.
                if (task.getString("storageType") != null && StorageTypeEnum.isShare(task.getString("storageType"))) { // 对共享成员，做上共享标记
                    orgRight.setText(getShareText(orgRight.getText()));
                    orgRight.setColor("#0000FF");
                }
                orgRight.setId(task.getString("id"));
                orgRight.setData(task);
                if (children != null)
                    children.add(orgRight);
                cache.put(number, "0");
            }
        }
        // The per-parent child limit for the model is passed to assember; zero or less means no
        // limit.
        int maxCount = BCMTreeUtils.getMaxCount(LongUtil.toLong(modelId));
        assember(parentNode, result, maxCount);
    }

    private void assember(TreeNode parentNode, Map<Long, List<TreeNode>> result, int maxCount) {
        // Recursively attaches each group to the node with the matching id. Once a parent holds
        // maxCount children, the return abandons the rest of that group. For example, with a limit
        // of 2 and [a, b, c], only a and b are attached.
        Long rootid = Long.valueOf(parentNode.getId());
        List<TreeNode> realChildren = result.get(rootid);
        if (realChildren != null && realChildren.size() > 0) {
            for (TreeNode child : realChildren) {
                if (parentNode.getChildren() != null && maxCount > 0 && parentNode.getChildren().size() >= maxCount)
                    return;
                parentNode.addChild(child);
                child.setParentid(parentNode.getId());
                assember(child, result, maxCount);
            }
        }

    }

    /**
     * 获取右树的查询条件
     *
     * @param modelId 只展示该模型的成员
     * @return
     */
    protected QFilter[] getRightFilter(String modelId) {
        // Limits the right-tree query to members of the current model. The modelId string is
        // converted with LongUtil before filtering.
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        return new QFilter[] {fmodel};
    }

    /**
     * 右树设置显示成员的名称和编码
     *
     * @param task
     * @param orgRight
     */
    protected void setNodeText(DynamicObject task, TreeNode orgRight) {
        // Display text is "number name", the same format assemTreeNode uses for list rows.
        orgRight.setText(task.getString("number") + " " + task.getString("name"));
    }

    /** 树的监听事件 */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {}

    /** 缓存左树 */
    protected void cacheLeftRoot(TreeNode rootleft) {
        // Uses the big-object slot, since the fully expanded tree can exceed an ordinary cache
        // entry.
        this.getPageCache().putBigObject(leftTree, SerializationUtils.toJsonString(rootleft));
    }

    /** 获得左树 */
    protected TreeNode getCacheLeftRoot() {
        // Returns null when nothing was cached, which is how the left-tree buttons detect an empty
        // source.
        String str = this.getPageCache().getBigObject(leftTree);
        if (StringUtils.isNotEmpty(str)) {
            return SerializationUtils.fromJsonString(str, TreeNode.class);
        }
        return null;
    }

    /** 缓存右树 */
    protected void cacheRightRoot(TreeNode rootRight) {
        // Before serialising, each child's parentid is reset to the node that actually holds it.
        // Merges and lifts move nodes between parents, and later lookups and checks read parentid.
        Queue<TreeNode> queue = SearchUtil.getQueue(rootRight);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                }
            }
        }
        this.getPageCache().put(rightTree, SerializationUtils.toJsonString(rootRight));
    }

    /** 获得右树 */
    protected TreeNode getCacheRightRoot() {
        // No null check: initRightTree must already have cached the tree.
        return SerializationUtils.fromJsonString(this.getPageCache().get(rightTree), TreeNode.class);
    }

    /** 缓存右树节点 */
    protected void cacheRightIds(Map<String, String> rightNodeIds) {
        // The map is serialised as JSON under rightTreeNodeIds; every caller writes it back after
        // changing the tree.
        this.getPageCache().put(rightTreeNodeIds, SerializationUtils.toJsonString(rightNodeIds));
    }

    /** 获得右树节点 */
    protected Map<String, String> getCacheRightIds() {
        // Deserialised as a raw Map; the keys are the member numbers (and, for consolidation
        // entities, ids) used by the existence checks.
        return SerializationUtils.fromJsonString(this.getPageCache().get(rightTreeNodeIds), Map.class);
    }

    /**
     * @Description: 遍历维度树所有节点，组装新建成员并保存
     * @param rightNode：右树节点 seq：显示顺序字段（dseq）的初始值 index：层级（比如0代表一级成员，1代表二级成员...）初始值
     */
    public void assembleRightNode(TreeNode rightNode, TreeNode parent, int seq, int index) {
        // cacheMap maps each number to a member id, so repeated numbers such as share copies reuse
        // one member record. After the walk, the leftovers are flushed in order: members, tree
        // records, then afterSaveBatch, and finally saved parents gain isleaf false.
        Map<String, String> cacheMap = new HashMap<>(10);// Map<number, number对应的基础表成员id>
        List<DynamicObject> memList = new ArrayList<>(10);
        List<DynamicObject> treeList = new ArrayList<>(10);
        Set<Long> oldParentIds = new HashSet<>(10);// 存放需要修改isleaf字段的成员id（旧的父成员）
        List<DimInfo> infos = new ArrayList<>(10);// 每个新成员的信息，用来在afterSaveBatch方法中处理
        long modelID = Long.parseLong(this.getPageCache().get("modelID"));
        long dimensionID = Long.parseLong(this.getPageCache().get("dimensionID"));
        String memTypeName = this.getModelType();
        MainEntityType memType = EntityMetadataCache.getDataEntityType(memTypeName);
        String treeTypeName = this.getTreeModelType();
        MainEntityType treeType = EntityMetadataCache.getDataEntityType(treeTypeName);

        // The traversal adds records to the three buffers and flushes any of them that reaches
        // SIZE_BATCH; the rest is saved below.
        assembleRightNodeHelper(rightNode, parent, seq, index, modelID, dimensionID, cacheMap, oldParentIds, memType,
                memList, treeType, treeList, infos);

        if (!memList.isEmpty()) {
            saveMemDyns(memType, memList);
        }
        if (!treeList.isEmpty()) {
            saveTreeDyns(treeType, treeList);
        }
        if (!infos.isEmpty()) {
            afterSaveBatch(infos, treeTypeName);
        }
        // Runs even when no saved parent gained children, in which case the id set is empty.
        resetParentIsleaf(oldParentIds);
    }

    private void assembleRightNodeHelper(TreeNode rightNode, TreeNode parent, int seq, int newIndex, long modelId,
                                         long dimensionId, Map<String, String> cacheMap, Set<Long> parentIds,
                                         MainEntityType memType, List<DynamicObject> memList, MainEntityType treeType, List<DynamicObject> treeList,
                                         List<DimInfo> infos) {
        List<TreeNode> childs = rightNode.getChildren();

        // Only unsaved nodes with a parent become records. newIndex counts the unsaved levels on
        // the path and is handed to afterSave as the index.
        if (isNewNode(rightNode) && parent != null) {// 只处理新增的节点
            newIndex++;
            assembleMemObj(rightNode, parent, seq, newIndex, modelId, dimensionId, cacheMap, memType, memList, treeType,
                    treeList, infos);
            // Each buffer is flushed independently at SIZE_BATCH, so member records for a node may
            // be saved in an earlier batch than its tree record.
            if (memList.size() >= SIZE_BATCH) {
                saveMemDyns(memType, memList);
                memList.clear();
            }
            if (treeList.size() >= SIZE_BATCH) {
                saveTreeDyns(treeType, treeList);
                treeList.clear();
            }
            if (infos.size() >= SIZE_BATCH) {
                afterSaveBatch(infos, treeType.getExtendName());
                infos.clear();
            }
        }
        // 统计需要修改isleaf字段的旧成员id
        if (childs != null && !childs.isEmpty()) {
            // A node's own record is built before its children are visited. getTreeDyn reads the
            // parent's longnumber, level and id from the node data that the parent's record set.
            int dseq = 0;
            // A saved parent gaining children is marked non-leaf in the node data and queued for
            // the database isleaf update.
            if (!isNewNode(rightNode)) {
                this.setNodeProperty("isleaf", false, rightNode);
                parentIds.add(Long.valueOf(rightNode.getId()));
            }
            // New children are numbered after the largest stored dseq under this node. For
            // example, with a stored maximum of 5 and children [saved, new, new], the new ones get
            // 6 and 7. Saved children pass a dseq that is never used.
            if (childs.stream().anyMatch(c -> this.isNewNode(c)))
                dseq = MemberServiceHelper.getMaxSeqByParent(this.getTreeModelType(), this.getModelId(), LongUtil.toLong(rightNode.getId()));
            for (TreeNode child : childs) {
                if (this.isNewNode(child))
                    dseq++;
                assembleRightNodeHelper(child, rightNode, dseq, newIndex, modelId, dimensionId, cacheMap, parentIds,
                        memType, memList, treeType, treeList, infos);
            }
        }
    }

    /**
     * 遍历右边树节点，检查错误节点并收集数据，然后发起保存操作
     */
    protected void batchSaveCommonDim() {
        // The whole save runs under a lock on the dimension, with a 60 ms timeout and a busy
        // message naming the current user. A cached "maxSeq" (default 0) is passed on as the
        // starting level index, not as a sequence.
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
        DimensionLockHelper.executeWithDimensionLock(dimensionId, 60, TimeUnit.MILLISECONDS,
                String.format(ResManager.loadKDString("%s正在执行数据导入", "BcmBatchImportPlugin_5", "fi-bcm-formplugin",
                   new Object[0]), RequestContext.get().getUserName()), () -> {
                           DynamicObject defaultcurrency = this.getDefaultCurrencyByF7();
                           TreeNode rightRoot = SerializationUtils.fromJsonString(this.getPageCache().get(rightTree), TreeNode.class);
                           int maxSeq = 0;
                           if (!StringUtils.isEmpty(this.getPageCache().get("maxSeq")))
                               maxSeq = Integer.parseInt(this.getPageCache().get("maxSeq"));
                           try (TXHandle tx = TX.required()) {
                               try {
                                   // 检查下是否存在默认币种和默认流程，没有则创建
                                   if (defaultcurrency != null && this.getPageCache().get("isNew") != null) {
                                       // Runs only when a default currency was chosen and the page
                                       // cache has "isNew". Missing currency or process members
                                       // with that number are created, and the model record is
                                       // loaded at most once for both.
                                       QFilter qfnumber = new QFilter("number", QCP.equals, defaultcurrency.getString("number"));
                                       QFilter[] filters = new QFilter[] {qfnumber, new QFilter("model", "=", this.getModelId())};
                                       DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number", filters);
                                       DynamicObject processC = QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", filters);
                                       DynamicObject model = null;
                                       if (currency == null) {
                                           // 查model
                                           QFilter fmodel = new QFilter("id", QCP.equals, this.getModelId());
                                           model = BusinessDataServiceHelper.loadSingle("bcm_model", "number", new QFilter[] {fmodel});
                                           if (model == null)
                                               throw new KDBizException(ResManager.loadKDString("体系不存在",
                                                       "DimensionImportBasePlugin_12", "fi-bcm-formplugin"));
                                           // 没找到就创建
                                           DimensionServiceHelper.createCurrencyMember(this.getModelId(), model.getString("number"), defaultcurrency.getString("number"),
                                                   defaultcurrency.getString("name"), this.getClass().getName());
                                       }
                                       if (processC == null) {
                                           if (model == null) {
                                               // 查model
                                               QFilter fmodel = new QFilter("id", QCP.equals, this.getModelId());
                                               model = BusinessDataServiceHelper.loadSingle("bcm_model", "number", new QFilter[] {fmodel});
                                           }
                                           if (model == null)
                                               throw new KDBizException(ResManager.loadKDString("体系不存在",
                                                       "DimensionImportBasePlugin_12", "fi-bcm-formplugin"));
                                           // 没找到就创建
                                           DimensionServiceHelper.createProcessMember(this.getModelId(), defaultcurrency, model.getString("number"), this.getClass().getName());
                                       }
                                   }
                                   // Each top-level child gets a sequence one past its
                                   // predecessor's. The first child uses the largest stored dseq
                                   // under the root, excluding exchange-rate members for the
                                   // entity tree. For example, a stored maximum of 10 gives the
                                   // first child 11.
                                   if (rightRoot.getChildren() != null) {
                                       List<TreeNode> childs = rightRoot.getChildren();
                                       for (int i = 0; i < childs.size(); i++) {
                                           int lastSeq;
                                           if (i == 0) {// 其余的都从前一个节点取
                                               QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
                                               filter.and("parent", QCP.equals, LongUtil.toLong(rightRoot.getId()));
                                               if (this.getTreeModelType().equals("bcm_entitymembertree"))
                                                   filter.and("isexchangerate", QCP.equals, Boolean.FALSE);
                                               DynamicObjectCollection docs =
                                                       QueryServiceHelper.query(this.getTreeModelType(), "dseq", new QFilter[] {filter}, "dseq desc", 1);
                                               lastSeq = docs.size() == 0 ? 0 : docs.get(0).getInt("dseq");
                                           } else
                                               lastSeq = this.getNodeProperty("dseq", childs.get(i - 1));
                                           // ++lastSeq increments before the call, so the child
                                           // receives the next free sequence.
                                           this.assembleRightNode(childs.get(i), rightRoot, ++lastSeq, maxSeq);
                                       }
                                   }
                                   // Runs inside the transaction, so an exception from the hook
                                   // rolls back all records saved above.
                                   this.afterOperator();
                               } catch (KDBizException e) {
                                   // Business errors roll back. For the entity tree the model's
                                   // ICEntity intercompany member is then repaired, and the
                                   // exception is rethrown.
                                   tx.markRollback();
                                   if ("bcm_entitymembertree".equals(this.getTreeModelType())) {
                                       long modelId = this.getModelId();
                                       String modelNumber = MemberReader.findModelNumberById(modelId);
                                       QFilter qf = new QFilter("model", QCP.equals, modelId);
                                       qf.and("number", QCP.equals, "ICEntity");

                                       DynamicObject iCEntity = QueryServiceHelper.queryOne("bcm_intercompanymember",
                                               "id,number", qf.toArray());
                                       if (iCEntity != null)
                                           DynamicComputingServiceHelper.repairModelByParents(modelNumber,
                                                   DimEntityNumEnum.INTERCOMPANY.getNumber(), false, Lists.newArrayList(iCEntity.getLong("id")));
                                   }
                                   throw e;
                               } catch (Throwable e) {
                                   // Any other failure shows a generic error tip, rolls back and
                                   // rethrows.
                                   this.getView().showErrorNotification(
                                           ResManager.loadKDString("导入时出现异常。", "DimensionImportBasePlugin_13", "fi-bcm-formplugin"));
                                   tx.markRollback();
                                   throw e;
                               } finally {
                                   // Runs in every outcome, so the parent view always receives the
                                   // tree entity name as return data.
                                   this.getView().getParentView().setReturnData(this.getTreeModelType());
                               }
                           }
                           // Runs only after the transaction block closes without an exception.
                           this.afterTxResyncShareNode();
                           // EB环境，需要将成员同步到主数据表
                           if (rightRoot.getChildren() != null && !rightRoot.getChildren().isEmpty()) {
                               DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype",
                                       new QFilter[] {new QFilter("id", QCP.equals, LongUtil.toLong(this.getPageCache().get("modelID")))});
                               if (model != null && ApplicationTypeEnum.EB.getOIndex().equals(model.getString("reporttype"))) {
                                   String memberModel = this.getTreeModelType();
                                   // 非导入的节点不需要再添加进去了。
                                   rightRoot.getChildren().removeIf(child -> !"1".equals(((Map<?, ?>) child.getData()).get("isNew")));
                                   // For EB-type models, top-level children not flagged isNew are
                                   // removed from the in-memory root. The remaining new subtrees
                                   // are passed to the remote SyncMember service with the model,
                                   // dimension and tree entity.
                                   Map<String, Object> paramsMap = new HashMap<>();
                                   paramsMap.put("model", this.getModelId());
                                   paramsMap.put("dimension", this.getPageCache().get("dimensionID"));
                                   paramsMap.put("memberModel", memberModel);
                                   DispatchServiceHelper.invokeBizService("epm", "eb", "SyncMember", "syncImportMember",
                                           new Object[] {rightRoot.getChildren(), paramsMap});
                               }
                           }
                           this.getView().close();
                           return null;
                       });
    }

    /**
     * 遍历右边树节点，检查错误节点并收集数据，然后发起保存操作
     */
    protected void batchSaveDim() {
        // Same lock and transaction as batchSaveCommonDim but simpler. The whole root is passed
        // with a null parent, so the root itself is never saved, and the first sequence is one
        // past the largest stored dseq under the root.
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
        DimensionLockHelper.executeWithDimensionLock(dimensionId, 60, TimeUnit.MILLISECONDS,
                String.format(ResManager.loadKDString("%s正在执行数据导入", "BcmBatchImportPlugin_5", "fi-bcm-formplugin",
                        new Object[0]), RequestContext.get().getUserName()), () -> {
                            TreeNode rightRoot = SerializationUtils.fromJsonString(this.getPageCache().get(rightTree), TreeNode.class);
                            // Unlike the common variant, the stored maximum is read here rather
                            // than taken from the page cache.
                            int maxSeq = MemberServiceHelper.getMaxSeqByParent(this.getTreeModelType(), this.getModelId(), LongUtil.toLong(rightRoot.getId()));
                            try (TXHandle tx = TX.required()) {
                                try {
                                    maxSeq++;
                                    this.assembleRightNode(rightRoot, null, maxSeq, 0);
                                    this.afterOperator();
                                } catch (KDBizException e) {
                                    tx.markRollback();
                                    throw e;
                                } catch (Throwable e) {
                                    tx.markRollback();
                                    this.getView()
                                            .showErrorNotification(ThrowableHelper.printError(e));
                                    // Business errors only roll back and rethrow. Other failures
                                    // also show the exception text, via
                                    // ThrowableHelper.printError, in an error tip.
                                    throw e;
                                } finally {
                                    this.getView().getParentView().setReturnData(this.getTreeModelType());
                                }
                            }
                            this.getView().close();
                            return null;
                        });
    }


    /**
     * 保存树型维度数据
     *
     * @param treeType     树类型
     * @param treeList     将该treeList保存到数据库中
     */
    private void saveTreeDyns(MainEntityType treeType, List<DynamicObject> treeList) {
        // Checks only the numbers of this batch against the database. A clash aborts with an error
        // that lists at most the first ten clashing numbers.
        long modelId = Long.parseLong(this.getPageCache().get("modelID"));
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
        String entityName = treeType.getExtendName();
        // 检查编码是否已存在
        Set<String> numbers = treeList.stream().map(m -> m.getString("number")).collect(Collectors.toSet());
        List<String> existsNumbers = DimensionServiceHelper.existsNumber(entityName, modelId, dimensionId, numbers);
        if (!existsNumbers.isEmpty()) {
            if (existsNumbers.size() > 10) {
                existsNumbers = existsNumbers.subList(0, 10);
            }
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”已存在，不可重复引入。",
                "DimensionImportBasePlugin_26", "fi-bcm-formplugin", new Object[0]), String.join(",", existsNumbers)));
        }

        // The subclass hook fills the credit and org codes before the save.
        this.setCreditAndOrgCode(treeType, treeList, modelId);
        // 真正 保存树型维度数据
        SaveServiceHelper.save(treeList.toArray(new DynamicObject[0]));
    }

    /**
     * 组织成员的统一社会信用代码、组织编码字段赋值，子类重写
     * 
     * @param treeType
     * @param treeList
     * @param modelId
     */
    protected void setCreditAndOrgCode(MainEntityType treeType, List<DynamicObject> treeList, long modelId) {
    }

    /**
     * 保存memList到数据库中
     * 
     * @param memType
     * @param memList
     */
    private void saveMemDyns(MainEntityType memType, List<DynamicObject> memList) {
        // Member records are written directly with BusinessDataWriter. One SYSTEM_IMPORT modify
        // log per member follows, with client type 1 and the login IP, and then one operation log
        // for the whole batch.
        long modelId = Long.parseLong(this.getPageCache().get("modelID"));
        long dimId = Long.parseLong(this.getPageCache().get("dimensionID"));

        BusinessDataWriter.save(memType, memList.toArray());
        // 系统导入写日志
        long userId = this.getUserId();
        List<DynamicObject> logs = new ArrayList<>(16);
        for (DynamicObject memDyn : memList) {
            String number = memDyn.getString("number");
            String name = memDyn.getString("name");
            int clientType = 1;
            String clientAddress = RequestContext.get().getLoginIP();
            DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimId, null, number, name,
                    DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                    null, null, userId, clientType, clientAddress);
            logs.add(modifyLog);
        }
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        List<String> opDescriotions = new ArrayList<>(16);
        for (DynamicObject mem : memList) {
            opDescriotions.add(mem.getString("number") + "  " + mem.getString("name"));
        }
        // The descriptions are built only to decide whether the batch is non-empty; the operation
        // log uses fixed texts.
        if (opDescriotions.size() > 0)
            OperationLogUtil.writeOperationLog(this.getView(),
                    ResManager.loadKDString("系统引入", "DimensionImportBasePlugin_20", "fi-bcm-formplugin"),
                    ResManager.loadKDString("系统引入成功", "DimensionImportBasePlugin_21", "fi-bcm-formplugin"),
                    this.getModelId());
    }

    /**
     * 共有树型数据生成提取方法
     * 
     * @param rightNode：右树节点 parent：父节点
     */
    private void assembleMemObj(TreeNode rightNode, TreeNode parent, int seq, int newIndex, long modelId, long dimensionId,
        Map<String, String> cacheMap, MainEntityType memType, List<DynamicObject> memList,MainEntityType treeType,
        List<DynamicObject> treeList, List<DimInfo> infos) {
        // The member record is created first because the tree record stores its id.
        DynamicObject memDyn = this.getMemDyn(rightNode, modelId, dimensionId, cacheMap, memType, memList);
        long memId = memDyn.getLong("id");
        DynamicObject treeDyn = this.getTreeDyn(rightNode, parent, seq, modelId, dimensionId, memId, treeType, treeList);
        String storageType = treeDyn.getString("storageType");

        // Share-storage records are kept out of infos, so afterSave and the lock-scope update
        // never see share copies.
        if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType))
            infos.add(new DimInfo(treeDyn, memDyn, newIndex, this.getNodeProperty("number", parent)));
    }

    /**
     * Pairs a new tree record with its member record, level index and parent number until
     * afterSaveBatch runs after the batch is saved.
     */
    static class DimInfo {
        private DynamicObject treeDyn;
        private DynamicObject memDyn;
        private int index;
        private String parentNumber;// 父编码

        public DimInfo(DynamicObject treeDyn, DynamicObject memDyn, int index, String parentNumber) {
            this.treeDyn = treeDyn;
            this.memDyn = memDyn;
            this.index = index;
            this.parentNumber = parentNumber;
        }

        public DynamicObject getTreeDyn() {
            return treeDyn;
        }

        public DynamicObject getMemDyn() {
            return memDyn;
        }

        public int getIndex() {
            return index;
        }

        public String getParentNumber() {
            return parentNumber;
        }


    }

    /**
     * 设置维度成员基础资料属性
     *
     * @param dimension
     * @param member
     * @param number
     * @param type
     */
    public void setBaseDataAttribute(long dimension, DynamicObject member, String number, String type) {
        // Maps the source entity to its config and field mapping, then copies the mapped fields
        // from the audited (status C) source record with the same number. Any exception is logged
        // and swallowed, so a mapping problem leaves the attributes unset without aborting the
        // import.
        if (StringUtils.isEmpty(type))
            return;
        try {
            Long config = DimensionImportHelper.getBaseDataConfig().get(type);
            Map<String, String> fieldMapping = BaseDataImportHelper.getFieldMapping(dimension, config);
            if (fieldMapping.isEmpty())
                return;
            QFilter filter = new QFilter("number", QCP.equals, number);
            filter.and("status", QCP.equals, "C");
            DynamicObject baseData = QueryServiceHelper.queryOne(type, "id", filter.toArray());
            if (baseData != null) {
                DynamicObject sourceMember = BusinessDataServiceHelper.loadSingle(baseData.getLong("id"), type);
                BaseDataImportHelper.setBaseDataAttribute(this.getModelId(), dimension, fieldMapping, member, type, sourceMember);
            }
        } catch (Exception ex) {
            log.error(ThrowableHelper.toString(ex));
        }

    }

    /**
     * 设置树型成员属性
     *
     * @param rightNode   右树节点
     * @param parent      父节点
     * @param seq         序号
     * @param modelID
     * @param dimensionID
     * @param memId
     * @param treeType
     * @param treeList
     */
    private DynamicObject getTreeDyn(TreeNode rightNode, TreeNode parent, int seq, long modelID, long dimensionID, long memId,
        MainEntityType treeType, List<DynamicObject> treeList) {
        // Fills one tree record from the node's data and its parent's, then writes dseq,
        // longnumber, id and level back into the node so the node's children can build on them.
        String treeTypeName = treeType.getExtendName();
        String storageType = this.getNodePropertyOfSto(rightNode);
        DynamicObject treeDyn = treeType.createInstance();
        DimensionServiceHelper.initDimensionDyObject(treeDyn);
        TextProp tpNameProp = (TextProp) treeType.getProperty("Name");
        int iNameLen = tpNameProp.getMaxLenth();
        TextProp tpNumberProp = (TextProp) treeType.getProperty("number");
        int iNumberLen = tpNumberProp.getMaxLenth();
        TextProp tpSimplenameProp = (TextProp) treeType.getProperty("simplename");
        int iSimplenameProp = tpSimplenameProp.getMaxLenth();
        int share = (Integer) this.getNodeProperty("share", rightNode);
        String number = (String) this.getNodeProperty("number", rightNode);
        treeDyn.set("id", Long.valueOf(rightNode.getId()));
        treeDyn.set("number", number);
        // Name and simple name are cut to half the property's maximum length; for example, a
        // maximum of 510 keeps at most 255 characters.
        treeDyn.set("name", StringUtils.substring((String) this.getNodeProperty("name", rightNode), 0, iNameLen / 2));
        treeDyn.set("simplename",
                StringUtils.substring((String) this.getNodeProperty("simplename", rightNode), 0, iSimplenameProp / 2));
        treeDyn.set("share", share);
        treeDyn.set("copyfrom", this.getNodeProperty("copyfrom", rightNode));
        treeDyn.set("storageType", storageType);
        treeDyn.set("issysmember", Integer.valueOf(2));
        // Only user-defined and intercompany trees record the source, taken from the combo. An
        // unknown entity stores an empty string.
        if (treeTypeName.equals("bcm_userdefinedmembertree") || treeTypeName.equals("bcm_icmembertree")) {
            String source = (String) this.getModel().getValue("source");
            BaseDataSource baseDataSource = DimensionImportHelper.getSourceByEntityNumber(source);
            treeDyn.set("source", Objects.isNull(baseDataSource) ? "" : baseDataSource.getIndex());
        }

        treeDyn.set("status", "C");
        // Consolidation and report entity members get the scheme from the show parameters and a
        // shownumber cut to the number's maximum length.
        if ((this.isCM() || this.isRPT()) && treeTypeName.equals("bcm_entitymembertree")) {
            treeDyn.set("cslscheme", this.getView().getFormShowParameter().getCustomParam("schemeid"));
            treeDyn.set("shownumber", StringUtils.substring(number, 0, iNumberLen)); // default
                                                                                     // is
                                                                                     // same
        }
        String longnumber;
        Map<String, String> data = (Map<String, String>) rightNode.getData();
        // The long number extends the parent's with "!". For example, parent "A!A01" and number
        // "A0101" give "A!A01!A0101".
        longnumber = this.<String>getNodeProperty("longnumber", parent) + Character.valueOf('!') + this.getNodeProperty("number", rightNode);

        treeDyn.set("longnumber", longnumber);
        int level = (Integer) this.getNodeProperty("level", parent) + 1;
        treeDyn.set("level", Integer.valueOf(level));
        treeDyn.set("parent", this.getNodeProperty("id", parent));

        treeDyn.set("model", modelID);
        treeDyn.set("dimension", dimensionID);
        treeDyn.set("dseq", seq);

        // Whether the record is a leaf is decided by the node's current children. A new entity
        // member with children is not an independent org.
        if (rightNode.getChildren() != null && rightNode.getChildren().size() > 0) {
            treeDyn.set("isleaf", false);
            if ("bcm_entitymembertree".equals(treeTypeName)) {
                treeDyn.set("isindependentorg", false);
            }
        } else {
            treeDyn.set("isleaf", true);
        }

        String baseDataType = null;
        // Picks the base-data entity whose fields are copied onto the record; other tree types get
        // none, and setBaseDataAttribute then returns early.
        switch (treeTypeName) {
            case "bcm_entitymembertree":
                baseDataType = "bos_org";
                break;
            case "bcm_accountmembertree":
                baseDataType = "bd_accountview";
                break;
            case "bcm_currencymembertree":
                baseDataType = "bd_currency";
                break;
            case "bcm_userdefinedmembertree":
            case "bcm_icmembertree": {
                baseDataType = getSourceByIndex().getEntityNum();
                break;
            }
            default:
                break;
        }
        this.setBaseDataAttribute(dimensionID, treeDyn, number, baseDataType);
        this.assembleOtherInfo(treeDyn, data);
        treeDyn.set("member", memId);
        treeList.add(treeDyn);
        // These write-backs are what child nodes and later top-level siblings (via dseq) read.
        this.setNodeProperty("dseq", seq, rightNode);
        this.setNodeProperty("longnumber", longnumber, rightNode);
        this.setNodeProperty("id", Long.valueOf(rightNode.getId()), rightNode);
        this.setNodeProperty("level", level, rightNode);

        return treeDyn;
    }

    /**
     * 设置公共成员
     *
     * @param rightNode
     * @param modelID
     * @param dimensionID
     */
    private DynamicObject getMemDyn(TreeNode rightNode, long modelID, long dimensionID, Map<String, String> cacheMap,
        MainEntityType memType, List<DynamicObject> memList) {
        // A number seen earlier in this save reuses its member id, and the returned object is not
        // added to memList. A new number gets a global id, org defaults and a place in memList,
        // and cacheMap records the id.
        String number = (String) this.getNodeProperty("number", rightNode);
        DynamicObject memDyn = memType.createInstance();
        TextProp tpBaseNameProp = (TextProp) memType.getProperty("Name");
        int iBaseNameLen = tpBaseNameProp.getMaxLenth();
        TextProp tpBaseNumberProp = (TextProp) memType.getProperty("number");
        int iBaseNumberLen = tpBaseNumberProp.getMaxLenth();
        memDyn.set("model", modelID);
        memDyn.set("dimension", dimensionID);
        memDyn.set("number", StringUtils.substring((String) this.getNodeProperty("number", rightNode), 0, iBaseNumberLen));
        memDyn.set("name", StringUtils.substring((String) this.getNodeProperty("name", rightNode), 0, iBaseNameLen / 2));
        String memId = cacheMap.get(number);
        if (memId != null) {
            memDyn.set("id", Long.valueOf(memId));
        } else {
            long id = GlobalIdUtil.genGlobalLongId();
            memDyn.set("id", id);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(memDyn);
            memList.add(memDyn);
            cacheMap.put(number, String.valueOf(id));
        }
        return memDyn;
    }

    // 根据组织编号集合，批量获取对应的统一社会信用代码
    protected Map<String, String> getOrgCode(Set<String> numbers) {
        // Maps org numbers to uniform social credit codes from bos_org.
        Map<String, String> numberToCode = new HashMap<String, String>();
        QFilter[] qFilters = null;
        // Up to 2000 numbers are filtered with IN; above that the filter array stays null, so
        // every org row is read. The DataSet is closed in finally.
        if (numbers.size() <= 2000) {
            qFilters = new QFilter("number", QCP.in, numbers).toArray();
        }
        DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org", "number,uniformsocialcreditcode", qFilters, null);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                numberToCode.put(row.getString("number"), row.getString("uniformsocialcreditcode"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return numberToCode;
    }


    /**
     * 设置其他信息
     */
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {}

    /**
     *
     * 系统引入更新成功后执行的操作，子类重写
     *
     * @param basemem
     * @param treeMem
     * @param newIndex
     * @param parentNumber
     * @throws KDBizException
     */
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber)
            throws KDBizException {}

    /**
     * 批量保存后逐个执行afterSave，组织成员加入锁定范围
     */
    protected void afterSaveBatch(List<DimInfo> infos, String entityName) {
        // Calls afterSave for each new member. For the entity tree it also groups new org numbers
        // by parent number and passes the groups to the lock-scope service, which is called for
        // every batch.
        Map<String, Set<String>> orgMap = new HashMap<>(16);// key-父编码
        for (DimInfo info : infos) {
            this.afterSave(info.getMemDyn(), info.getTreeDyn(), info.getIndex(), info.getParentNumber());
            if ("bcm_entitymembertree".equals(entityName))
                orgMap.computeIfAbsent(info.getParentNumber(), o -> new HashSet<>(16))
                        .add(info.getTreeDyn().getString("number"));
        }
        LockScopeServiceHelper.addOrgToLockScope(this.getModelId(), orgMap);
    }

    /**
     * 节点保存完毕执行的操作，子类重写
     * 
     * @throws KDBizException
     */
    protected void afterOperator() throws KDBizException {}

    /**
     * @Description 事务提交后执行的操作，子类重写
     */
    protected void afterTxResyncShareNode() throws KDBizException {}

    /**
     * 树的点击事件，获得焦点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Registered only on the right tree, so this stores the right-tree focus used by every
        // move handler.
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().put(rightCurrentNode, nodeId);
    }

    /**
     * 准备插入数据到主表的model
     */
    protected String getModelType() {
        // Empty by default; subclasses name the member entity whose metadata assembleRightNode
        // loads.
        return "";
    }

    /**
     * 准备插入数据到树型表的model
     */
    protected String getTreeModelType() {
        // Empty by default; subclasses name the tree entity that drives queries, saves and the
        // type-specific branches.
        return "";
    }

    /**
     * 复制一个新的节点，数据沿用源节点，id为新建id
     *
     * @param source
     * @param rightFocusNode
     * @param isAllgo
     * @return
     */
    protected TreeNode cloneNode(TreeNode source, TreeNode rightFocusNode, boolean isAllgo) {
        // The left tree's checked ids are read on every recursive call. Children are copied only
        // if checked, or all of them when isAllgo is true.
        TreeView treeleft = this.getView().getControl(treeLeft);
        Set<String> selectIds = new HashSet<>(treeleft.getTreeState().getSelectedNodeId());
        TreeNode copy = new TreeNode();
        // The copy gets a fresh global id; the source's parent id is provisional until totalMerge
        // or cacheRightRoot corrects it.
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        copy.setParentid(source.getParentid());
        Object data = source.getData();
        @SuppressWarnings("unchecked")
        Map<String, Object> sourceData = (Map<String, Object>) data;
        // The data map is copied one level deep, so the values are shared but later
        // setNodeProperty calls change only the copy.
        Map<String, Object> copyData = new HashMap<>(sourceData);
        copy.setData(copyData);
        // Under a share node the copy becomes SHARE storage with the "（S）" suffix and records the
        // source id in copyfrom. Elsewhere it becomes STORAGE.
        if (this.isShareNode(rightFocusNode)) {
            copy.setText(this.getShareText(source.getText()));
            this.setNodeProperty("storageType", StorageTypeEnum.SHARE.index, copy);
            this.setNodeProperty("copyfrom", source.getId(), copy);
        } else {
            copy.setText(source.getText());
            this.setNodeProperty("storageType", StorageTypeEnum.STORAGE.index, copy);
        }
        // The share flag follows the target, 1 under a full-share node and 0 otherwise;
        // getShareOfExpand looks only for nodes carrying 1.
        if (isTotalShareNode(rightFocusNode))
            this.setNodeProperty("share", 1, copy);
        else
            this.setNodeProperty("share", 0, copy);

        copy.setColor(color);
        if (source.getChildren() != null)
            source.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    if (selectIds.contains(t.getId()) || isAllgo)
                        copy.addChild(DimensionImportBasePlugin.this.cloneNode(t, rightFocusNode, isAllgo));
                }
            });
        return copy;
    }

    /**
     * 返回一个提示
     * 
     * @return
     */
    protected String getSlipMsg() {
        // Tip shown after allgo or goRight when some members were dropped for an illegal or
        // existing number.
        return ResManager.loadKDString("已跳过编码不合法或已存在的成员。", "DimensionImportBasePlugin_22", "fi-bcm-formplugin");
    }

    /**
     * 返回一个提示
     * 
     * @return
     */
    protected String getBackSlipMsg() {
        // Tip shown when a removal leaves saved members or share copies in place.
        return ResManager.loadKDString(
                "已经跳过已保存的成员和共享成员。如需清除已保存的成员，请在成员列表中删除；如需清除连带共享组织，请在共享的原节点进行清除。",
                "DimensionImportBasePlugin_23", "fi-bcm-formplugin");
    }

    /**
     * 获取右树属性
     *
     * @param key
     * @param rightNode
     * @return
     */
    protected <T> T getNodeProperty(String key, TreeNode rightNode) {
        // Reads a key from the node's data map and falls back to the upper-cased key, for example
        // "storageType" and then "STORAGETYPE". The unchecked cast means a type mismatch surfaces
        // as a ClassCastException at the caller.
        Object data = rightNode.getData();
        @SuppressWarnings("unchecked")
        Map<String, Object> nodeData = (Map<String, Object>) data;
        Object obj = nodeData.get(key);
        return obj != null ? (T) obj : (T) nodeData.get(key.toUpperCase(Locale.ENGLISH));
    }

    /**
     * 设置树属性
     * 
     * @param key
     * @param value
     * @param rightNode
     */
    protected void setNodeProperty(String key, Object value, TreeNode rightNode) {
        // Writes under the exact key only, with no upper-case variant.
        Object data = rightNode.getData();
        @SuppressWarnings("unchecked")
        Map<String, Object> nodeData = (Map<String, Object>) data;
        nodeData.put(key, value);
    }

    /**
     * 根据指定的维度成员，搜索共享节点信息
     *
     * @param rightNode 右树选择节点
     * @param rightRoot 右树根节点
     * @param includeSelf 是否需要包括本身
     * @return
     */
    public List<TreeNode> getShareNodes(TreeNode rightNode, TreeNode rightRoot, boolean includeSelf) {
        // Searches the whole right tree from the root's children for full-share nodes with the
        // same number, optionally listing the node itself first.
        List<TreeNode> result = new ArrayList<>();
        if (includeSelf)
            result.add(rightNode);

        List<TreeNode> children = rightRoot.getChildren();
        this.getShareOfExpand(rightNode, result, children);

        return result;
    }

    /**
     * True only for share value 1; cloneNode stores 1 under a full-share target.
     */
    private boolean isTotalShareNode(TreeNode rightNode) {
        int share = (Integer) this.getNodeProperty("share", rightNode);
        if (share == 1)
            return true;
        else
            return false;
    }

    /**
     * Compares storageType with the SHARE index; a missing value counts as not shared.
     */
    public boolean isShareNode(TreeNode rightFocusNode) {
        String storagetype = this.getNodeProperty("storageType", rightFocusNode);
        if (storagetype != null && StorageTypeEnum.SHARE.index.equals(storagetype))
            return true;
        else
            return false;
    }

    /**
     * Only the string "1" under "isNew" marks a node as not yet saved.
     */
    protected boolean isNewNode(TreeNode rightFocusNode) {
        String isNew = (String) this.getNodeProperty("isNew", rightFocusNode);
        if ("1".equals(isNew)) {
            return true;
        } else
            return false;
    }

    /**
     * Depth-first. A matching full-share node is collected and its subtree is not searched
     * further; any other node is descended into.
     */
    private void getShareOfExpand(TreeNode rightNode, List<TreeNode> result, List<TreeNode> children) {
        if (children != null && children.size() > 0) {
            children.forEach(node -> {
                if (this.getNodeProperty("number", node).equals(this.getNodeProperty("number", rightNode)) && this.isShareNode(node)
                        && this.isTotalShareNode(node))
                    result.add(node);
                else
                    this.getShareOfExpand(rightNode, result, node.getChildren());
            });
        }
    }

    /**
     * The "（S）" suffix marks shares both in the loaded tree and on clones placed under share
     * nodes.
     */
    private String getShareText(String text) {
        return text + "（S）";
    }


    protected String getRightSelector() {
        // Fields loaded for right-tree nodes. getNodeProperty and isDimensionNone later read them
        // by name from the node data.
        return "id," + "name," + "number,member,parent,parent.number,dseq,level,longnumber,storageType,share,isleaf,copyfrom";
    }

    /**
     * @description 重置旧节点的叶子属性
     *
     * @param pid
     */
    private void resetParentIsleaf(Set<Long> pid) {
        // Loads only the listed parents still marked as leaves and saves them as non-leaves.
        QFilter idFilter = new QFilter("id", QCP.in, pid);
        QFilter filter = new QFilter("isleaf", QCP.equals, true);
        DynamicObject[] dync = BusinessDataServiceHelper.load(this.getTreeModelType(), "isleaf", new QFilter[] {idFilter, filter});
        for (DynamicObject dyn : dync) {
            dyn.set("isleaf", Boolean.FALSE);
        }
        SaveServiceHelper.save(dync);
    }

    /**
     * 设置左树节点颜色，子类重写
     * 
     * @param key
     * @param strColor
     * @param selectNode
     * @param doAll
     */
    protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
    }

    /**
     * 收集节点及其下级节点
     * 
     * @param treeNode
     * @param treeNodes
     * @return
     */
    public List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Gathers treeNode and its descendants into the given list for checkNodes; a null list is
        // returned as is.
        if (treeNodes != null) {
            treeNodes.add(treeNode);
            if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
                for (TreeNode node : treeNode.getChildren()) {
                    getChildren(node, treeNodes);
                    if (node != null && node.getChildren() != null)
                        treeNodes.addAll(node.getChildren());
                }
            }
        }
        return treeNodes;
    }

    /**
     * 获取左树选中且编码合法的节点id，不合法的放入illegalSelectIds
     * 
     * @param treeLeft
     * @param illegalSelectIds
     * @return
     */
    protected List<String> getCanMoveNumbers(TreeView treeLeft, List<String> illegalSelectIds) {
        // The number is the first space-separated token of the trimmed text; for example, "A01
        // Cash" yields "A01". It must start with a letter or digit and continue with letters,
        // digits, "-", "_" or ".", so ".A01" and "A!1" fail.
        List<String> result = new ArrayList<>();
        String regEx = "[A-Za-z0-9][-A-Za-z0-9_.]*";
        Pattern pattern = Pattern.compile(regEx);
        List<Map<String, Object>> selectNodes = treeLeft.getTreeState().getSelectedNodes();
        for (Map<String, Object> node : selectNodes) {
            String number = ((String) node.get("text")).trim().split(" ")[0];
            Matcher matcher = pattern.matcher(number);
            // Reserved names, spaces, and underscores in the entity tree also send the id to the
            // illegal list.
            if (!matcher.matches() || this.isNotAllowNumber(number) || !orgNumberCheck(number)) {
                illegalSelectIds.add((String) node.get("id"));
            } else {
                result.add((String) node.get("id"));
            }
        }

        return result;
    }

    /**
     * 组织编码判断
     * 
     * @param number
     * @return
     */
    private boolean orgNumberCheck(String number) {
        // Underscores are refused only for the entity tree; for example, "C_01" fails there but
        // passes elsewhere.
        String treeTypeName = this.getTreeModelType();
        if ("bcm_entitymembertree".equals(treeTypeName) && number.contains("_")) {
            return false;
        }
        return true;
    }

    /**
     * 
     * @description 非RPT下，左树转移到右树根节点时，组织只能有一个根成员，不允许断层
     * 
     * @param entityNum
     * @param actNodes
     * @param rightFocusNode
     * @return
     */
    private String checkCMLeftMove2RightRoot(String entityNum, List<TreeNode> actNodes, TreeNode rightFocusNode) {
        // Outside report apps, moving into the entity tree's root (a node with no parent id) is
        // refused when the root already has children or more than one top node would arrive. For
        // example, two unrelated orgs selected together are rejected.
        if (!this.isRPT())
            if (entityNum.equals("bcm_entitymembertree") && StringUtils.isEmpty(rightFocusNode.getParentid())) {
                if (rightFocusNode.getChildren() != null && !rightFocusNode.getChildren().isEmpty()) {
                    return ResManager.loadKDString("引入的组织只能有一个根成员，且成员间有明确的上下级关系，不允许断层。",
                            "DimensionImportBasePlugin_24", "fi-bcm-formplugin");
                }
                if (actNodes.size() > 1) {
                    return ResManager.loadKDString("引入的组织只能有一个根成员，且成员间有明确的上下级关系，不允许断层。",
                            "DimensionImportBasePlugin_24", "fi-bcm-formplugin");
                }
            }
        return "";
    }

    /**
     * 判断选中的待引入的成员是否存在非法人组织
     * 
     * @param selectIds 左树的可以被选择的成员
     * @return
     */
    private boolean isBackList(List<String> selectIds) {
        // Active only with the CMOther feature. It loads the org-structure rows for the given ids
        // and returns true at the first row whose orgpattern is not "1".
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            List<Long> ids = selectIds.stream().map(s -> LongUtil.toLong(s)).collect(Collectors.toList());
            DataSet ds =
                    QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
                            "org.id,org.number,org.name,org.orgpattern,org.fcomment,org.enable,parent.id,isleaf",
                            new QFilter[] {new QFilter("org.id", "in", ids)}, "level");
            try {
                Iterator<Row> it = ds.iterator();
                boolean pattern = false;
                while (it.hasNext()) {
                    Row rootRow = it.next();
                    String orgpattern = rootRow.getString("org.orgpattern");
                    if (!"1".equals(orgpattern)) {
                        pattern = true;
                        break;
                    }
                }
                return pattern;
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } else {
            return false;
        }
    }
    
    /**
     * @description 递归获取节点及其所有下级的id
     *
     * @param node
     * @param ids
     * @return
     */
    private List<String> getIds(TreeNode node, List<String> ids) {
        // Pre-order collection of the node's id and every descendant id into the given list.
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode nodes : node.getChildren()) {
                getIds(nodes, ids);
            }
        }
        return ids;
    }

    /**
     * 查询左侧树节点下所有的子节点, 包含自身
     * 
     * @param clickNodeId
     * @return
     */
    public Set<Long> getGroupIds(String clickNodeId) {
        // Without a cached left tree, only the clicked id is returned. Otherwise the node's whole
        // subtree is returned, searched 10 levels deep; a node not found yields an empty set, and
        // getFilters then adds no group filter.
        TreeNode treeNode = this.getCacheLeftRoot();
        if (Objects.isNull(treeNode)) {
            return Collections.singleton(LongUtil.toLong(clickNodeId));
        }
        Set<Long> groupIds = new HashSet<>(10);
        TreeNode curNode = treeNode.getTreeNode(clickNodeId, 10);
        if (Objects.nonNull(curNode)) {
            getAllChildren(curNode, groupIds);
        }

        return groupIds;
    }

    /**
     * Adds the node's id as a Long and recurses through all children.
     */
    private void getAllChildren(TreeNode node, Set<Long> nodeIds) {
        nodeIds.add(LongUtil.toLong(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            children.forEach(child -> getAllChildren(child, nodeIds));
        }
    }

    /**
     * 获取需要引入的类型
     * 
     * @return
     */
    protected BaseDataSource getSourceByIndex() {
        // An empty selection falls back to the customer entity and writes it back to the model, so
        // later reads agree.
        String index = (String) this.getModel().getValue("source");
        if (StringUtils.isEmpty(index)) {
            index = DefinedImpSourceEnum.customer.getEntityNum();
            this.getModel().setValue("source", index);
        }
        return DimensionImportHelper.getSourceByEntityNumber(index);
    }

    /**
     * 获取组织单元
     * 
     * @return
     */
    protected long getOrgUnit() {
        // Returns 0 when no org is chosen; getFilters treats 0 as no org filter.
        return this.getModel().getValue("org") != null ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0L;
    }

    /**
     * 获取维度左树的来源数据，默认为客户
     * 
     * @return
     */
    protected String getCacheSource() {
        // The first call stores bd_customer, so later calls and setBillListFormId see the same
        // source.
        if (this.getPageCache().get(PRE_SOURCE) != null)
            return this.getPageCache().get(PRE_SOURCE);
        this.getPageCache().put(PRE_SOURCE, "bd_customer");
        return "bd_customer";
    }

    /**
     * The bill list is the left side in the list-based variant used by goRight.
     */
    protected BillList getBillList() {
        return this.getView().getControl(BILL_LIST_STAP);
    }

    protected void setBillListFormId() {

        BillList billList = getBillList();
        billList.setBillFormId(getCacheSource());
        billList.getContext().getEntryEntityDtos().clear();
        billList.setEntityId(getCacheSource());
        billList.setEntryEntity(getCacheSource());

        FilterParameter fp = billList.getFilterParameter();
        // Audited, enabled rows with a non-empty number are shown, unless an existing filter
        // already targets status or enable.
        QFilter qFilter = new QFilter("status", QCP.equals, "C").and(new QFilter("enable", QCP.equals, "1")).and(new QFilter("number", QCP.not_equals, ""));
        boolean anyMatch = fp.getQFilters().stream().anyMatch(q -> "status".equals(q.getProperty()) || "enable".equals(q.getProperty()));
        if (!anyMatch) {
            fp.setFilter(qFilter);
        }
    }

    /**
     * 
     * @description 检查是否可以创建子节点，主要限制：共享成员，None成员，存在业务数据的明细成员
     * 
     * @param rightFocusId
     * @return
     */
    protected boolean checkCanCreateLeaf(String rightFocusId, String memberModel) {
        // A focus that is not yet in the database (a new node) can always take children. Saved
        // nodes are refused when they are shares, None members, or leaves that already hold OLAP
        // data.
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);
        if (!QueryServiceHelper.exists(memberModel, rightFocusId))
            return true;

        DynamicObject dy = BusinessDataServiceHelper.loadSingle(rightFocusId, memberModel, "number,model.number,dimension.number,isleaf");
        if (this.isShareNode(rightFocusNode)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不可创建共享成员的下级成员。", "DimensionImportBasePlugin_3", "fi-bcm-formplugin"));
            return false;
        }
        if (this.isDimensionNone(rightFocusNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("该节点不允许新增下级。", "UserDefinedImportPlugin_3", "fi-bcm-formplugin"));
            return false;
        }
        if (dy.getBoolean("isleaf")
                && OlapServiceHelper.hasOlapData(dy.getString("model.number"), Lists.newArrayList(dy.getString("number")), dy.getString("dimension.number"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不可创建已经存在数据的明细成员的下级成员。", "DimensionImportBasePlugin_2", "fi-bcm-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 判断是不是不允许的编码，all、other、none、null为维度的特殊字符，且不允许包含空格
     * 
     * @param number
     * @return
     */
    protected boolean isNotAllowNumber(String number) {
        // True for a reserved name in any case or for any number containing a space.
        return (OLAP_NOT_ALLOW_NUMBER.stream().anyMatch(n -> n.equalsIgnoreCase(number)) || number.contains(" "));
    }

    /**
     * 获取选中行中编码不合法的编码
     * 
     * @param selectedObj
     * @return
     */
    protected List<String> getIllegalNumbers(ListSelectedRowCollection selectedObj) {
        // Same pattern and reserved-name test as getCanMoveNumbers, without the entity underscore
        // rule. It returns numbers rather than ids.
        if (selectedObj == null || selectedObj.isEmpty())
            return Collections.emptyList();
        String regEx = "[A-Za-z0-9][-A-Za-z0-9_.]*";
        Pattern pattern = Pattern.compile(regEx);
        List<String> result = new ArrayList<>(16);
        for (ListSelectedRow row : selectedObj) {
            String number = row.getNumber();
            Matcher matcher = pattern.matcher(number);
            if (!matcher.matches() || this.isNotAllowNumber(number)) {
                result.add(number);
            }
        }
        return result;
    }

    /**
     * 判断是不是none成员
     * 
     * @param rightFocusNode
     * @return
     */
    protected boolean isDimensionNone(TreeNode rightFocusNode) {
        // Nodes without a level never count. A level-2 node whose number equals its parent's
        // number plus "None", ignoring case, is a None member; for example, parent "C01" and
        // number "c01none".
        HashMap data = (HashMap) rightFocusNode.getData();
        if (data.get("level") == null)
            return false;
        int level = (int) data.get("level");
        String parentNumber = (String) data.get("parent.number");
        String number = (String) data.get("number");
        // None成员不允许建子节点
        if (level == 2 && number.equalsIgnoreCase(parentNumber + "None"))
            return true;
        return false;
    }

    /**
     * List-based move. Rows come from the selection or from every row matching getFilters. Numbers
     * and names can be remapped, and rows are dropped when empty, illegal, already on the right or
     * in the intercompany dimension. The survivors are added flat under the focus.
     */
    protected void goRight(String key) {
        TreeView treeView = this.getView().getControl(treeRight);
        String rightFocusId = this.getPageCache().get(rightCurrentNode);
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedImportPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        String memberModel = this.getPageCache().get("membermodel");
        boolean canCreate = this.checkCanCreateLeaf(rightFocusId, memberModel);
        if (!canCreate)
            return;
        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedObjs = null;
        if ("btngo".equals(key)) {
            selectedObjs = billList.getSelectedRows();
        } else if ("btnallgo".equals(key)) {
            selectedObjs = this.getAllRowOfBaseData(billList);
        }
        if (selectedObjs == null || selectedObjs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左边单据列表记录。", "UserDefinedImportPlugin_5", "fi-bcm-formplugin"));
            return;
        }

        // 右树cache
        Map<String, String> cache = this.getCacheRightIds();
        int oriSize = selectedObjs.size();

        // When the field mapping targets number or name, the source records are loaded once by id
        // and their mapped fields overwrite each row's number or name.
        long dimensionID = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        Long config = DimensionImportHelper.getBaseDataConfig().get(this.getCacheSource());
        Map<String, String> fieldMapping = BaseDataImportHelper.getFieldMapping(dimensionID, config);
        Map<String, String> memberMapping = BaseDataImportHelper.getMemberMapping(dimensionID, config);
        Long[] ids = selectedObjs.stream().map(s -> {
            return (Long) s.getPrimaryKeyValue();
        }).collect(Collectors.toList()).toArray(new Long[0]);

        //判断是否需要查询表中的源字段数据对成员进行重赋值
        Collection<String> values = fieldMapping.values();
        if (values.contains("number") || values.contains("name")) {
            Map<Long, DynamicObject> maps = Arrays.stream(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(this.getCacheSource()))).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            selectedObjs.stream().forEach(s -> {
                DynamicObject data = maps.get((Long) s.getPrimaryKeyValue());
                fieldMapping.forEach((k, v) -> {
                    if (v.equals("number")) {
                        s.setNumber(data.getString(k));
                    } else if (v.equals("name")) {
                        s.setName(data.getString(k));
                    }
                });
            });
        }
        //判断是否还需要处理成员字段
        selectedObjs.stream().forEach(s -> {
            if (memberMapping.containsKey(s.getNumber()))
                s.setNumber(memberMapping.get(s.getNumber()));
        });

        // 编码不合法的选中行编码
        List<String> illegalNumbers = this.getIllegalNumbers(selectedObjs);
        //右树已存在的所有成员编码和id
        Set<String> extisNums = cache.keySet().stream().filter(StringUtils::isNotBlank).map(e -> e.toUpperCase(Locale.ENGLISH)).collect(Collectors.toSet());
        // The add on extisNums also removes duplicates within the selection, ignoring case; for
        // example, "a01" after "A01" is dropped.
        Set<ListSelectedRow> filterRows = new HashSet<>(8);
        for (ListSelectedRow selectedObj : selectedObjs) {
            if (StringUtils.isNotEmpty(selectedObj.getNumber()) && StringUtils.isNotEmpty(selectedObj.getName()) && !(illegalNumbers.contains(selectedObj.getNumber())) && extisNums.add(selectedObj.getNumber().toUpperCase(Locale.ENGLISH))) {
                filterRows.add(selectedObj);
            }
        }
        // 过滤内部往来维度中已存在的成员
        if ("bcm_icmembertree".equals(memberModel)) {
            // For the intercompany tree, numbers already among the cached intercompany members are
            // dropped as well, ignoring case.
            Set<String> existNumbers = this.getICOEntityNumber();
            Set<ListSelectedRow> returnFilterRows = filterRows.stream()
                    .filter(x -> !existNumbers.contains(x.getNumber().toUpperCase(Locale.ENGLISH)))
                    .collect(Collectors.toSet());
            filterRows = returnFilterRows;
        }
        List<TreeNode> actNodes = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : filterRows) {
            TreeNode treeNode = this.assemTreeNode(selectedRow, rightFocusNode);
            actNodes.add(treeNode);
        }
        // Nodes are attached directly without merge, then redrawn from a copy of needUpdates and
        // cached.
        this.wholeOne2(treeView, rightRoot, rightFocusNode, cache, actNodes, false);
        treeView.updateNodes(new ArrayList<>(needUpdates));
        treeView.expand(rightFocusNode.getId());
        this.cacheRightRoot(rightRoot);
        this.cacheRightIds(cache);
        treeView.focusNode(rightFocusNode);
        billList.clearSelection();
        // Any dropped row triggers the skip tip; for example, 5 selected and 3 kept.
        if (oriSize > filterRows.size())
            this.getView().showTipNotification(this.getSlipMsg());
    }

    protected TreeNode assemTreeNode(ListSelectedRow selectedRow, TreeNode parentNode) {
        // The node id is the source record's primary key, not a new global id, and the data holds
        // only isNew, name, number and id.
        TreeNode treeNode = new TreeNode();
        treeNode.setId(String.valueOf(selectedRow.getPrimaryKeyValue()));
        treeNode.setText(selectedRow.getNumber() + " " + selectedRow.getName());
        treeNode.setParentid(parentNode.getId());

        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", selectedRow.getName());
        data.put("number", selectedRow.getNumber());
        data.put("id", String.valueOf(selectedRow.getPrimaryKeyValue()));
        treeNode.setData(data);

        return treeNode;
    }

    /**
     * Upper-cased numbers of every intercompany member in the model's member cache, used to filter
     * list rows.
     */
    protected Set<String> getICOEntityNumber() {
        // 获取全部内部往来成员
        Map<Long, IDNumberTreeNode> membersOfDB = MemberReader.getAllNodeFromCache("bcm_icmembertree",
                Long.valueOf(this.getModelId()));
        Set<String> existNumbers = membersOfDB.values().stream()
                .map(e -> e.getNumber().toUpperCase(Locale.ENGLISH))
                .collect(Collectors.toSet());

        return existNumbers;
    }
    
    @SDKMark
    public Set<BaseDataSource > getExtendSource() {
        return new HashSet<BaseDataSource>(16);
    }

    /**
     * 获取节点的存储类型
     * 
     * @param rightNode
     * @return
     */
    protected String getNodePropertyOfSto(TreeNode rightNode) {
        // Reads storageType for getTreeDyn; subclasses can override where the storage type comes
        // from.
        return this.getNodeProperty("storageType", rightNode);
    }
    
    /**
     * 获取当前过滤条件下的全部基础资料数据
     * 
     * @param billList
     * @return
     */
    protected ListSelectedRowCollection getAllRowOfBaseData(BillList billList) {
        // Queries every row of the bill's form matching getFilters. Only id, number and name are
        // copied into the selected-row collection.
        ListSelectedRowCollection list = new ListSelectedRowCollection();
        String billFormId = billList.getBillFormId();
        List<QFilter> filters = this.getFilters();
        DynamicObjectCollection results = QueryServiceHelper.query(billFormId, "id, number, name, modifier.name, modifytime",
                filters.toArray(new QFilter[0]));
        if (results.size() > 0) {
            results.forEach(ele -> {
                ListSelectedRow selectedRow = new ListSelectedRow(ele.getLong("id"));
                selectedRow.setNumber(ele.getString("number"));
                selectedRow.setName(ele.getString("name"));
                list.add(selectedRow);
            });
        }
        return list;
    }

    
    protected List<QFilter> getFilters() {
        // Adds a group filter from the clicked node's subtree when the source has a group entity,
        // and an org filter when an org is chosen and the source supports it.
        List<QFilter> qFilters = new ArrayList<>(10);
        String clickNodeId = this.getPageCache().get(LEFT_CLICK_NODE_ID);
        if (StringUtils.isNotEmpty(clickNodeId) && StringUtils.isNotEmpty(this.getSourceByIndex().getGroupEntityNum())) {
            Set<Long> groupIds = getGroupIds(clickNodeId);
            if (!groupIds.isEmpty()) {
                qFilters.add(new QFilter("group.id", "in", groupIds));
            }
        }
        if (getOrgUnit() != 0L && DimensionImportHelper.isOrgFilter(this.getCacheSource())) {
            qFilters.add(new QFilter("org.id", "=", this.getOrgUnit()));
        }
        // The audited-and-enabled filter is added unless a collected filter already targets status
        // or enable.
        QFilter qFilter = new QFilter("status", QCP.equals, "C").and(new QFilter("enable", QCP.equals, "1"));
        boolean anyMatch = qFilters.stream().anyMatch(q -> "status".equals(q.getProperty()) || "enable".equals(q.getProperty()));
        if (!anyMatch) {
            qFilters.add(qFilter);
        }
        return qFilters;
    }

}
