/*
 * Drives a dialog that adds shared copies of dimension members under a chosen parent member. The
 * left tree-entry grid lists source members one level at a time, and the right tree view shows the
 * target hierarchy. A TreeModel copy of the right tree is serialized into the page cache under
 * "righttree", and every handler reloads it from there. Selecting left rows and a right node and
 * pressing btngo checks the choice and adds pending share nodes with generated ids; btnremove and
 * btnallremove undo them. bar_add walks the cached model, builds member records from the pending
 * nodes and saves them in one new transaction.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class NewSharingTree extends AbstractFormPlugin implements TreeNodeQueryListener, RowClickEventListener, BCMBaseFunction {

    /**
     * Logger used by both searches to record the search text, the resolved root and the number of
     * candidates.
     */
    protected final static Log LOG = LogFactory.getLog(NewSharingTree.class);
    /**
     * Page-cache key for the model id, copied from the KEY_MODEL_ID show parameter by cacheParam.
     */
    private static String modelCacheKey = "defaultModel";
    /**
     * Page-cache key for the dimension id. Despite its value "select", it holds the dimensionId
     * show parameter.
     */
    private static String dimensionCacheKey = "select";
    /**
     * Page-cache key for the member entity name (the "memberentity" show parameter). Every query
     * in this plugin runs against that entity.
     */
    private static String memberCacheKey = "memberCache";
    /**
     * Page-cache key for the JSON set of left-grid row ids kept visible while the user steps
     * through left search hits.
     */
    protected static String allshowrowid = "allshowrowid";
    /**
     * Page-cache key for the Base64 set of parent ids that have at least one non-share child among
     * the left search candidates.
     */
    private static String storeParentCacheKey = "storeParent";
    /**
     * Page-cache key for the JSON list of left search hit ids, in the order SearchHelper returned
     * them.
     */
    private static final String LLIST = "lrowlist";
    /**
     * Page-cache key for the JSON list of right search hit ids.
     */
    private static final String RLIST = "rrowlist";
    /**
     * Page-cache key for the index into the LLIST hits that is currently focused; a new left
     * search resets it to "0".
     */
    protected static final String LFOCUS = "lfocus";
    /**
     * Page-cache key for the index into the RLIST hits that is currently focused.
     */
    private static final String RFOCUS = "rfocus";
    private static final String treeentryentity = "treeentryentity";
    /**
     * Page-cache key for the id of the right-tree node that is currently focused. btngo adds
     * shares under this node and btnremove deletes it.
     */
    private static final String rightFocusNodeId = "rightFocusNodeId";

    private static final String treeright = "treeright";
    private static final String cslschemetree = "cslschemetree";
    /**
     * Page-cache key for the scheme id that initLeftTree used. The lazy left-grid expansion reads
     * it to keep the same scheme filter.
     */
    private static final String CACHEKEY_cslSchemeID = "cslschemeid";
    /**
     * Page-cache key under which the serialized TreeModel of the right tree lives.
     */
    private static final String rightTree = "righttree";
    private static final String dimensionNumberCacheKey = "dimensionnumber";
    /**
     * Page-cache key for the scheme id last passed to initLeftTree. Both searches read it as their
     * scheme filter.
     */
    private static final String CSLTREENODECLICK = "csltreenodeclick";
    /**
     * The three BIZ* names are fields copied from the last business-change record in
     * setOrgVersionInfo.
     */
    private static final String BIZEFFDATE = "bizeffdate";
    private static final String BIZMODIFIER = "bizmodifier";
    private static final String BIZMODIFYTIME = "bizmodifytime";
    /**
     * Ten custom-property numbers appended to the select list for bcm_entitymembertree. Rows read
     * with it fill the "userproperty" column as "a;b;".
     */
    private static final String SELECTField_USERPROPERTY = "dpropertyid1.number, dpropertyid2.number, dpropertyid3.number, dpropertyid4.number, dpropertyid5.number, " +
            "dpropertyid6.number, dpropertyid7.number, dpropertyid8.number, dpropertyid9.number, dpropertyid10.number";


    /**
     * Returns this plugin to satisfy the BCMBaseFunction contract.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires the toolbar buttons, the Enter key on both search boxes, and the left grid cell click.
     * It also wires focus tracking and lazy child loading on the right tree. The scheme tree gets
     * a click listener only for the Entity dimension in the CM application or when the dimension
     * is opened as a view; afterCreateNewData shows the left panel under the same condition.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_cancel", "bar_add", "btngo", "btnremove", "btnallremove", "vectorap", "vectorap1", "vectorap2", "vectorap11");
        Search sl = (Search) this.getControl("searchapleft");
        Search sr = (Search) this.getControl("searchapright");
        // A blank search resets the cached left hit list, so the vectorap arrows report that no
        // search has been done, and then warns.
        sl.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                // Text is lowercased with the English locale and trimmed before matching, so the
                // match ignores case regardless of the user's locale.
                searchLeftMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put("lrowlist", null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });

        sr.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                searchRightMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put("rrowlist", null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });

        // This plugin is the grid's RowClickEventListener. The left grid's lazy expansion is
        // handled by queryTreeNodeChildren below.
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addCellClickListener(this);
        TreeView rightTreeV = getView().getControl(treeright);
        // A right-tree click only records the focused node (see rightTreeNodeClick). Nothing is
        // added until btngo.
        rightTreeV.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                rightTreeNodeClick(evt);
            }
        });
        // Expanding a right node loads that node's children from the database into both the view
        // and the cached model.
        rightTreeV.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                TreeView treeView = (TreeView) treeNodeEvent.getSource();
                String curNodeId = (String) treeNodeEvent.getNodeId();
                pullRightTreeNextLevel(treeView, curNodeId);
            }
        });

        // The scheme tree is wired only under the same condition that makes afterCreateNewData
        // show the left panel.
        String dimNum = (String) getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        if ((isCM() && dimNum.equals("Entity")) || DimensionUtils.isOpenDimView(LongUtil.toLong((String) getView().getFormShowParameter().getCustomParam("dimensionId")))) {
            TreeView schemeTree = getView().getControl(cslschemetree);
            schemeTree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    cslschemeTreeNodeClick(evt);
                }
            });
        }
    }

    /**
     * Records the clicked node as the share target. When the form was opened for
     * DefaultRateScheme, only the RateEntity member of this model can be the target. Any other
     * click shows a tip and moves both the view focus and rightFocusNodeId back to RateEntity. If
     * no RateEntity member exists, the clicked node is accepted.
     */
    private void rightTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        if (getView().getFormShowParameter().getCustomParam("schemeName") != null && "DefaultRateScheme".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("schemeName"))) {
            QFBuilder range = new QFBuilder("model", "=", getPageCache().get(modelCacheKey));
            range.and("number", "=", "RateEntity");
            DynamicObject single = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", range.toArray());
            // The clicked id is parsed as a long. Pending share nodes carry generated numeric ids,
            // so they parse as well.
            if (single != null && single.getLong("id") != Long.parseLong(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率组织只能在RateEntity下新增共享。", "NewSharingTree_0", "fi-bcm-formplugin", new Object[]{}));
                TreeView treeright = this.getControl("treeright");
                treeright.focusNode(new TreeNode("", single.getString("id"), ""));
                this.getPageCache().put("rightFocusNodeId", single.getString("id"));
            } else {
                this.getPageCache().put("rightFocusNodeId", nodeId);
            }
        } else {
            this.getPageCache().put("rightFocusNodeId", nodeId);
        }
    }

    /**
     * Reloads the left grid for the clicked scheme. In an opened dimension view, the root row
     * (entry index 0) is then dropped so that the second-level roots listed by
     * getAllMembersOfSecond sit at the top, and the grid is collapsed.
     */
    private void cslschemeTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        initLeftTree(nodeId);
        if (DimensionUtils.isOpenDimView(LongUtil.toLong(this.getPageCache().get(dimensionCacheKey)))) {
            this.getModel().getEntryEntity("treeentryentity").remove(0);
            this.getView().updateView(treeentryentity);
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            treeEntry.collapse(0);
        }
    }

    /**
     * Opening sequence. cacheParam must run first, because the scheme tree, the left grid and the
     * right tree all read model, dimension and entity from the page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        cacheParam();
        safeCombox();
        SplitContainer container = getControl("splitcontainerap");
        String dimNum = (String) getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        boolean isOpenDimView = DimensionUtils.isOpenDimView(LongUtil.toLong(this.getPageCache().get(dimensionCacheKey)));
        // For the scheme-bound layouts, the left grid is built for the dimension's default scheme
        // when one is found, otherwise for the scheme passed in. The passed scheme is kept as
        // userSelectOfRightCsl, which filters the right search and checkOpenView.
        if ((isCM() && dimNum.equals("Entity")) || isOpenDimView) {
            container.hidePanel(SplitDirection.left, false);
            String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
            // initSchemeTree also fires a click on the default scheme, which runs
            // cslschemeTreeNodeClick and thus initLeftTree. The call on the line below loads the
            // left grid a second time.
            String defaultScheme = initSchemeTree();
            this.getPageCache().put("defaultCsl", defaultScheme);
            this.getPageCache().put("userSelectOfRightCsl", cslschemeId);
            initLeftTree(defaultScheme == null ? cslschemeId : defaultScheme);
        } else {
            container.hidePanel(SplitDirection.left, true);
            initLeftTree(null);
        }

        TreeView treeRight = getView().getControl(treeright);
        // A null node id makes pullRightTreeNextLevel rebuild the right tree from the root and
        // cache a fresh model.
        pullRightTreeNextLevel(treeRight, null);
        // In an opened view the left root row is removed so only the second-level members show,
        // matching cslschemeTreeNodeClick.
        if (isOpenDimView) {
            this.getModel().getEntryEntity("treeentryentity").remove(0);
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            treeEntry.collapse(0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Dispatches every registered button. All branches share the cached model, dimension, entity
     * and scheme values. If no right TreeModel is cached yet, the click is ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        String modelId = this.getPageCache().get(modelCacheKey);
        String entityName = this.getPageCache().get(memberCacheKey);
        String dimNum = this.getPageCache().get(dimensionNumberCacheKey);
        String schemeId = (String) getView().getFormShowParameter().getCustomParam("cslscheme");
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        if (treeModel == null) {
            return;
        }
        TreeView treeright = this.getControl("treeright");
        DimensionTreeNode root = (DimensionTreeNode) treeModel.getRoot();
        String rightFocusId = this.getPageCache().get(rightFocusNodeId);
        // rightFocusNode comes from the cached model, which includes pending nodes. focusNode
        // comes from MemberReader, which looks up the id among members of the model. Neither
        // lookup guards against a null rightFocusId.
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(rightFocusId);
        String modelNum = MemberReader.findModelNumberById(LongUtil.toLong(modelId));
        IDNumberTreeNode focusNode = MemberReader.findMemberById(modelNum, entityName, LongUtil.toLong(rightFocusId));

        switch (key) {
            case "btngo": {
                // Outside the scheme-hierarchy display, the right tree is first asked to load the
                // focus node's children. This lets the pending-duplicate check below compare
                // against a loaded child list.
                if (!CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(dimensionId))) {
                    TreeView rightTreeV = getView().getControl("treeright");
                    rightTreeV.queryTreeNodeChildren(null, rightFocusId);
                }
                // A null result means nothing is selected or the user lacks permission on a
                // selected row (a tip has already been shown for the latter).
                List<DynamicObject> leftChoseNodes = getCurrentSelectIds();
                if (leftChoseNodes == null || leftChoseNodes.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要共享的维度成员。", "NewSharingTree_1", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                if (rightFocusId == null || rightFocusNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法创建根节点的共享成员。", "NewSharingTree_2", "fi-bcm-formplugin", new Object[]{}));
                    return;
                } else if (focusNode == IDNumberTreeNode.NotFoundTreeNode) {
                    this.getView().showTipNotification(ResManager.loadKDString("共享节点下级不能新增共享。", "NewSharingTree_29", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                // A share node, or any node inside a pending subtree (isNeedSave walks up the
                // parents), cannot receive shares.
                if (StorageTypeEnum.SHARE.index.equals(rightFocusNode.getStoragetype()) || isNeedSave(rightFocusNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("共享节点下级不允许新增共享。", "NewSharingTree_3", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                // Each check below shows its own tip and returns true to abort. checkDefaultMember
                // is the exception: it returns false to abort.
                if (checkOpenView(dimNum, modelId, entityName, rightFocusNode)) {
                    return;
                }
                if (checkCtrlorg(rightFocusId)) {
                    return;
                }
                // A leaf target that already holds OLAP data would turn into a parent, so the
                // share is refused.
                if (focusNode.isLeaf() && checkHasOlapData(dimNum, modelNum, rightFocusNode.getNumber())) {
                    return;
                }

                if (checkStorageType(rightFocusNode) || checkLeftStorageType(leftChoseNodes)) {
                    return;
                }
                if (!checkDefaultMember(rightFocusId, entityName, modelId, dimNum)) {
                    return;
                }

                if (checkPreset(dimNum, entityName, rightFocusNode)) {
                    return;
                }
                // Saved children of the target, read from the database. They are used to detect
                // numbers already shared there.
                DynamicObjectCollection child = listTreeLevelMembers(Long.parseLong(dimensionId), entityName, Long.parseLong(modelId),
                        StringUtils.isEmpty(schemeId) ? null : Long.valueOf(Long.parseLong(schemeId)), rightFocusId);
                Set<Long> selectLeftIds = new HashSet<>(16);
                List<String> noSaveAndRepeatNums = new ArrayList<>(10);
                List<String> savedAndRepeatNums = new ArrayList<>(10);
                // Every selected row must have the same pid as the first one. For example, rows
                // with pids 5, 5 and 7 abort on the third row before anything is added.
                long sameParentId = (Long) leftChoseNodes.get(0).get("pid");
                for (DynamicObject leftChoseNode : leftChoseNodes) {
                    String leftNodeNum = leftChoseNode.getString("number");
                    if (sameParentId != ((Long) leftChoseNode.get("pid")).longValue()) {
                        this.getView().showTipNotification(ResManager.loadKDString("批量共享仅支持同一父级下的成员进行操作。", "NewSharingTree_5", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                    // Each selected number falls into one of three groups: already saved under the
                    // target, already pending under the target in the cached model, or new. Only
                    // new ones go through the cycle check and are collected.
                    if (child.stream().map(x -> x.getString("number")).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        savedAndRepeatNums.add(leftNodeNum);
                    } else if (rightFocusNode.getChildren().stream().map(x -> ((DimensionTreeNode) x).getNumber()).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        noSaveAndRepeatNums.add(leftNodeNum);
                    } else {
                        Long selectLeftId = leftChoseNode.getLong("id");
                        // A present result from the cycle check aborts the whole batch, including
                        // rows that were already accepted.
                        Optional<String> conflictNumber = DimensionCircleCheckAlgorithm.check(Long.parseLong(modelId), entityName, selectLeftId, Long.parseLong(rightFocusId));
                        if (conflictNumber.isPresent()) {
                            String message = ResManager.loadKDString("存在相互共享或循环共享,不可共享成为下级成员。", "NewSharingTree_8", "fi-bcm-formplugin", new Object[]{});
                            this.getView().showTipNotification(message);
                            return;
                        }
                        selectLeftIds.add(selectLeftId);
                    }
                }
                // Duplicates do not stop the rest. For example, selecting A, B and C with A saved
                // under the target and B pending shows "1" with both names and still adds C.
                if (savedAndRepeatNums.size() > 0 || noSaveAndRepeatNums.size() > 0) {
                    if (savedAndRepeatNums.size() > 0 && noSaveAndRepeatNums.size() == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("可共享%1$s条。%2$s在目标节点下已存在，不能重复共享。", "NewSharingTree_30", "fi-bcm-formplugin", new Object[]{}), selectLeftIds.size(), String.join(",", savedAndRepeatNums)));
                    } else if (savedAndRepeatNums.size() == 0 && noSaveAndRepeatNums.size() > 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("可共享%1$s条。%2$s已被选中，不能重复选择。", "NewSharingTree_31", "fi-bcm-formplugin", new Object[]{}), selectLeftIds.size(), String.join(",", noSaveAndRepeatNums)));
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("可共享%1$s条。%2$s已被选中，不能重复选择；%3$s在目标节点下已存在，不能重复共享。", "NewSharingTree_32", "fi-bcm-formplugin", new Object[]{}), selectLeftIds.size(), String.join(",", noSaveAndRepeatNums), String.join(",", savedAndRepeatNums)));
                    }
                }
                if (selectLeftIds.size() == 0) {
                    return;
                }
                // Sources are reloaded ordered by dseq. updateRightTreeModel is called with
                // isChildForShare true, so each source becomes a pending node with a fresh global
                // id under the focus node.
                DynamicObjectCollection leftNodeDys = ReportListUtil.getOrgCollectionForShare(entityName, null, new QFilter("id", "in", selectLeftIds).toArray(), "dseq");
                updateRightTreeModel(rightFocusId, leftNodeDys, true, false);
                treeright.expand(rightFocusId);
                break;
            }
            case "btnremove": {
                // Only pending nodes (isNeadsave) can be removed. Saved members and saved shares
                // are refused.
                if (rightFocusNode == null || !rightFocusNode.isNeadsave()) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可删除非本次操作新增节点。", "NewSharingTree_9", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                String focusNodeParentId = rightFocusNode.getParent().getId();
                Set<DimensionTreeNode> nodes = new HashSet<>(16);
                // deleteChild returns the updated root and fills nodes with what it removed. The
                // updated model is re-cached before the view is patched.
                root = DimensionTreeNode.deleteChild(rightFocusNode, root, nodes);
                cacheTree(root);
                for (DimensionTreeNode node : nodes) {
                    ITreeNode<Object> parent = (ITreeNode) node.getParent();
                    // When a removed node leaves its parent with no children, the parent is
                    // redrawn as a non-expandable node before the child is deleted from the view.
                    if (parent.getChildren().size() == 0) {
                        String parentId = parent.getParent() == null ? "0" : parent.getParent().getId();
                        TreeNode treeNode = new TreeNode(parentId, parent.getId(), parent.getName(), false);
                        treeright.updateNode(treeNode);
                    }
                    treeright.deleteNode(node.getId());
                }
                // Focus moves to the removed node's parent, in both the view and rightFocusNodeId.
                treeright.focusNode(new TreeNode("0", focusNodeParentId, ""));
                this.getPageCache().put("rightFocusNodeId", focusNodeParentId);
                // Only the removed node's own entry in temp_ids is dropped.
                removeCacheTmpIds(rightFocusId);
                break;
            }
            case "btnallremove": {
                // Rebuilding from the root replaces the cached model, which discards all pending
                // nodes. temp_ids is cleared to match.
                pullRightTreeNextLevel(treeright, null);
                getPageCache().remove("temp_ids");
                break;
            }
            // Saves every pending node. A breadth-first walk of the cached model visits parents
            // before children, so each parent's longnumber and level are read before its new
            // shares are built.
            case "bar_add": {
                Set<Long> parents = new HashSet<>(16);
                Set<String> derivenumlist = new HashSet<>(16);
                List<DynamicObject> listobj = new ArrayList<>(10);
                Queue<DimensionTreeNode> queue = new LinkedList<>();
                queue.add(root);
                Map<String, Integer> parentToChildrenSize = new HashMap<>(16);
                Map<String, Set<String>> orgMap = new HashMap<>(16);
                while (!queue.isEmpty()) {
                    DimensionTreeNode node = queue.poll();
                    // alterIsleaf writes the parent's isleaf flag right away, before the
                    // transaction below is opened.
                    if (node.getIschanged()) {
                        alterIsleaf(node.getId(), entityName);
                        node.setIschanged(false);
                    }
                    if (node.isNeadsave()) {
                        node.setNeadsave(false);
                        // The new record starts from the source member (copyfrom), with name
                        // translations applied. Its longnumber is the target parent's longnumber
                        // plus "!" plus the source number, and its level is the parent's level
                        // plus one.
                        DynamicObject sourceDy = BusinessDataServiceHelper.loadSingle(node.getCopyfrom(), entityName);
                        String parentId = node.getParent().getId();
                        DynamicObject shareParentDy = BusinessDataServiceHelper.loadSingle(parentId, entityName);
                        Map<Lang, String> trans = LanguageUtil.getTranslate(sourceDy.getString("name"), "", "fi-bcm-business");
                        sourceDy.set("name", LanguageUtil.getName(sourceDy.getString("name"), trans));
                        sourceDy.set("longnumber", shareParentDy.getString("longnumber") + '!' + sourceDy.getString("number"));
                        sourceDy.set("level", shareParentDy.getInt("level") + 1);
                        // Sequence per parent. The first new child starts at the number of
                        // distinct child ids under that parent, and each later one adds 1. If a
                        // sibling with another number has a higher dseq, max+1 is used and stored.
                        // Example: a parent with 3 children and a sibling at dseq 7 gives 8, then
                        // 9 for the next new child.
                        Integer tempSeq = parentToChildrenSize.get(node.getParent().getId());
                        if (tempSeq == null) {
                            Set<String> noRepeatChildren = new HashSet<>(16);
                            for (ITreeNode<Object> objectITreeNode : node.getParent().getChildren()) {
                                noRepeatChildren.add(objectITreeNode.getId());
                            }
                            parentToChildrenSize.put(node.getParent().getId(), noRepeatChildren.size());
                        } else {
                            parentToChildrenSize.put(node.getParent().getId(), tempSeq + 1);
                        }
                        Optional<ITreeNode<Object>> maxNodeOp = node.getParent().getChildren().stream().filter(
                                x -> !sourceDy.getString("number").equals(((DimensionTreeNode) x).getNumber())
                        ).max(Comparator.comparingInt(x -> ((DimensionTreeNode) x).getDseq()));
                        int seq = parentToChildrenSize.get(node.getParent().getId());
                        if (maxNodeOp.isPresent() && ((DimensionTreeNode) maxNodeOp.get()).getDseq() > seq) {
                            seq = new AtomicInteger(((DimensionTreeNode) maxNodeOp.get()).getDseq()).incrementAndGet();
                            parentToChildrenSize.put(node.getParent().getId(), seq);
                        }
                        sourceDy.set("dseq", seq);
                        // Storage type and system-member flag are set to the fixed codes this
                        // plugin uses for new shares.
                        sourceDy.set("storagetype", 3);
                        sourceDy.set("issysmember", 4);
                        Date createTime = TimeServiceHelper.now();
                        sourceDy.set("modifytime", createTime);
                        sourceDy.set("createtime", createTime);
                        // Creator and modifier are a bos_user stub holding only the current user
                        // id.
                        DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                        modifierDy.set("id", RequestContext.get().getUserId());
                        sourceDy.set("modifier", modifierDy);
                        sourceDy.set("creator", modifierDy);
                        sourceDy.set("share", node.getShare());
                        // The parent is an id-only stub. Its id is also collected for the OLAP
                        // repair by parents.
                        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityName);
                        parents.add(Long.parseLong(parentId));
                        parent.set("id", parentId);
                        sourceDy.set("parent", parent);
                        sourceDy.set("isleaf", node.getIsleaf());
                        // The clone becomes the record that is saved. copyfrom points at the
                        // source id, and the pending node's generated id becomes the new member
                        // id, so the ids shown in the tree are the ones persisted.
                        DynamicObject newShareDy = (DynamicObject) OrmUtils.clone(sourceDy, sourceDy.getDataEntityType(), true, true);
                        DynamicObject copyfrom = new DynamicObject(newShareDy.getDynamicObjectType());
                        copyfrom.set("id", sourceDy.getLong("id"));
                        newShareDy.set("copyfrom", copyfrom);
                        newShareDy.set("id", node.getId());
                        if ("bcm_entitymembertree".equals(entityName)) {
                            if (getView().getFormShowParameter().getCustomParam("schemeName") != null && "DefaultRateScheme".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("schemeName"))) {
                                newShareDy.set("isexchangerate", true);
                            }
                            DimensionTreeNode parentNode = node.getParent();
                            // For an entity-tree parent whose storage type is not "3", a derived
                            // OLAP member number is collected, and the source number is grouped
                            // under the parent's number for the lock-scope update.
                            if (!parentNode.getStoragetype().equals("3")) {
                                DynamicObject dynaparent = BusinessDataServiceHelper.loadSingle(parentNode.getId(), entityName);
                                String deriveNum = OlapPresetHelper.getDeriveNum(sourceDy, dynaparent.getString("number"));
                                derivenumlist.add(deriveNum);
                                orgMap.computeIfAbsent(dynaparent.getString("number"), o -> new HashSet<>(16)).add(sourceDy.getString("number"));
                            }
                        }
                        // 法人组织、准则组织
                        if ("bcm_entitymembertree".equals(entityName) || CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(dimensionId))) {
                            DynamicObject cslscheme = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_cslscheme"));
                            cslscheme.set("id", schemeId);
                            newShareDy.set("cslscheme", cslscheme);
                        }
                        listobj.add(newShareDy);
                    }
                    node.getChildren().forEach(e2 -> queue.add((DimensionTreeNode) e2));
                }
                // When no node was pending, nothing is written and the dialog stays open.
                if (derivenumlist.isEmpty() && listobj.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前没有未保存数据。", "NewSharingTree_10", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                if ("bcm_entitymembertree".equals(entityName)) {
                    // Entity shares get their business-change records and copyfrom rewritten
                    // before saving (see setOrgVersionInfo).
                    setOrgVersionInfo(listobj);
                }
                // Everything here runs in a new transaction: parent isleaf flags, the member save,
                // custom values, the operation log, OLAP member creation, model repair and lock
                // scope. Any Throwable marks rollback and is rethrown as KDBizException. An
                // aggregation-factor message is replaced with a readable text.
                try (TXHandle th = TX.requiresNew()) {
                    try {
                        updateOriginParentIsLeafProperty(entityName, parentToChildrenSize.keySet());
                        // listobj is non-empty here only if at least one node was pending. The
                        // entity type is taken from its first element.
                        BusinessDataWriter.save(listobj.get(0).getDataEntityType(), listobj.toArray());
                        // 自定义属性值
                        DimensionServiceHelper.syncCustomValuesOfMembers(Long.parseLong(modelId), Long.parseLong(dimensionId), entityName, listobj);
                        SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW_SHARE);
                        if (!derivenumlist.isEmpty()) {
                            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimNum, derivenumlist.toArray(new String[0]));
                        }
                        DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, false, parents);
                        if ("bcm_entitymembertree".equals(entityName)) {
                            LockScopeServiceHelper.addOrgToLockScope(LongUtil.toLong(modelId), orgMap);
                        }
                    } catch (Throwable e) {
                        th.markRollback();
                        if (e.getMessage() != null && e.getMessage().contains("AggFactorMetadataCommand300")) {
                            throw new KDBizException(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "NewSharingTree_11", "fi-bcm-formplugin", new Object[]{}));
                        } else {
                            throw new KDBizException(e.getMessage());
                        }
                    }
                }
                // Share-structure resync runs asynchronously after the transaction block has
                // closed.
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, Long.parseLong(modelId), Long.parseLong(dimensionId)));
                // The scheme id passed to the change-time update is 0 except for the entity tree,
                // where the cslscheme parameter is parsed.
                Long cslscheme = 0L;
                if ("bcm_entitymembertree".equals(entityName)) {
                    cslscheme = Long.parseLong(schemeId);
                }
                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelId), cslscheme, Long.parseLong(dimensionId), "changetime");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "NewSharingTree_12", "fi-bcm-formplugin", new Object[]{}));
                this.getView().close();
                break;
            }
            // Steps backward (vectorap) or forward (vectorap1) through the cached left search
            // hits, using LFOCUS as the index.
            case "vectorap":
            case "vectorap1": {
                String rowcache = getPageCache().get(LLIST);
                if (rowcache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
                // LFOCUS is parsed without a null check. It is always written together with LLIST
                // by searchLeftMember.
                int rowCount = Integer.parseInt(this.getPageCache().get(LFOCUS));
                Set<String> beforeshowRow = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get(allshowrowid), Set.class);
                if ("vectorap".equals(key)) {
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                    // Stepping back reuses the rows already shown, since every earlier hit's path
                    // was added when it was first reached.
                    rowCount = rowCount - 1;
                    getPageCache().put(LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                } else {
                    if ((rowList.size() - 1) == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                    // Stepping forward adds the new hit's path siblings to the visible set. For
                    // example, moving from index 0 to 1 adds the ancestors' children of hit 1 and
                    // saves the union.
                    rowCount = rowCount + 1;
                    getPageCache().put(LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    beforeshowRow.addAll(getAllShowRowID(modelId, dimensionId, String.valueOf(focusID), entityName));
                    getPageCache().put(allshowrowid, SerializationUtils.toJsonString(beforeshowRow));
                    insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                }
                break;
            }
            // The same stepping for right-tree hits. choiseRightNode expands the path and focuses
            // the hit.
            case "vectorap2":
            case "vectorap11": {
                String matchCache = getPageCache().get(RLIST);
                if (matchCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                List<Long> matchIds = (List<Long>) SerializationUtils.fromJsonString(matchCache, List.class);
                int rRow = Integer.parseInt(this.getPageCache().get(RFOCUS));
                if ("vectorap2".equals(key)) {
                    if (0 == rRow) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                    rRow = rRow - 1;
                } else {
                    if ((matchIds.size() - 1) == rRow) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                    rRow = rRow + 1;
                }
                getPageCache().put(RFOCUS, String.valueOf(rRow));
                Long focusId = matchIds.get(rRow);
                choiseRightNode(focusId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Blocks shares under a member of the AuditTrail or ChangeType dimension when that member is
     * both a system member (issysmember 1) and a leaf. Returns true to abort.
     */
    private boolean checkPreset(String dimensionNumber, String entityName, DimensionTreeNode rightFocusNode) {
        boolean bol = DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dimensionNumber) || DimEntityNumEnum.CHANGETYPE.getNumber().equals(dimensionNumber);
        if (bol) {
            // The query result is used without a null check, so the target must be a saved member
            // when one of these dimensions applies.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "name,longnumber,issysmember,isleaf", new QFilter("id", "=", LongUtil.toLong(rightFocusNode.getId())).toArray());
            boolean isSysBol = (dynamicObject.getInt("issysmember") == 1);
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            if (isSysBol && isLeaf) {
                this.getView().showTipNotification(ResManager.loadKDString("该成员不可新增下级或新增共享。", "NewSharingTree_17", "fi-bcm-formplugin", new Object[]{}));
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are parent ids as strings, as collected in parentToChildrenSize. Parents that are still
     * marked as leaves are switched to non-leaf, so they show as groups once their new shares are
     * saved.
     */
    protected void updateOriginParentIsLeafProperty(String entityName, Set<String> keySet) {
        Set<Long> ids = keySet.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter idQf = new QFilter("id", "in", ids);
        idQf.and(new QFilter("isleaf", "=", true));
        DynamicObject[] needChangeDy = BusinessDataServiceHelper.load(entityName, "id, isleaf", new QFilter[]{idQf});
        if (needChangeDy != null && needChangeDy.length > 0) {
            for (DynamicObject dynamicObject : needChangeDy) {
                dynamicObject.set("isleaf", "0");
            }
            SaveServiceHelper.update(needChangeDy);
        }
    }

    /**
     * Asks OLAP whether the target number already holds data in this dimension. Returns true
     * (abort) and shows a tip if it does.
     */
    private boolean checkHasOlapData(String dimNum, String modelNum, String number) {
        if (OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增共享失败。", "NewSharingTree_18", "fi-bcm-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * Prepares entity shares for saving. Each share's business-change history is collapsed to one
     * record, and its copyfrom is repointed via MemberReader. The new ids are cached under
     * "newAddShareOrgIds" for getNewAddShareOrgIds.
     */
    private void setOrgVersionInfo(List<DynamicObject> newOrgList) {
        Set<Long> copyfromIds = new HashSet<>(10);
        Set<Long> newAddShareOrgIds = new HashSet<>(10);
        newOrgList.forEach(n -> copyfromIds.add(n.getLong("copyfrom.id")));
        newOrgList.forEach(n -> newAddShareOrgIds.add(n.getLong("id")));
        Map<Long, String> map = new HashMap<>(16);
        DynamicObjectCollection copyfromDocs = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber", new QFilter[]{new QFilter("id", "in", copyfromIds.toArray())});
        copyfromDocs.forEach(c -> map.put(c.getLong("id"), c.getString("longnumber")));
        for (DynamicObject dyc : newOrgList) {
            long newShareCopyFromId = dyc.getLong("copyfrom.id");
            String copyLongnumber = map.get(newShareCopyFromId);
            // Change type defaults to newly added. If the new longnumber contains the source's
            // first two segments, the share counts as added under the same control. Example:
            // source "R!A!B" and new "R!A!C!B" both contain "R!A".
            String changetype = OrgBizChangeTypeEnum.initNewlyAdded.getValue();
            if (copyLongnumber != null) {
                String[] split = copyLongnumber.split("!");
                if (dyc.getString("longnumber").contains(split[0].concat("!").concat(split[1]))) {
                    changetype = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue();
                }
            }
            DynamicObjectCollection bizRecords = dyc.getDynamicObjectCollection("bizchangerds");
            // A single record replaces the history. It copies the effective date, modifier and
            // modify time from the last existing record and takes seq 1. Shares whose source has
            // no records are left without one.
            if (bizRecords != null && bizRecords.size() > 0) {
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", changetype);
                int lastOperateSize = bizRecords.size() - 1;
                bizRecord.set(BIZEFFDATE, bizRecords.get(lastOperateSize).getDate(BIZEFFDATE));
                bizRecord.set(BIZMODIFIER, bizRecords.get(lastOperateSize).get(BIZMODIFIER));
                bizRecord.set(BIZMODIFYTIME, bizRecords.get(lastOperateSize).getDate(BIZMODIFYTIME));
                bizRecord.set("seq", 1);
                bizRecords.clear();
                bizRecords.add(bizRecord);
            }
            // When MemberReader knows the source, copyfrom is set to the id of the source's base
            // tree node.
            IDNumberTreeNode copyFromNode = MemberReader.findMemberById(dyc.getLong("model.id"), "bcm_entitymembertree", Long.valueOf(newShareCopyFromId));
            if (copyFromNode != IDNumberTreeNode.NotFoundTreeNode) {
                DynamicObject copyfrom = new DynamicObject(dyc.getDynamicObjectType());
                copyfrom.set("id", copyFromNode.getBaseTreeNode().getId());
                dyc.set("copyfrom", copyfrom);
            }
        }
        getPageCache().putBigObject("newAddShareOrgIds", ObjectSerialUtil.toByteSerialized(newAddShareOrgIds));
    }

    /**
     * Reads back the ids stored by setOrgVersionInfo. Returns an empty set when nothing was stored
     * on this page.
     */
    @SdkDeprecated
    public Set<Long> getNewAddShareOrgIds() {
        Set<Long> newAddShareOrgIds = new HashSet<>(10);
        String newAddShareOrgIdsSerial = getPageCache().getBigObject("newAddShareOrgIds");
        if (newAddShareOrgIdsSerial != null) {
            newAddShareOrgIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(newAddShareOrgIdsSerial);
        }
        return newAddShareOrgIds;
    }

    /**
     * Fills the read-only dimension combo. The current dimension's name goes first, followed by
     * the model's other dimensions, and the first item is selected.
     */
    private void safeCombox() {
        ComboEdit edit = getControl("selectdimension");
        List<ComboItem> items = new ArrayList<>(10);
        String selectName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionname");
        items.add(new ComboItem(new LocaleString(selectName), selectName));
        DynamicObjectCollection dcs = QueryDimensionServiceHelper.getDimensionBaseInfos(getPageCache().get(modelCacheKey));
        for (DynamicObject entry : dcs) {
            String entryname = entry.get("name").toString();
            if (!selectName.equals(entryname)) {
                items.add(new ComboItem(new LocaleString(entryname), entryname));
            }
        }
        edit.setComboItems(items);
        if (items.size() > 0) {
            edit.selectedStore(items.get(0));
            this.getModel().getDataEntity().set("selectdimension", items.get(0).getValue());
        }
        this.getView().setEnable(false, "selectdimension");
    }

    /**
     * Searches the left grid. It queries all candidate members, lets SearchHelper rank the
     * matches, and caches the hit list, the focus index, the visible row set and the non-share
     * parents. Then it rebuilds the grid around the first hit.
     */
    protected void searchLeftMember(String text) {
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        String modelId = getPageCache().get(modelCacheKey);
        String dimId = getPageCache().get(dimensionCacheKey);
        String entityName = getPageCache().get(memberCacheKey);
        long schemeId = LongUtil.toLong(getPageCache().get(CSLTREENODECLICK));
        String selectMemberFields = getSelectMemberFields(entityName);
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimId)));
        // In the scheme-hierarchy display, candidates are the scheme's member nodes plus level-1
        // members. Otherwise entity members exclude exchange-rate members (and other schemes in
        // CM), and shares with storage type "3" are excluded.
        if (CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(dimId))) {
            Map<Long, Set<Long>> rootId2Nodes = DimensionUtils.getAllMemberNodes(LongUtil.toLong(modelId), schemeId, 0L, entityName, true);
            if (rootId2Nodes.size() == 0) {
                return;
            }
            Set<Long> ids = new HashSet<>(16);
            rootId2Nodes.values().stream().forEach(r -> ids.addAll(r));
            filter.and(new QFilter("id", "in", ids).or("level", "=", 1));
        } else {
            if ("bcm_entitymembertree".equals(entityName)) {
                filter.and(new QFilter("isexchangerate", "!=", "1"));
                if (isCM()) {
                    filter.and("cslscheme", "=", schemeId);
                }
            }
            filter.and(new QFilter("storagetype", "!=", "3"));
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields,
                filter.toArray(),
                "level,dseq");
        if (members.size() == 0)
            return;

        // The root's parent id is the anchor SearchHelper uses for matching. Without a root, the
        // search stops silently.
        Optional<DynamicObject> rootOptional = getRoot(entityName, LongUtil.toLong(modelId), LongUtil.toLong(dimId), schemeId);
        if (!rootOptional.isPresent()) {
            LOG.debug(String.format("searchLeftMember text:%s, root not found, entityName:%s, modelId:%s, dimId:%s, schemeId:%s",
                    text, entityName, modelId, dimId, schemeId));
            return;
        }
        DynamicObject root = rootOptional.get();
        LOG.info(String.format("searchLeftMember text:%s,root number:%s,member number:%s,members size:%s",
                text, root.getString("number"), members.get(0).getString("number"), members.size()));
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"), false);
        // With no hit, a tip is shown and row 0 is selected. LLIST keeps its previous value.
        if (rowTreeMap.size() == 0) {
            LOG.info(String.format("searchLeftMember not found text:%s,root number:%s,members size:%s",
                    text, root.getString("number"), members.size()));
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin", new Object[]{}));
            treeEntry.selectRows(0);
            return;
        }
        Set<Long> storeParent = new HashSet<>(16);
        // Only parents that have a non-share child among the candidates are recorded. The grid
        // fill uses this set when building rows.
        members.forEach(m -> {
            if (!StorageTypeEnum.SHARE.getOIndex().equals(m.getString("storagetype"))) {
                storeParent.add(m.getLong("parent"));
            }
        });
        List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        getPageCache().put(LLIST, SerializationUtils.toJsonString(rowList));
        long focusID = rowList.get(0);
        getPageCache().put(LFOCUS, "0");
        // The first hit starts the visible set: the hit itself plus every child of each ancestor
        // on its path.
        Set<String> allRowIds = getAllShowRowID(modelId, dimId, String.valueOf(focusID), entityName);
        getPageCache().put(allshowrowid, SerializationUtils.toJsonString(allRowIds));
        getPageCache().put(storeParentCacheKey, SerializationUtils.serializeToBase64(storeParent));
        insertAndRefreshTreeEntry(allRowIds, entityName, focusID, true);
    }

    /**
     * Returns the ids to show for a hit: the hit plus all members whose parent is an ancestor of
     * the hit or 0. Example: hit C under B under root A gives C plus the children of 0, A and B.
     * "0" is always appended, so the size check always passes.
     */
    protected Set<String> getAllShowRowID(String modelId, String dimension, String focusID, String entityName) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(modelId, dimension, focusID, entityName);
        parentlist.add("0");
        Set<String> allShowRowid = new HashSet<>(16);
        allShowRowid.add(String.valueOf(focusID));
        if (parentlist.size() > 0) {
            QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimension));
            List<Long> pIds = new ArrayList<>(10);
            // The list is reversed here, but only the set of ids feeds the IN filter, so order has
            // no effect on the result.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                long parentId = LongUtil.toLong(parentlist.get(i));
                pIds.add(parentId);
            }
            if (pIds.size() > 0) {
                filter.and("parent", "in", pIds);
            }

            if ("bcm_entitymembertree".equals(entityName)) {
                filter.and(new QFilter("isexchangerate", "!=", "1"));
                if (isCM()) {
                    filter.and("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLTREENODECLICK)));
                }
            }
            DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityName,
                    "id",
                    filter.toArray());
            if (theSameLevel != null && theSameLevel.size() > 0) {
                for (DynamicObject dy : theSameLevel) {
                    allShowRowid.add(dy.getString("id"));
                }
            }
        }
        return allShowRowid;
    }

    /**
     * Rebuilds the left grid from the given ids, leaving out shares, ordered by level. It then
     * expands down to and selects the focus row. col collapses the grid first, which a fresh
     * search uses.
     */
    protected void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col) {
        QFilter qf2 = new QFilter("model", "=", Long.valueOf(getModelId()));
        qf2.and("id", "in", ConvertUtil.convertListToLong(allShowRowid).toArray());
        qf2.and("storagetype", "!=", "3");
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname,
                getSelectMemberFields(entityname),
                qf2.toArray(),
                "level");
        if (membercolls.size() == 0)
            return;
        List<String> properties = getPropertiesAndLeaf(entityname);
        this.getModel().deleteEntryData(treeentryentity);
        String storeIds = this.getPageCache().get(storeParentCacheKey);
        Set<Long> ids = (Set) SerializationUtils.deSerializeFromBase64(storeIds);
        // SearchHelper fills the rows and returns the focus row index. The first row's parent
        // anchors the hierarchy.
        int focusRow = SearchHelper.fillTreeEntryEntityUserSeq(getModel(), membercolls, properties, String.valueOf(focusID), membercolls.get(0).getLong("parent"), ids);
        final TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        // In the scheme-hierarchy display, the first row is dropped and the focus index moves up
        // by one to keep pointing at the same member.
        if (CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get(dimensionCacheKey)))) {
            this.getModel().getEntryEntity("treeentryentity").remove(0);
            this.getModel().updateEntryCache(this.getModel().getEntryEntity("treeentryentity"));
            if (focusRow > 0) {
                focusRow--;
            }
        }
        this.getView().updateView(treeentryentity);
        int[] expandIds = TreeEntryEntityUtil.focus(this.getModel(), focusRow);
        if (col)
            treeEntry.collapse(0);
        treeEntry.expandOne(expandIds);
        treeEntry.selectRows(focusRow);

    }

    /**
     * Grid columns filled by SearchHelper: the four from getProperties plus isleaf.
     */
    private List<String> getPropertiesAndLeaf(String menberentityid) {
        List<String> list = getProperties(menberentityid);
        list.add("isleaf");
        return list;
    }

    /**
     * Searches the right tree. Candidates include shares. Entity members are limited to the scheme
     * chosen for the right side (userSelectOfRightCsl). The first hit is opened via
     * choiseRightNode, and the hit list and index 0 are cached for vectorap2 and vectorap11.
     */
    protected void searchRightMember(String text) {
        TreeView treeView = getView().getControl(treeright);
        String entityName = getPageCache().get(memberCacheKey);
        long modelId = Long.parseLong(getPageCache().get(modelCacheKey));
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        long schemeId = LongUtil.toLong(getPageCache().get(CSLTREENODECLICK));

        QFilter modelFilter = new QFilter("model", "=", modelId);

        QFilter dimFilter = new QFilter("dimension", "=", dimId);
        if (CslSchemeServiceHelper.isDisplayCslOfHir(getView(), dimId)) {
            Map<Long, Set<Long>> rootId2Nodes = DimensionUtils.getAllMemberNodes(modelId, schemeId, 0L, entityName, true);
            if (rootId2Nodes.size() == 0) {
                return;
            }
            Set<Long> ids = new HashSet<>(16);
            rootId2Nodes.values().stream().forEach(r -> ids.addAll(r));
            dimFilter.and(new QFilter("id", "in", ids).or("level", "=", 1));
        } else if ("bcm_entitymembertree".equals(entityName)) {
            dimFilter.and(new QFilter("isexchangerate", "!=", "1"));
            dimFilter.and("cslscheme", "=", ConvertUtil.convertStrToLong(getPageCache().get("userSelectOfRightCsl")));
        }

        QFilter[] memberFilters = {modelFilter, dimFilter};
        String selectMemberFields = getRightSelectedFields();
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters, "level,dseq");

        // The root is unwrapped without checking for presence.
        DynamicObject root = getRoot(entityName, modelId, dimId, schemeId).get();
        LOG.info(String.format("searchReftMember text:%s,root number:%s,members size:%s",
                text, root.getString("number"), members.size()));
        // For the entity tree, when the resolved root is not at level 2, the first level-2
        // candidate becomes the anchor. The original root is kept if there is none.
        if ("bcm_entitymembertree".equals(entityName) && root.getInt("level") != 2) {
            root = members.stream().filter(m -> m.getInt("level") == 2).findFirst().orElse(root);
            LOG.info(String.format("searchReftMember after text:%s,root number:%s", text, root.getString("number")));
        }
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"), false);
        if (rowTreeMap.size() == 0) {
            LOG.info(String.format("searchLeftMember not found text:%s,root number:%s,members size:%s",
                    text, root.getString("number"), members.size()));
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin", new Object[]{}));
            // With no hit, a tip is shown and focus goes back to the root. RLIST keeps its
            // previous value.
            treeView.focusNode(new TreeNode(null, root.getString("id"), ""));
            return;
        }

        List<Long> matchIds = new ArrayList<>(rowTreeMap.values());
        choiseRightNode(matchIds.get(0));
        this.getPageCache().put(RFOCUS, "0");
        this.getPageCache().put(RLIST, SerializationUtils.toJsonString(matchIds));


    }

    /**
     * Brings a member into view in the right tree, which loads lazily. It climbs parents through
     * MemberReader until it reaches an id already in the cached model (at most 101 steps). It then
     * loads and expands each ancestor from the top down, and focuses and clicks the target.
     */
    protected void choiseRightNode(Long targetMemberId) {
        String entityName = getPageCache().get(memberCacheKey);
        long modelId = getModelId();
        TreeView rightTreeV = getControl(treeright);
        TreeModel<?> rightTreeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        // 递归寻找所有父节点
        List<Long> parentPath = new ArrayList<>(8);
        parentPath.add(targetMemberId);
        DimensionTreeNode treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(targetMemberId.toString());

        int curRecursive = 0;
        DynamicObject parentMember;
        // parentPath grows from the target upward. Example: target T, parent P not loaded,
        // grandparent G loaded gives [T, P, G].
        while (Objects.isNull(treeNode) && curRecursive <= 100) {
            Long curMemberId = parentPath.get(parentPath.size() - 1);

            Long parentId = MemberReader
                    .findMemberById(modelId, entityName, curMemberId)
                    .getParent()
                    .getId();

            parentMember = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter("id", "=", parentId).toArray());

            parentPath.add(parentId);
            treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(parentMember.getString("id"));
            curRecursive++;
        }

        if (Objects.isNull(treeNode)) {
            getView().showTipNotification(ResManager.loadKDString("查询异常", "NewSharingTree_19", "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        // Index 0 (the target itself) is skipped. In the example, G is loaded and expanded first,
        // then P, so P's children include T before it is focused.
        if (parentPath.size() > 1) {
            for (int i = parentPath.size() - 1; i > 0; i--) {
                String expandNodeId = String.valueOf(parentPath.get(i));
                rightTreeV.queryTreeNodeChildren(null, expandNodeId);
                rightTreeV.expand(expandNodeId);
            }
        }

        rightTreeV.focusNode(new TreeNode(null, targetMemberId.toString(), ""));
        // Firing the click runs rightTreeNodeClick, which stores the target as rightFocusNodeId.
        rightTreeV.treeNodeClick(null, targetMemberId.toString());
    }

    /**
     * Fills the scheme tree and selects the default scheme: the enum's default number for Entity,
     * otherwise "Default" + dimension number + "Scheme". It falls back to any scheme of this model
     * and dimension. The click it fires loads the left grid for that scheme, and the id is
     * returned.
     */
    private String initSchemeTree() {
        long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimenNum = (String) this.getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        boolean isOrgDim = dimenNum.equals("Entity");
        TreeView treeView = getControl(cslschemetree);
        CslSchemeServiceHelper.addTreeNode2TreeView(modelId, dimId, true, treeView, true);
        // 设置准则的默认值

        String number = isOrgDim ? CslSchemeEnum.Default.getNumber() : "Default" + MemberReader.getDimensionNumById(dimId) + "Scheme";
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
        QFilter filter11 = new QFilter("number", "=", number);
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[]{filter, filter11});
        if (defaultScheme == null) {
            defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[]{filter});
        }
        TreeNode node1 = new TreeNode(defaultScheme.getString("parent"), defaultScheme.getString("id"), "");
        treeView.focusNode(node1);
        treeView.treeNodeClick(node1.getParentid(), node1.getId());
        return defaultScheme.getString("id");
    }

    /**
     * Serializes the whole right tree under "righttree". Every change to the model must go through
     * here, or the next handler reads the old tree.
     */
    private void cacheTree(DimensionTreeNode root) {
        TreeModel<DimensionTreeNode> treemodel = new TreeModel((ITreeNode) root);
        treemodel.ache2page(this.getPageCache(), rightTree);
    }

    /**
     * Asks DimemberBaseAction whether a child may be added under the target member, using
     * "baritemaddsub" and the member's issysmember value. A non-empty message blocks, except for
     * AuditTrail in the CM application. Returns true when the share may proceed.
     */
    private boolean checkDefaultMember(String selectMemberId, String entityname, String modelid, String dimensionnumber) {
        QFilter qnumber = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        QFilter[] qnumbers = new QFilter[]{qnumber};
        DynamicObjectCollection dnumber = QueryServiceHelper.query(entityname, "number,issysmember", qnumbers);
        String message = "";
        if (dnumber != null && dnumber.size() != 0) {
            String fnumber = dnumber.get(0).getString("number");
            DimemberBaseAction daction = new DimemberBaseAction("", "", entityname, "", modelid);
            message = daction.checkAddEnable(fnumber, modelid, dimensionnumber, entityname, "baritemaddsub", dnumber.get(0).getString("issysmember"), false);
        }
        if ("AuditTrail".equals(dimensionnumber) && ApplicationTypeEnum.CM == ModelUtil.queryApp(getView())) {
            message = "";
        }
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blocks when any entity member names the target as its ctrlorg. The tip shows that member's
     * ctrlorg number and name. Returns true to abort.
     */
    private boolean checkCtrlorg(String parentselectid) {
        QFilter filter = new QFilter("ctrlorg", "=", LongUtil.toLong(parentselectid));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.name, ctrlorg.number", new QFilter[]{filter});
        if (org != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s ”“%2$s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "NewSharingTree_20", "fi-bcm-formplugin", new Object[]{}),
                    org.getString("ctrlorg.number"), org.getString("ctrlorg.name")));
            return true;
        }
        return false;
    }

    /**
     * Rejects a target whose storage type is "3" or "4", each with its own tip. Returns true to
     * abort.
     */
    private boolean checkStorageType(DimensionTreeNode rightNode) {
        String rightType = rightNode.getStoragetype();
        if (rightType.equals("3")) {
            this.getView().showTipNotification(ResManager.loadKDString("不可创建共享成员的下级成员。", "NewSharingTree_21", "fi-bcm-formplugin", new Object[]{}));
            return true;
        }
        if (rightType.equals("4")) {
            this.getView().showTipNotification(ResManager.loadKDString("存储类型为不共享，不可新增共享成员。", "NewSharingTree_22", "fi-bcm-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * Rejects the batch if any selected source has storage type "4". Returns true to abort.
     */
    private boolean checkLeftStorageType(List<DynamicObject> leftNodes) {
        for (DynamicObject leftNode : leftNodes) {
            if ("4".equals(leftNode.getString("storagetype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("存储类型“不共享”的成员不能被共享。", "NewSharingTree_27", "fi-bcm-formplugin", new Object[]{}));
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the grid's selected row indexes to their entry rows. Returns null when nothing is
     * selected or when isAllHavePerm rejects a row.
     */
    private List<DynamicObject> getCurrentSelectIds() {
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return null;
        }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(treeentryentity);
        List<DynamicObject> selectDys = new ArrayList<>(10);
        for (int index : selectIndexs) {
            selectDys.add(dyc.get(index));
        }
        if (!isAllHavePerm(selectDys)) {
            return null;
        }
        return selectDys;
    }

    /**
     * An empty list counts as no permission. When no permission map is cached, or the page marks a
     * root user, every member passes. Otherwise the first member with NOPERM shows a tip and
     * fails.
     */
    private boolean isAllHavePerm(List<DynamicObject> selectRowEntries) {
        if (selectRowEntries.size() < 1) {
            return false;
        }
        List<Object> memIds = new ArrayList<>(16);
        for (DynamicObject selectRowEntry : selectRowEntries) {
            memIds.add(selectRowEntry.get("memberid"));
        }
        String permMapCache = this.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
        //如果用户具备所有权限或者权限信息未存储则直接返回true
        if (permMapCache == null || Boolean.parseBoolean(getPageCache().get("rootuser"))) {
            return true;
        }
        PermPackageList permMap = SerializationUtils.fromJsonString(permMapCache, PermPackageList.class);
        for (Object memId : memIds) {
            if (PermEnum.NOPERM == permMap.getPermEnum(memId.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "NewSharingTree_24", "fi-bcm-formplugin", new Object[]{}));
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the show parameters into the page cache, where every other handler reads them. It
     * must run before any tree is built.
     */
    private void cacheParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("memberentity");
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
        getPageCache().put(dimensionNumberCacheKey, dimNum);
        getPageCache().put(modelCacheKey, modelId);
        getPageCache().put(dimensionCacheKey, dimensionId);
        getPageCache().put(memberCacheKey, entityName);
        if (StringUtils.isNotEmpty(cslschemeId) && !"0".equals(cslschemeId)) {
            getPageCache().put(cslschemeId, cslschemeId);
        }
    }

    /**
     * Rebuilds the left grid for a scheme. It creates a single root row (pid 0) and appends the
     * next level below it. The scheme id is cached before the early returns, so searches use it
     * even when the grid stays empty.
     */
    public void initLeftTree(String schemeId) {
        this.getPageCache().put(CSLTREENODECLICK, schemeId);
        String dimensionIdFromCache = this.getPageCache().get(dimensionCacheKey);
        String modelIdFromCache = this.getPageCache().get(modelCacheKey);
        if (StringUtils.isEmpty(dimensionIdFromCache)
                ||
                StringUtils.isEmpty(modelIdFromCache)
        ) {
            return;
        }

        Long modelId = Long.valueOf(modelIdFromCache);
        Long cslSchemeId = StringUtils.isEmpty(schemeId) ? null : Long.valueOf(schemeId);
        long dimensionId = Long.parseLong(dimensionIdFromCache);
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);

        if (dimension == null) {
            return;
        }

        String entityName = dimension.getString("membermodel");
        this.getModel().deleteEntryData("treeentryentity");
        Optional<DynamicObject> root = getRoot(entityName, modelId, dimensionId, cslSchemeId);
        if (root.isPresent()) {
            IDataModel model = this.getModel();
            model.deleteEntryData("treeentryentity");
            model.getDataEntity(true);
            // beginInit and endInit must wrap the row creation. The row at index 0 is filled after
            // endInit.
            model.beginInit();    //使用model前必须调用
            model.batchCreateNewEntryRow("treeentryentity", 1);
            model.endInit();    //设置完后，必须调用
            DynamicObject rootNodeV = model.getEntryRowEntity("treeentryentity", 0);    //这行是新创的
            rootNodeV.set("number", root.get().getString("number"));
            rootNodeV.set("name", root.get().getString("name"));
            rootNodeV.set("storagetype", root.get().getString("storagetype"));
            rootNodeV.set("id", root.get().getLong("id"));
            rootNodeV.set("pid", 0L);
            // The root is a group row unless the member is a leaf. Its user properties are joined
            // as "a;b;".
            rootNodeV.set("isgroupnode", !root.get().getBoolean("isleaf"));

            // 自定义值
            if ("bcm_entitymembertree".equals(entityName)) {
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = root.get().getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }

            // An opened dimension view lists every second-level member of the scheme under the
            // root. Other dimensions list only the root's children.
            if (DimensionUtils.isOpenDimView(LongUtil.toLong(dimensionIdFromCache))) {
                updateLeftViewNextLevelOfHie(cslSchemeId);
            } else {
                updateLeftViewNextLevel(cslSchemeId, 0);
            }
            // Saved for queryTreeNodeChildren, so lazily expanded rows use the same scheme filter.
            this.getPageCache().put(CACHEKEY_cslSchemeID, schemeId);
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);

            treeEntry.expandOne(0);
            this.getView().updateView(treeentryentity);
        }

    }

    /**
     * Loads the children of the grid row at appendEntryIndex and inserts them after it. The row's
     * id field is the parent member id.
     */
    private void updateLeftViewNextLevel(Long cslSchemeId, int appendEntryIndex) {
        Long dimensionId = Long.valueOf(getPageCache().get(dimensionCacheKey));
        Long modelId = Long.valueOf(getPageCache().get(modelCacheKey));
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimension.getString("membermodel");
        long parentId = getModel().getEntryRowEntity(treeentryentity, appendEntryIndex).getLong("id");
        DynamicObjectCollection child = listLeftTreeLevelMembers(modelId, dimensionId, cslSchemeId, entityName, parentId);
        updateLeftTreeView(child, parentId, appendEntryIndex, entityName);
    }

    /**
     * Inserts child rows after appendEntryIndex, capped at the model's maximum count when that is
     * positive. For example, with a cap of 500 and 800 children, only the first 500 are added.
     * With no children, the parent row simply stops being a group. Returns the indexes of rows
     * marked as groups, which is filled only for non-entity dimensions.
     */
    private List<Integer> updateLeftTreeView(DynamicObjectCollection childMembers, long parentId, int appendEntryIndex,
                                             String entityName) {
        IDataModel model = this.getModel();
        if (childMembers.isEmpty()) {
            DynamicObject parentNodeV = model.getEntryRowEntity(treeentryentity, appendEntryIndex);
            parentNodeV.set("isgroupnode", false);
            return Collections.EMPTY_LIST;
        }
        int realSize = childMembers.size();
        int maxCount = BCMTreeUtils.getMaxCount(getModelId());
        if (maxCount > 0 && childMembers.size() > maxCount) {
            realSize = maxCount;
        }

        model.beginInit();    //使用model前必须调用
        // batchInsertEntryRow returns the indexes of the new rows, and they are filled in that
        // order.
        int[] newEntries = model.batchInsertEntryRow(treeentryentity, appendEntryIndex, realSize);    //批量插入多行
        model.endInit();    //设置完后，必须调用

        List<Integer> groupLineIndexes = new ArrayList<>(8);
        for (int i = 0; i < realSize; i++) {
            int entryIndex = newEntries[i];
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, entryIndex);    //这行是新创的
            DynamicObject member = childMembers.get(i);
            rootNodeV.set("number", member.getString("number"));
            rootNodeV.set("name", member.getString("name"));
            rootNodeV.set("storagetype", member.getString("storagetype"));
            rootNodeV.set("id", member.getLong("id"));
            rootNodeV.set("pid", parentId);
            if ("bcm_entitymembertree".equals(entityName)) {
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = member.getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }
            IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), entityName, Long.valueOf(member.getLong("id")));
            // Entity rows are groups whenever the member is not a leaf. Other dimensions need at
            // least one non-share child, because their left list omits shares and a share-only
            // parent would expand to nothing.
            if ("bcm_entitymembertree".equals(entityName)) {
                rootNodeV.set("isgroupnode", !memberById.isLeaf());
            } else {
                boolean isGroup = false;
                if (!memberById.isLeaf()) {
                    isGroup = memberById.getChildren().stream().anyMatch(r -> !r.isShare());
                    if (isGroup) {
                        groupLineIndexes.add(entryIndex);
                    }
                }
                rootNodeV.set("isgroupnode", isGroup);
            }
        }
        return groupLineIndexes;
    }

    /**
     * Queries one level of the left tree, ordered by level and dseq. Non-entity dimensions exclude
     * shares. Entity members exclude exchange-rate members, are filtered by scheme in CM, and
     * carry the user-property fields.
     */
    private DynamicObjectCollection listLeftTreeLevelMembers(long modelId, long dimensionId, Long schemeId, String entityName, Long parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }

        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        QFilter filter = new QFilter("model.id", "=", modelId);
        filter.and(new QFilter("dimension.id", "=", dimensionId));
        if (!"bcm_entitymembertree".equals(entityName)) {
            filter.and(new QFilter("storagetype", "!=", "3"));
        }
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and("isexchangerate", "!=", "1");
            if (isCM()) {
                filter.and("cslscheme", "=", schemeId);
            }
            // 自定义属性
            selectFields += "," + SELECTField_USERPROPERTY;
        }

        filter.and("parent", "=", parentId);

        return QueryServiceHelper.query(entityName, selectFields, filter.toArray(), "level,dseq");
    }

    /**
     * Column keys of the left grid that SearchHelper fills.
     */
    private List<String> getProperties(String menberentityid) {
        List<String> properties = new ArrayList<>(10);
        properties.add("number");
        properties.add("name");
        properties.add("memberid");
        properties.add("storagetype");
        return properties;
    }

    /**
     * The select list depends on the member entity. bcm_structofextend omits aggoprt, and
     * bcm_changetypemembertree gets the same list as the default.
     */
    private String getSelectMemberFields(String menberentityid) {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType," +
                "modifier.name as modifier,modifyTime,level,isleaf";
        if (menberentityid.equals("bcm_changetypemembertree")) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }
        if ("bcm_structofextend".equals(menberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }
        return selectMemberFields;
    }

    /**
     * Lazy expansion of a left grid row. getRowKey is the entry index of the row being expanded,
     * whose children are inserted right after it. The row is then expanded, selected, focused and
     * refreshed.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String cslSchemeId = getPageCache().get(CACHEKEY_cslSchemeID);
        updateLeftViewNextLevel(StringUtils.isEmpty(cslSchemeId) ? null : Long.valueOf(cslSchemeId), evt.getRowKey());
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        treeEntry.expandOne(evt.getRowKey());
        treeEntry.selectRows(evt.getRowKey());
        treeEntry.focusCell(evt.getRowKey(), "number");
        this.getView().updateView(treeentryentity, evt.getRowKey());
        treeEntry.selectRows(new int[]{evt.getRowKey()}, evt.getRowKey());
    }

    /**
     * Loads the member and, if it is still a leaf, saves it as non-leaf. Nothing is written for
     * members that are already non-leaf.
     */
    protected void alterIsleaf(String parentselectid, String entityname) {
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        boolean isleaf = dot.getBoolean("isleaf");
        if (isleaf) {
            dot.set("isleaf", "0");
            BusinessDataServiceHelper.save(dot.getDataEntityType(), new Object[]{dot});
        }
    }

    /**
     * Node label is "number name" followed by a storage label. Pending shares and anything beneath
     * a pending node always get the label of storage "3"; other nodes use their own storage type.
     */
    private static String buildNodeName(DynamicObject dy, boolean isChildForShare, boolean isNew) {
        String storageTypeName = (isChildForShare || isNew) ? DimensionTreeNode.getStorage("3") : DimensionTreeNode.getStorage(dy.getString("storagetype"));
        return dy.getString("number") + " " + dy.getString("name") + storageTypeName;
    }

    /**
     * Loads one level of the right tree into both the view and the cached model. A null or empty
     * node id means a rebuild: the view is cleared, the root is shown and focused, and a new model
     * holding only the root is cached before its children are added.
     */
    private void pullRightTreeNextLevel(TreeView treeView, String clickNodeId) {
        FormShowParameter parameters = getView().getFormShowParameter();
        Long cslschemeId = StringUtils.isEmpty((String) parameters.getCustomParam("cslscheme")) ? null : Long.valueOf((String) parameters.getCustomParam("cslscheme"));
        Long dimensionId = Long.valueOf((String) parameters.getCustomParam("dimensionId"));
        Long modelId = Long.valueOf((String) parameters.getCustomParam("KEY_MODEL_ID"));
        String entitynumber = this.getPageCache().get(memberCacheKey);

        boolean isInit = StringUtils.isEmpty(clickNodeId);
        if (isInit) {
            treeView.deleteAllNodes();
            Optional<DynamicObject> root = getRoot(entitynumber, modelId, dimensionId, cslschemeId);
            if (!root.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("缺少根节点进行新增共享。", "NewSharingTree_26", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            TreeNode rootNode = new TreeNode("", root.get().getString("id"), buildNodeName(root.get(), false, false), !root.get().getBoolean("isleaf"));
            rootNode.setIsOpened(true);
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            clickNodeId = root.get().getString("id");
            this.getPageCache().put(rightFocusNodeId, clickNodeId);
            treeView.focusNode(rootNode);
            DimensionTreeNode rootTemp = new DimensionTreeNode("root", "all");
            DynamicObjectCollection rootCollectionWrap = new DynamicObjectCollection();
            rootCollectionWrap.add(0, root.get());
            DimensionTreeNode _root = TreeBuilder.getDimensionTree(rootCollectionWrap, rootTemp, root.get().getString("parent"));
            cacheTree(_root);
        }

        String parentId = clickNodeId;
        // 如果是1 级的,mem.getLevel() == 1
        if (StringUtils.isNotEmpty(clickNodeId)) {
            IDNumberTreeNode memNode = MemberReader.findMemberById(modelId.longValue(), entitynumber, LongUtil.toLong(clickNodeId));
            if (memNode != IDNumberTreeNode.NotFoundTreeNode && memNode.getLevel() == 1) {
                isInit = true;
            }
        }

        DynamicObjectCollection child;
        if (isInit && DimensionUtils.isOpenDimView(dimensionId)) {
            child = getAllMembersOfSecond(cslschemeId, entitynumber);
        } else {
            child = listTreeLevelMembers(dimensionId, entitynumber, modelId, cslschemeId, parentId);
            // A pending share has no stored children. Its generated id is mapped back through
            // temp_ids to the source member, whose children are loaded instead. Scheme 0 is
            // passed, which skips the scheme filter.
            if (child.isEmpty()) {
                String temp_ids = getView().getPageCache().get("temp_ids");
                if (!StringUtil.isEmpty(temp_ids)) {
                    Map<String, String> idMaps = (Map) SerializationUtils.deSerializeFromBase64(temp_ids);
                    String id = idMaps.get(parentId);
                    if (StringUtil.isNotEmpty(id)) {
                        child = listTreeLevelMembers(dimensionId, entitynumber, modelId, 0L, id);
                    }
                }
            }
        }

        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(clickNodeId);
        // Children under a pending subtree are drawn blue and labelled as shares.
        boolean isNew = isNeedSave(rightFocusNode);
        updateRightTreeModel(parentId, child, false, isNew);
        // In an opened dimension view the root is hidden, so only the second-level members show at
        // the top.
        if (DimensionUtils.isOpenDimView(dimensionId)) {
            TreeView treeRight = getView().getControl(treeright);
            treeRight.setRootVisible(Boolean.FALSE);
        }
    }

    /**
     * True when the node or any of its ancestors is pending. A null node is false.
     */
    private boolean isNeedSave(DimensionTreeNode node) {
        if (node == null) {
            return false;
        }
        if (node.isNeadsave()) {
            return true;
        }
        if (node.getParent() != null) {
            return isNeedSave(node.getParent());
        }
        return false;
    }

    /**
     * Adds a level of nodes under treeViewParentId in the view and the cached model. With
     * isChildForShare, each source gets a fresh global id and becomes a pending share, and the
     * generated-to-source id pairs are cached in temp_ids. An empty list changes nothing.
     */
    private void updateRightTreeModel(String treeViewParentId, DynamicObjectCollection childMembers, boolean isChildForShare, boolean isNew) {
        if (childMembers.isEmpty()) {
            return;
        }

        Map<String, String> sourceIdShareIdMap = new HashMap<>(8);
        Map<String, String> sid2Ids = new HashMap<>(16);
        List<TreeNode> childNodes = childMembers.stream().map(x -> {
            String nodeId = x.getString("id");
            if (isChildForShare) {
                nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                sid2Ids.put(nodeId, x.getString("id"));
            }
            sourceIdShareIdMap.put(x.getString("id"), nodeId);
            boolean isParent = !x.getBoolean("isleaf");
            TreeNode oneNode = new TreeNode(treeViewParentId, nodeId, buildNodeName(x, isChildForShare, isNew), isParent);
            // Parent nodes get an empty child list so the view shows an expander and asks for
            // children later.
            if (isParent) {
                oneNode.setChildren(new ArrayList<>(1));
            }
            oneNode.setIsOpened(false);
            if (isChildForShare || isNew) {
                oneNode.setColor("blue");
            }
            return oneNode;
        }).collect(Collectors.toList());
        TreeView rightTreeView = getControl(treeright);
        int maxCount = BCMTreeUtils.getMaxCount(getModelId());
        // The cap applies only to the view. The cached model below receives every member.
        if (maxCount > 0 && childNodes.size() > maxCount) {
            childNodes = childNodes.subList(0, maxCount);
        }
        rightTreeView.addNodes(childNodes);

        // 更新右侧的树
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        DimensionTreeNode treeModelRoot = (DimensionTreeNode) treeModel.getRoot();
        // The target is searched up to depth 999. If it is not in the model, the view keeps the
        // new nodes but the model and temp_ids are not updated.
        DimensionTreeNode targetNode = (DimensionTreeNode) treeModelRoot.getTreeNode(String.valueOf(treeViewParentId), 999);
        if (targetNode == null) {
            return;
        }

        List<DimensionTreeNode> dimensionChild = childMembers.stream().map(x -> {
            DimensionTreeNode treeNode = TreeBuilder.buildDimensionTreeNode(x, null, false);
            if (isChildForShare) {
                treeNode.setCopyfrom(treeNode.getId());
                treeNode.setId(sourceIdShareIdMap.get(treeNode.getId()));
                treeNode.setStoragetype(StorageTypeEnum.SHARE.index);
                treeNode.setNeadsave(true);
            }
            return treeNode;
        }).collect(Collectors.toList());

        // A member whose number already exists under the target in the model is skipped. This
        // keeps repeated expansions and duplicate shares from piling up.
        dimensionChild.stream().forEach(x -> {
            if (!targetNode.getChildren().stream().map(t -> ((DimensionTreeNode) t).getNumber()).filter(t -> x.getNumber().equals(t)).findAny().isPresent()) {
                targetNode.addChild((ITreeNode) x);
            }
        });
        cacheTree(treeModelRoot);
        cacheTmpIds(sid2Ids);
    }

    /**
     * Finds the dimension root, ordered by level and dseq, taking one row. Entity roots are level
     * 1 excluding exchange-rate members in RPT, otherwise level 2 of the given scheme.
     * bcm_structofextend takes the first member with no extra filter. Other dimensions take parent
     * 0.
     */
    private Optional<DynamicObject> getRoot(String entityName, Long modelId, Long dimId, Long schemeId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        if ("bcm_entitymembertree".equals(entityName)) {
            if (isRPT()) {
                filter.and("level", "=", 1);
                filter.and("isexchangerate", "=", '0');
            } else {
                filter.and("cslscheme", "=", schemeId);
                filter.and("level", "=", 2);
            }
            // 自定义属性
            selectFields += "," + SELECTField_USERPROPERTY;
        } else if ("bcm_structofextend".equals(entityName)) {
            selectFields = "id,name,number,parent,isleaf,storagetype,member.id,level,dseq,copyfrom,longnumber";
        } else {
            filter.and("parent", "=", 0L);
        }

        DynamicObjectCollection root = QueryServiceHelper.query(entityName, selectFields, filter.toArray(), "level,dseq", 1);
        if (root.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(root.get(0));
    }

    /**
     * Lists the direct children of parentId through ReportListUtil. Entity members exclude
     * exchange-rate members in RPT and are filtered by scheme in CM unless the scheme id is 0. A
     * null parentId is rejected.
     */
    private DynamicObjectCollection listTreeLevelMembers(long dimensionid, String entityName, long modelId, Long cslschemeId, String parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }
        QFilter filters = new QFilter("dimension", "=", dimensionid);
        filters.and("model", "=", modelId);

        if ("bcm_entitymembertree".equals(entityName)) {
            if (isRPT()) {
                filters.and("isexchangerate", "!=", "1");
            }
            if (isCM() && cslschemeId.longValue() != 0L) {
                filters.and("cslscheme", "=", cslschemeId);
            }
        }
        filters.and("parent", "=", Long.valueOf(parentId));
        return ReportListUtil.getOrgCollectionForShare(entityName, null, filters.toArray(), "level,dseq");
    }

    private String getRightSelectedFields() {
        return "id,name,number,parent,isleaf,storagetype,member.id,level,dseq,copyfrom,longnumber";
    }

    /**
     * Merges the new generated-to-source id pairs into temp_ids. On a key clash, the existing
     * entry wins because it is put last.
     */
    private void cacheTmpIds(Map<String, String> sid2Ids) {
        if (sid2Ids.size() == 0) {
            return;
        }
        String temp_ids = getView().getPageCache().get("temp_ids");
        if (StringUtils.isNotEmpty(temp_ids)) {
            Map<String, String> oldTmpIds = (Map) SerializationUtils.deSerializeFromBase64(temp_ids);
            sid2Ids.putAll(oldTmpIds);
        }
        getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(sid2Ids));
    }

    /**
     * Removes one generated id from temp_ids, when temp_ids exists.
     */
    private void removeCacheTmpIds(String rightFocusId) {
        String temp_ids = getView().getPageCache().get("temp_ids");
        if (StringUtils.isNotEmpty(temp_ids)) {
            Map<String, String> tmpIds = (Map) SerializationUtils.deSerializeFromBase64(temp_ids);
            tmpIds.remove(rightFocusId);
            getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(tmpIds));
        }
    }

    /**
     * Puts all second-level members of the scheme under left row 0, which is used for opened
     * dimension views.
     */
    private void updateLeftViewNextLevelOfHie(Long cslSchemeId) {
        Long dimensionId = Long.valueOf(getPageCache().get(dimensionCacheKey));
        long parentId = getModel().getEntryRowEntity("treeentryentity", 0).getLong("id");
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimension.getString("membermodel");
        DynamicObjectCollection child = getAllMembersOfSecond(cslSchemeId, entityName);
        updateLeftTreeView(child, parentId, 0, entityName);
    }

    /**
     * Loads every node DimensionUtils reports for the scheme, ordered by level and dseq. Each root
     * id in the map is then swapped to the front in map order. Example: roots [R1, R2] with R1 at
     * index 5 and R2 at 3 end at indexes 0 and 1. No nodes gives an empty collection.
     */
    private DynamicObjectCollection getAllMembersOfSecond(Long cslSchemeId, String entityName) {
        Long modelId = LongUtil.toLong(getPageCache().get(modelCacheKey));
        Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslSchemeId, 0L, entityName, false);
        if (id2Nodes.size() == 0) {
            return new DynamicObjectCollection();
        }

        Set<Long> ids = id2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
        qf.and(new QFilter("id", "in", ids));
        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        DynamicObjectCollection dys = QueryServiceHelper.query(entityName, selectFields, qf.toArray(), "level, dseq");

        // 将各根成员依次移到集合前部
        List<Long> rootIds = id2Nodes.entrySet().stream().map(x -> x.getKey()).collect(Collectors.toList());
        for (int i = 0; i < rootIds.size(); i++) {
            Long rootId = rootIds.get(i);
            Optional<DynamicObject> rootDy = dys.stream().filter(x -> x.getLong("id") == rootId.longValue()).findFirst();
            if (rootDy.isPresent()) {
                int index = dys.indexOf(rootDy.get());
                Collections.swap(dys, index, i);
            }
        }
        return dys;
    }

    /**
     * In an opened dimension view, the target's belongscheme.id must match the scheme chosen for
     * the right side. Otherwise a tip is shown and true is returned to abort. Targets MemberReader
     * cannot find pass this check.
     */
    private boolean checkOpenView(String dimNum, String modelId, String entityName, DimensionTreeNode rightFocusNode) {
        if (DimensionUtils.isOpenDimView(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), dimNum))) {
            IDNumberTreeNode memNode = MemberReader.findMemberById(LongUtil.toLong(modelId).longValue(), entityName, LongUtil.toLong(rightFocusNode.getId()));
            if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
                if (Long.compare(LongUtil.toLong(this.getPageCache().get("userSelectOfRightCsl")), (Long) memNode.getProperty("belongscheme.id")) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("右侧选中节点的所属视图和自身视图不一致，不能共享。", "NewSharingTree_33", "fi-bcm-formplugin", new Object[]{}));
                    return true;
                }
            }
        }
        return false;
    }

}
