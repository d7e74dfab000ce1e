/*
 * Backs the member tree page for one view (scheme) of one dimension. It loads the view's members
 * into a tree grid whose children load lazily, searches that grid, and drives the view's edits:
 * adding members, shares and root nodes, removing root nodes, reordering, cut and paste, deletion,
 * export, import and dynamic-computing sync. afterCreateNewData writes the model, dimension,
 * scheme and member entity to the page cache, and every later handler reads them back from there.
 * Actions that need a confirmation finish in closedCallBack or confirmCallBack, carrying their
 * state between requests in page cache keys. Most edits end with buildMemberTree and
 * deleteSearchCache so the grid and the cached search results follow the stored data.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimNewShowPropertyEnum;
import kd.fi.bcm.common.enums.DimensionExportTemEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.CslRootAddTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.merge.UserConfigUtils;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * 维度列表
 */
public class DimSchemeDisplayList extends AbstractBaseFormPlugin implements TreeNodeQueryListener {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DimSchemeDisplayList.class);
    /**
     * Page cache keys. afterCreateNewData stores the dimension, scheme and member entity name
     * under them, and each handler reads them back as strings and converts them itself.
     */
    private static final String DIMENSION_ID = "dimensionId";
    private static final String DIM_ENTITY_NAME = "dimentityname";
    private static final String CSLSCHEME_ID = "cslschemeId";
    /**
     * Key of the tree entry grid control and of its entry entity in the data model; getControl and
     * every entry row lookup use it.
     */
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    /**
     * Close-callback action id for forms whose closing should rebuild the tree and drop the search
     * caches; closedCallBack handles it.
     */
    private static final String REFRESH_TREE_ENTRY = "refreshtreeentry";
    /**
     * Written by deleteMember with the selected row ids as JSON, and read back by
     * deleteMemberImplShare after the confirm dialog closes in a later request.
     */
    private static final String CURRENT_SELECT_MEMBER = "currentSelectMember";
    /**
     * Written by deleteMember with the selected ids plus all their descendant ids, and read back
     * by deleteMemberImpl after confirmation.
     */
    private static final String ALL_MEMBERS = "allMembers";

    @Override
    public void initialize() {
        // Listeners are attached on every initialize. A row click and a cell click both refresh
        // the add and delete buttons, and a cell click also loads that row's children if they are
        // not in the grid yet.
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        treeEntry.addHyperClickListener(this);
        treeEntry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                setStatusOfBaritem(evt.getRow());
            }
        });
        treeEntry.addCellClickListener(evt -> {
            setStatusOfBaritem(evt.getRowKey());
            queryTreeNodeChildren(evt);
        });
        // Pressing enter in the search box starts a new search from the first match; see
        // searchEnterLister.
        Search se = this.getControl("searchap");
        se.addEnterListener(searchEvent -> searchEnterLister(treeEntry, searchEvent));
        // dimNums is filled on every initialize, for the current model. It takes the
        // dimensions of this model whose member model is one of the open-scheme dimensions.
        // Numbers are lower-cased with Locale.ENGLISH so the result does not depend on the server
        // locale.
        List<String> dimNums = new ArrayList<>(10);
        Set<String> entityNames = DimensionConstant.openSchemeDims.stream().map(x -> x.getMemberTreemodel()).collect(Collectors.toSet());
        dimNums.addAll(MemberReader.getDimDyoByModelId(getModelId()).values()
                .stream()
                .filter(x -> entityNames.contains(x.getString("membermodel")))
                .map(x -> x.getString("number").toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()));
        // Each open-scheme dimension number of this model is mapped to LEAF and handed to the base
        // class, which sets up its single-member pickers from the map.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimNums, SingleF7TypeEnum.LEAF, map);
        super.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The up and down arrow images step through search matches (see click); toolbar items are
        // routed to itemClick.
        this.addClickListeners("imageup", "imagedown");
        this.addItemClickListeners("toolbarap");
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        treeEntry.addHyperClickListener(this);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The base class supplies its controls first; only the quoterootnode key is replaced here.
        getBcmControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        if (f7Key.equals("quoterootnode")) {
            // The picker behind quoterootnode is keyed by the current dimension's number in lower
            // case; for example, a dimension numbered Entity gives the key entity. That key is
            // looked up in the cached dimension keys to get its F7 type.
            pagekey = f7Key = MemberReader.getDimensionDynById(LongUtil.toLong(getPageCache().get(DIMENSION_ID))).getString("number").toLowerCase(Locale.ENGLISH);
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            // Before a member is chosen, the select handler built from all cached dimension keys
            // filters the choice. The picker shows member names.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), f7Key, pagekey,
                    ev -> (getSingleMemberF7Handle(Lists.newArrayList(this.getDimKeysFromCache().keySet()))).beforeSingleMemberF7Select(ev), false, type);
            f7.setDisplayProp("name");
            e.setControl(f7);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long modelId = (long) formShowParameter.getCustomParam("model");
        long dimId = (long) formShowParameter.getCustomParam("dimension");
        long cslId = (long) formShowParameter.getCustomParam("cslscheme");
        // The page needs the model, dimension and scheme ids as custom parameters. If any of them
        // is zero, the three panels are hidden and nothing else is loaded, so the page cache ids
        // stay unset.
        if (modelId == 0 || dimId == 0 || cslId == 0) {
            this.getView().setVisible(false, "flexpanelap", "flexpanelap1", "flexpanelap2");
            return;
        }
        // These four cache entries are the state every other handler reads. They must be written
        // before buildMemberTree and setEnable, which read them.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("dimensionId", String.valueOf(dimId));
        getPageCache().put("cslschemeId", String.valueOf(cslId));
        // The member entity name comes from the dimension's membermodel. The rest of the page
        // queries members in this entity.
        getPageCache().put(DIM_ENTITY_NAME, MemberReader.getDimensionDynById(dimId).getString("membermodel"));
        buildMemberTree();
        setEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // imagedown moves to the next match and imageup to the previous one. Both repeat the
        // search event stored by searchEnterLister.
        switch (key) {
            case "imagedown":
                searchDown();
                break;
            case "imageup":
                searchUp();
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The three add keys share addNew, which tells root, child and sibling adds apart by the
        // key. Cut and paste share memberCutAndPaste in the same way.
        switch (key) {
            case "baseinfo":
                openCslBaseInfo();
                break;
            case "baritemaddsub":
            case "baritemaddlevel":
            case "addrootnode":
                addNew(key);
                break;
            case "baritemaddshare":
                addShare();
                break;
            case "quoterootnode":
                quoteRootNode();
                break;
            case "removerootnode":
                removeRootNode();
                break;
            case "baritemdel":
                deleteMember();
                break;
            case "baritemcut":
            case "baritempaste":
                memberCutAndPaste(key);
                break;
            // Refresh rebuilds the grid from stored data but keeps the search caches, unlike the
            // close-callback refresh.
            case "baritemrefresh":
                buildMemberTree();
                break;
            case "barexportcc":
                barexportcc();
                break;
            case "barimportcc":
                barimportcc();
                break;
            case "barsycn":
                sychDimMember();
                break;
            case "barsycnbymember":
                sycnDyComputingMember();
                break;
            default:
                break;
        }
    }

    /**
     * 查询子节点数据
     *
     * @param evt
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Runs on every cell click as well as on tree expansion. The check below stops children
        // from being inserted twice.
        long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        long dimId = Long.parseLong(getPageCache().get(DIMENSION_ID));
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        DynamicObject rowObj = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, evt.getRowKey());
        long memberId = rowObj.getLong("id");
        // Matches the clicked member and its direct children in this model and dimension, skipping
        // rows with status A.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        filter.and(new QFilter("status", "!=", "A"));
        filter.and(new QFilter("id", "=", memberId).or("parent", "=", memberId));
        // If the row right after the clicked row already has the clicked member as its pid, the
        // children are already in the grid and nothing is loaded. An error while reading past the
        // last row is logged and treated as "not loaded".
        try {
            DynamicObject next = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, evt.getRowKey() + 1);
            if (next != null && next.getLong("pid") == rowObj.getLong("id")) {
                return;
            }
        } catch (Throwable t) {
            log.error(String.format("DimSchemeDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }
        // Results are ordered by dseq, so children appear in their stored order.
        String fields = DimensionUtils.getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, fields, filter.toArray(), "dseq");
        if (members.size() == 0)
            return;
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = DimensionUtils.getProperties(entityName, appId);
        // The new rows are placed below the clicked row, using the clicked member's id as their
        // parent and its storage type.
        TreeEntryNewUtil.insertTreeEntry(getModel(), members, properties, evt.getRowKey(), rowObj.getLong("id"), rowObj.getString("storagetype"), entityName);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        this.getView().updateView(TREE_ENTRY_ENTITY, evt.getRowKey());
        // The query also returns the clicked member itself, so one less than the result count is
        // passed on as the child count.
        DimensionUtils.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // The clicked row is appended to the current selection and made the focused row. For
        // example, a selection of {2} and a click on row 5 gives {2, 5} with focus on 5.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        // Records the expanded node id in the view through VirtualLoadingUtil.
        VirtualLoadingUtil.cacheExpendIds(this.getView(), LongUtil.toLong(evt.getNodeId()));
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        super.hyperLinkClick(hyperLinkEvent);
        // A null row means the link index matches no row, and the click is ignored.
        DynamicObject selectMember = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, hyperLinkEvent.getRowIndex());
        if (selectMember == null)
            return;
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        // A row whose storage type equals the share index opens as a share node; any other row
        // opens as stored.
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        onhyperLinkClick(memberid, selectMember, isShare);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Action ids come from the CloseCallBack set when each form was opened.
        switch (actionId) {
            case REFRESH_TREE_ENTRY:
                buildMemberTree();
                deleteSearchCache();
                break;
            // The stored delete runs only on Yes from the confirm form. deleteMember cached the
            // ids before that form was shown.
            case "delete_close":
                if (MessageBoxResult.Yes.equals(evt.getReturnData())) {
                    deleteMemberImpl();
                }
                break;
            // The share delete runs only on Yes. It reads the selection that deleteMember cached
            // under currentSelectMember.
            case "delete_close_share":
                if (MessageBoxResult.Yes.equals(evt.getReturnData())) {
                    deleteMemberImplShare();
                }
                break;
            case "paste_comfirm":
                if (MessageBoxResult.Yes.equals(evt.getReturnData())) {
                    pasteMember();
                }
                break;
            // Any other action id reaches saveCslRootNode, including the member picker opened by
            // quoteRootNode. saveCslRootNode does nothing when no member is returned.
            default:
                saveCslRootNode(evt);
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionId = evt.getCallBackId();
        // Both sync ids come from sycnDyComputingMember. A non-leaf member repairs with isAll
        // false, a leaf with isAll true.
        switch (actionId) {
            case "paste_comfirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    pasteMember();
                }
                break;
            case "barsycnbymember":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    repairMemberAggFactor(false);
                }
                break;
            case "barsycnbymemberleaf":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    repairMemberAggFactor(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击上移、下移可以根据标识将其替换或重写
     * 主要是一些item点击等的操作前事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opName = operate.getOperateKey();
        // Move up and move down are always cancelled after handling. The platform's own row move
        // never runs, and the order changes only through downAndUpMember.
        if ("moveentryup".equals(opName) || "moveentrydown".equals(opName)) {
            // setEnable caches isenable; a missing value counts as not enabled.
            boolean isEnable = StringUtils.isEmpty(getPageCache().get("isenable")) ? Boolean.FALSE : BooleanUtils.toBoolean(getPageCache().get("isenable"));
            // View status is checked first, then an enabled scheme. Only an editable view whose
            // scheme is not enabled moves the member.
            if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前视图无编辑权限，请联系管理员。", "DimSchemeDisplayList_7", "fi-bcm-formplugin"));
            } else {
                if (isEnable)
                    this.getView().showTipNotification(ResManager.loadKDString("视图已启用，无法执行该操作。", "DimSchemeDisplayList_10", "fi-bcm-formplugin"));
                else {
                    downAndUpMember(opName);
                }
            }
            args.setCancel(true);
        }
    }

    private void buildMemberTree() {
        // The current row is read before the entry is cleared, so it can be selected again after
        // the rebuild.
        int selectedRow = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
        // keepTree is set to true while the grid is rebuilt and back to false at the end.
        this.getPageCache().put("keepTree", "true");
        TreeEntryGrid tEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        // The grid reports expanded nodes by row id, which changes on rebuild. They are mapped to
        // member ids here and matched back after the reload.
        Object expandNodes = tEntry.getExpandNodes();
        Set<String> expandMembers = new HashSet<>(16);
        if (expandNodes != null) {
            Set<String> expandIds = new HashSet<>((Collection<? extends String>) expandNodes);
            DynamicObjectCollection entityObj = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            entityObj.stream().filter(obj -> expandIds.contains(obj.getString("id"))).forEach(e -> expandMembers.add(e.getString("memberid")));
        }
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        String dimId = getPageCache().get(DIMENSION_ID);
        String focusNodeId = getPageCache().get(CSLSCHEME_ID);
        Long cslschemeId = ConvertUtil.convertStrToLong(focusNodeId);
        Long dimensionId = ConvertUtil.convertStrToLong(dimId);
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        DynamicObject dimDy = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimDy.getString("membermodel");
        // getAllMemberNodes gives sets of member ids for this scheme, and all of them are merged
        // below. An empty result leaves the cleared grid empty.
        Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslschemeId, 0L, entityName, false);
        if (id2Nodes.size() == 0)
            return;
        Set<Long> ids = id2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        // Level 1 rows are loaded in addition to the scheme's ids. The result is ordered by level,
        // then dseq.
        qf.and(new QFilter("id", "in", ids).or("level", "=", 1));
        String selectMemberFields = DimensionUtils.getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, qf.toArray(), "level, dseq");
        // A single row means nothing beyond one member came back, and the grid stays empty.
        if (members.size() == 1)
            return;
        DimensionTree<String, DimensionNode> dimTree = TreeEntryNewUtil.buildDimTree(members, id2Nodes);
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = DimensionUtils.getProperties(entityName, appId);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        // After the rows are built, the grid is collapsed and the first entry row is removed from
        // the model.
        TreeEntryNewUtil.newTreeEntryOfHie(getModel(), members, properties, dimTree);
        treeEntry.setCollapse(true);
        getModel().getEntryEntity(TREE_ENTRY_ENTITY).remove(0);
        // Every column of the all set is hidden first. Then the dimension's preset columns are
        // shown, minus any the user has hidden in the grid settings.
        DimNewShowPropertyEnum showpro = DimNewShowPropertyEnum.getEnumBySign(entityName, appId);
        DimNewShowPropertyEnum allp = DimNewShowPropertyEnum.getEnumBySign("all", appId);
        //加入用户配置
        Set<String> fields = setVisibleFieldByUserConfig(showpro);
        this.getView().setVisible(false, allp.getShowlist());
        this.getView().setVisible(true, fields.toArray(new String[]{}));
        // The cycle column is also hidden on the client, through a setVisible action.
        List<String> list = new ArrayList<>();
        list.add("cycle");
        Map<String, Object> visableMap = new HashMap<>();
        visableMap.put("visible", false);
        visableMap.put("keys", list.toArray());
        this.getClientViewProxy().addAction("setVisible", visableMap);
        treeEntry.selectRows(0);
        this.getView().updateView(TREE_ENTRY_ENTITY);
        List<Integer> expandRows = new ArrayList<>(10);
        // Each pass rescans the grid from the top for the first row whose member was expanded
        // before, loads its children and removes that member from the set. Loading inserts rows
        // and shifts indexes, hence the rescan. The loop ends when none of the remaining members
        // is found among the rows.
        while (expandMembers.size() > 0) {
            List<Integer> rows = new ArrayList<>(10);
            DynamicObjectCollection entityObj = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            for (int i = 0; i < entityObj.size(); i++) {
                if (expandMembers.contains(entityObj.get(i).getString("memberid"))) {
                    rows.add(Integer.valueOf(i));
                    expandMembers.remove(entityObj.get(i).getString("memberid"));
                    break;
                }
            }
            if (rows.size() == 0)
                break;
            for (Integer rid : rows) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("rowkey", rid);
                map.put("id", entityObj.get(rid).get("id"));
                treeEntry.loadChildrenData(map);
                expandRows.add(rid);
            }
        }
        // The collected rows are expanded in one call after collapsing everything.
        if (expandRows.size() > 0) {
            int[] expandArray = new int[expandRows.size()];
            for (int i = 0; i < expandRows.size(); i++) {
                expandArray[i] = expandRows.get(i);
            }
            treeEntry.setCollapse(true);
            treeEntry.expandOne(expandArray);
        }
        // Row 0 needs no reselect because it was already selected above.
        if (selectedRow != 0)
            treeEntry.selectRows(selectedRow, true);
        this.getPageCache().put("keepTree", "false");
    }

    private void setStatusOfBaritem(int row) {
        // A negative row, or no current row, leaves the add and delete buttons enabled; the
        // actions check again when clicked.
        if (row < 0) {
            this.getView().setEnable(Boolean.TRUE, "baritemaddsub", "baritemaddlevel", "baritemdel");
            return;
        }
        int selectedRow = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
        // Uses the model's current row index, not the row passed in.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, selectedRow);
        if (entryRowEntity == null) {
            this.getView().setEnable(Boolean.TRUE, "baritemaddsub", "baritemaddlevel", "baritemdel");
            return;
        }
        long memId = entryRowEntity.getLong("id");
        Long cslId = LongUtil.toLong(getPageCache().get(CSLSCHEME_ID));
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        qFilter.and("id", "=", memId);
        String selectedField = "id, number, belongscheme, parent.belongscheme";
        DynamicObject memDy = QueryServiceHelper.queryOne(getPageCache().get(DIM_ENTITY_NAME), selectedField, qFilter.toArray());
        QFilter qf = new QFilter("cslscheme", "=", cslId);
        qf.and("member", "=", memId);
        // A root node of this scheme stays editable only if the member itself belongs to the
        // scheme; any other member, only if its parent belongs to it. Otherwise add child, add
        // sibling and delete are disabled. If the member row is not found, these checks are
        // skipped.
        if (memDy != null) {
            if (QueryServiceHelper.exists("bcm_cslrootnode", qf.toArray())) {
                long blId = memDy.getLong("belongscheme");
                if (blId != cslId) {
                    this.getView().setEnable(Boolean.FALSE, "baritemaddsub", "baritemaddlevel", "baritemdel");
                    return;
                }
            } else {
                long pBlId = memDy.getLong("parent.belongscheme");
                if (pBlId != cslId) {
                    this.getView().setEnable(Boolean.FALSE, "baritemaddsub", "baritemaddlevel", "baritemdel");
                    return;
                }
            }
        }
        // Otherwise the buttons are enabled only when the scheme is not enabled and the form is
        // editable. isView is true for any status other than VIEW.
        boolean isEnable = StringUtils.isEmpty(getPageCache().get("isenable")) ? Boolean.FALSE : BooleanUtils.toBoolean(getPageCache().get("isenable"));
        boolean isView = getView().getFormShowParameter().getStatus() != OperationStatus.VIEW;
        this.getView().setEnable(!isEnable && isView, "baritemaddsub", "baritemaddlevel", "baritemdel");
    }

    private DimNodeType getCurrentRowNodeType() {
        IDataModel model = this.getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity(TREE_ENTRY_ENTITY, model.getEntryCurrentRowIndex(TREE_ENTRY_ENTITY));
        // No current row is treated as SHARE_V, which the move and delete paths refuse as a
        // virtual node.
        if (entryRowEntity == null)
            return DimNodeType.SHARE_V;
        return DimNodeType.getType(entryRowEntity.getString("nodetype"));
    }

    private void searchEnterLister(TreeEntryGrid treeEntry, SearchEnterEvent searchEvent) {
        DynamicObjectCollection entryEntity = treeEntry.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        String text = searchEvent.getText();
        // An empty grid or empty text ends the call without touching the caches.
        if (CollectionUtils.isEmpty(entryEntity) || StringUtils.isEmpty(searchEvent.getText()))
            return;
        // The whole event is stored as JSON so searchUp and searchDown can repeat it. The position
        // index is cleared so this search starts over, and 1 means search forward.
        String searchContent = JSON.toJSONString(searchEvent);
        getPageCache().put("search", searchContent);
        getPageCache().put("searchText", text);
        SearchCacheManager.clearCurrentIndexCache(getPageCache());
        dimensionMemberSearchAndUpdateShowView(searchContent, 1);
    }

    /**
     * 维度搜索
     *
     * @param searchContent
     * @param searchType
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        // A zero model id, as from a missing cache entry, stops the search with a notice.
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin"));
            return;
        }
        Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        Long cslId = LongUtil.toLong(getPageCache().get(CSLSCHEME_ID));
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimId);
        filter.and("status", "!=", "A");
        String searchText = getPageCache().get("searchText");
        // Search objects are cached under this key, built from the model, dimension, search text
        // and scheme.
        String searchKey = getModelId() + dimId + searchText + cslId;
        // Level 1 members are included besides the members of this scheme.
        filter.and(new QFilter("cslscheme", "=", cslId).or("level", "=", 1));
        String selectMemberFields = DimensionUtils.getSelectMemberFields(entityName);
        // Members come from a shared cache keyed by entity, model, dimension and scheme. The
        // filters apply when the entry is first loaded, and deleteSearchCache drops these entries
        // through the MemberSearch_ prefix.
        DynamicObject[] members = getAllMembersByCache(modelId, entityName, selectMemberFields, filter.toArray()).toArray(new DynamicObject[]{});
        // Properties are read without an app id here, unlike in the tree build.
        List<String> properties = DimensionUtils.getProperties(entityName, null);
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache =
                searchCacheManager.getDimensionMemberSearch();

        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            // A search object is built once per key and reused for later up and down steps. A
            // failure while building it is logged and shown to the user, and the call ends.
            dimensionMemberSearch =
                    dimensionMemberSearchLoadingCache.get(searchKey, () -> {
                        return createDimensionMemberSearch(members, properties, searchContent, this.getView().getFormShowParameter().getFormId());
                    });
        } catch (Exception e) {
            log.error("dimension search error." + ThrowableHelper.toString(e));
            getView().showErrorNotification(e.getMessage());
        }
        if (dimensionMemberSearch == null)
            return;
        // The last position for this key is read from the page cache. setSearchAtFindListIndex
        // moves it by searchType (1 forward, -1 back) and returns either a message to show or the
        // new position. The position is stored before the message check, so the next step
        // continues from it.
        int currentIndex = SearchCacheManager.getCurrentIndex(searchKey, getPageCache());
        Pair<String, Integer> setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType, currentIndex);
        SearchCacheManager.cacheCurrentIndex(searchKey, setResult.p2, getPageCache());
        if (StringUtils.isNotEmpty(setResult.p1)) {
            this.getView().showTipNotification(setResult.p1);
            return;
        }
        // doSearch returns the row to focus; a negative value means no row matched.
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), properties, TREE_ENTRY_ENTITY, false, setResult.p2);
        if (focusRowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin"));
            return;
        }
        // expandSearchedMemberRowNoRoot ignores row 0, so for that case only the first entry row
        // is removed here.
        expandSearchedMemberRowNoRoot(focusRowIndex);
        if (focusRowIndex == 0)
            this.getModel().getEntryEntity(TREE_ENTRY_ENTITY).remove(0);
        getPageCache().put("dimensionChange", "false");
    }

    /**
     * 创建维度成员搜索对象
     */
    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers,
                                                              List<String> entryFields, String searchContent, String formId) {
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchContent, formId);
    }

    /**
     * 从缓存加载全部维度成员数据
     */
    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields,
                                                         QFilter[] filters) {
        // The key leaves out fields and filters. For model 1, dimension 2 and scheme 3 on
        // bcm_entitymembertree it is MemberSearch_bcm_entitymembertree_1_2_3. Rows are ordered by
        // level, then dseq.
        String key = "MemberSearch_" + entityName + "_" + modelId + "_" + getPageCache().get(DIMENSION_ID)
                + "_" + getPageCache().get(CSLSCHEME_ID);
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(key,
                () -> QueryServiceHelper.query(entityName, fields, filters, "level,dseq"));
    }

    protected void deleteSearchCache() {
        // Clears the search box on the client and the control's search key, so old text is not
        // searched again.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");
        getPageCache().remove("search");
        getPageCache().remove("searchText");
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        // Every cached search object is dropped, not only this page's, together with every common
        // cache entry under the MemberSearch_ prefix.
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    /**
     * 展开选中行
     *
     * @param searchRowIdx：选中行索引
     */
    public void expandSearchedMemberRowNoRoot(int searchRowIdx) {
        // Index 0 and negative indexes are ignored.
        if (searchRowIdx <= 0)
            return;
        // The search index counts the first entry row, which is removed next, so the target moves
        // up one row: a match at row 5 becomes row 4.
        searchRowIdx -= 1;
        this.getModel().getEntryEntity(TREE_ENTRY_ENTITY).remove(0);
        this.getView().updateView(TREE_ENTRY_ENTITY);
        // focus returns the rows that must be expanded to show the target. The grid is collapsed
        // first, only those rows are expanded, and then the target is selected and clicked so the
        // toolbar state follows it.
        int[] needExpandIds = TreeEntryEntityUtil.focus(getModel(), searchRowIdx);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        treeEntry.collapse(0);
        treeEntry.expandOne(needExpandIds);
        treeEntry.selectRows(searchRowIdx);
        treeEntry.entryRowClick(searchRowIdx);
    }

    /**
     * 向下搜索
     */
    private void searchDown() {
        String text = getPageCache().get("search");
        // Without a stored search event there is nothing to repeat, so the user is asked to enter
        // text.
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = treeEntry.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        if (StringUtils.isEmpty(text) || CollectionUtils.isEmpty(entryEntity))
            return;
        dimensionMemberSearchAndUpdateShowView(text, 1);
    }

    /**
     * 向上搜索
     */
    private void searchUp() {
        String text = getPageCache().get("search");
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = treeEntry.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        if (StringUtils.isEmpty(text) || CollectionUtils.isEmpty(entryEntity))
            return;
        dimensionMemberSearchAndUpdateShowView(text, -1);
    }

    /**
     * 方案基础信息
     */
    private void openCslBaseInfo() {
        // Opens the scheme record as a modal form. A page in view status opens it for viewing; any
        // other status opens it for editing.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dimension = MemberReader.getDimensionDynById((Long) getFormCustomParam("dimension"));
        String dimName = dimension.getString("name");
        String dimNum = dimension.getString("number");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setCaption(ResManager.loadKDString("%s视图基本信息", "CslSchemeEditPlugin_8", "fi-bcm-formplugin", dimName));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setPkId(getFormCustomParam("cslscheme"));
        parameter.setCustomParam("model", Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        parameter.setCustomParam("dimNum", dimNum);
        parameter.setCustomParam("isScheme", true);
        parameter.setStatus(OperationStatus.VIEW == status ? OperationStatus.VIEW : OperationStatus.EDIT);
        this.getView().showForm(parameter);
    }

    /**
     * 新增成员
     *
     * @param key
     */
    private void addNew(String key) {
        String entityNumber = getPageCache().get(DIM_ENTITY_NAME);
        String cslSchemeId = getPageCache().get(CSLSCHEME_ID);
        String dimensionID = getPageCache().get(DIMENSION_ID);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        DynamicObject dimDy = MemberReader.getDimensionDynById(Long.parseLong(dimensionID));
        if (dimDy == null)
            return;
        String dimName = dimDy.getString("name");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityNumber);
        // On success, validateOfAdd writes the parent level and member id into showParameter. A
        // non-empty result is the reason the add is refused.
        String message = validateOfAdd(dimDy, key, showParameter);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        showParameter.setCustomParam("dimensionName", dimName);
        showParameter.setCustomParam("entityId", entityNumber);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        // Adding a root node is sent as adding a child of the dimension's root member, so the form
        // only ever sees baritemaddsub or baritemaddlevel.
        showParameter.setCustomParam("actionName", "addrootnode".equals(key) || "baritemaddsub".equals(key) ? "baritemaddsub" : "baritemaddlevel");
        showParameter.setCustomParam(DIMENSION_ID, dimensionID);
        showParameter.setCustomParam("pageid", this.getView().getPageId());
        showParameter.setCustomParam("cslscheme", cslSchemeId);
        showParameter.setCustomParam("opType", "new");
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin"), dimName));
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        // Closing the member form rebuilds the tree and clears the search caches.
        CloseCallBack closeCallBack = new CloseCallBack(this, REFRESH_TREE_ENTRY);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private String validateOfAdd(DynamicObject dimDy, String key, BaseShowParameter showParameter) {
        // Returns an empty string when the add may go ahead. Checks stop at the first failure:
        // enabled scheme first, then the root member or the selected row, then the dimension
        // action.
        int level = 0;
        String selectMemberId = null;
        String entityNumber = getPageCache().get(DIM_ENTITY_NAME);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String dimNum = dimDy.getString("number");
        String cslSchemeId = getPageCache().get(CSLSCHEME_ID);
        QFilter cslQf = new QFilter("id", "=", LongUtil.toLong(cslSchemeId));
        DynamicObject cslDy = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable", cslQf.toArray());
        if (cslDy != null && cslDy.getBoolean("isenable")) {
            return ResManager.loadKDString("视图已启用，无法执行该操作。", "DimSchemeDisplayList_10", "fi-bcm-formplugin");
        }
        // A root node is added under the dimension's root member at level 2. That member is found
        // using the dimension number as both dimension and member number.
        if ("addrootnode".equals(key)) {
            level = 2;
            IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, dimNum);
            if (memberNode == IDNumberTreeNode.NotFoundTreeNode){
                return ResManager.loadKDString("所选维度根成员不存在，请联系管理员。", "DimSchemeDisplayList_2", "fi-bcm-formplugin");
            }
            selectMemberId = memberNode.getId().toString();
        } else {
            // Child and sibling adds need exactly one selected row.
            List<Long> selectMembers = getSelectMembers();
            if (selectMembers.size() != 1) {
                return ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin");
            }
            selectMemberId = selectMembers.get(0).toString();
            QFilter qf = new QFilter("model", "=", LongUtil.toLong(modelId));
            qf.and("id", "=", Long.parseLong(selectMemberId));
            String selectedField = "id, number, name, issysmember, isleaf, level, belongscheme, parent.belongscheme";
            DynamicObject memDy = QueryServiceHelper.queryOne(entityNumber, selectedField, qf.toArray());
            if (memDy == null)
                return ResManager.loadKDString("所选成员数据丢失，请联系管理员。", "DimSchemeDisplayList_1", "fi-bcm-formplugin");
            // A child may be added only under a member owned by this scheme, and a sibling only
            // when the selected member's parent is owned by it. Ids are compared as strings.
            if("baritemaddsub".equals(key) && !cslSchemeId.equals(memDy.getString("belongscheme"))) {
                return ResManager.loadKDString("所选成员的所属视图非当前视图，不能新增。", "DimSchemeDisplayList_8", "fi-bcm-formplugin");
            } else if ("baritemaddlevel".equals(key) && !cslSchemeId.equals(memDy.getString("parent.belongscheme"))) {
                return ResManager.loadKDString("所选成员的父级的所属视图非当前视图，不能新增。", "DimSchemeDisplayList_11", "fi-bcm-formplugin");
            }
            if (!AccountMemberUtil.allowAddNew(key, selectMemberId, modelId))
                return "baritemaddsub".equals(key) ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin") :
                        ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin");
            String number = memDy.getString("number");
            boolean isleaf = memDy.getBoolean("isleaf");
            // A level 2 member is a root node of the view, so a sibling of it goes through add
            // root node instead.
            if (memDy.getInt("level") == 2 && "baritemaddlevel".equals(key))
                return ResManager.loadKDString("请点击“新增根节点”进行平行根节点的新增。", "DimSchemeDisplayList_0", "fi-bcm-formplugin");
            if ("baritemaddsub".equals(key)) {
                if ("AuditTrail".equals(dimNum) && isCM() && memDy.getBoolean("issysmember")) {
                    return ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85", "fi-bcm-formplugin");
                }
                // A leaf that already holds multidimensional data cannot get children.
                if (isleaf && DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(
                        modelId), Collections.singletonList(number), dimNum)) {
                    return ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82", "fi-bcm-formplugin");
                }
            }
            // The dimension-specific action has the last say, through checkOpen and then
            // checkAddEnable.
            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimNum, entityNumber, key);
            action.setAppId(this.getView().getFormShowParameter().getAppId());
            String message = action.checkOpen(selectMemberId);
            if (StringUtils.isNotEmpty(message))
                return message;
            message = action.checkAddEnable(number, modelId, dimNum, entityNumber, key, memDy.getString("issysmember"), false);
            if (StringUtils.isNotEmpty(message))
                return message;
            // The level sent to the form is the new member's level: a selected member at level 3
            // gives 4 for a child and 3 for a sibling.
            level = memDy.getInt("level");
            level = "baritemaddsub".equals(key) ? level + 1 : level;
        }
        showParameter.setCustomParam("level", String.valueOf(level));
        showParameter.setCustomParam("id", selectMemberId);
        return "";
    }

    /**
     * 获取选中的成员
     *
     * @return
     */
    private List<Long> getSelectMembers() {
        IDataModel model = this.getModel();
        TreeEntryGrid control = this.getControl(TREE_ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        // Returns an empty list when nothing is selected or the grid has no rows. Selected indexes
        // without a row are skipped, and each remaining row's id is returned in selection order.
        if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0)
            return new ArrayList<>(10);
        return Arrays.stream(selectRows)
                .filter(f -> model.getEntryRowEntity(TREE_ENTRY_ENTITY, f) != null)
                .mapToLong(index -> model.getEntryRowEntity(TREE_ENTRY_ENTITY, index).getLong("id")).boxed().collect(Collectors.toList());
    }

    /**
     * 树形下钻
     *
     * @param memberId
     * @param data
     */
    protected void onhyperLinkClick(long memberId, DynamicObject data, boolean isShare) {
        String dimensionID = getPageCache().get(DIMENSION_ID);
        DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionID));
        if (dimension != null) {
            // The row's longnumber is looked up again in the dimension to get the member's id. If
            // nothing matches, the row's memberid is used.
            long trueId = getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,copyfrom,issysmember,number,belongscheme,cslscheme",
                    new QFilter[]{new QFilter("id", "=", trueId)});
            // A missing member shows an error and writes a failed view log entry.
            if (member == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：%1$s--%2$s。”。",
                        "DimensionDisplayList_126", "fi-bcm-formplugin"), data.getLong("id"), memberId));
                writeOperationLog(DimensionUtil.getOperationView(),
                        data.getString("number"), data.getString("name"), DimensionUtil.getOperationStstusFail());
                return;
            }
            String cslschemeId = getPageCache().get(CSLSCHEME_ID);
            // showMemberView opens the member for editing only if it belongs to this scheme and
            // the page itself is in edit status.
            boolean isCurCsl = cslschemeId.equals(member.getString("belongscheme"));
            String modelId = getPageCache().get("KEY_MODEL_ID");
            String issysmember = member.getString("issysmember");
            DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
            showMemberView(modelId, dimension, member.getString("id"), showType, issysmember, isCurCsl);
            writeOperationLog(DimensionUtil.getOperationView(),
                    data.getString("number"), data.getString("name"), DimensionUtil.getOperationStstusSuccess());
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据错误，找不到对应的维度：%s。", "DimensionDisplayList_229", "fi-bcm-formplugin", new Object[]{dimensionID}));
            writeOperationLog(DimensionUtil.getOperationView(),
                    data.getString("number"), data.getString("name"), DimensionUtil.getOperationStstusFail());
        }
    }

    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        String trueLongNumber = data.getString("longnumber");
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));
        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (loadDy != null)
            return loadDy.getLong("id");
        return memberId;
    }

    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember, boolean isCurCsl) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The page id includes the member id, so each member opens in its own page.
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        // The form opens in edit mode only when this page is in EDIT status and the member belongs
        // to this scheme; otherwise it opens in view mode.
        showParameter.setStatus(status == OperationStatus.EDIT && isCurCsl ? OperationStatus.EDIT : OperationStatus.VIEW);
        showParameter.setCustomParam("cslscheme", getPageCache().get(CSLSCHEME_ID));
        showParameter.setPageId(pageId);
        // Node types other than STORE are marked with the share storage index.
        if (type != DimNodeType.STORE)
            showParameter.setCustomParam("isstorage", StorageTypeEnum.SHARE.index);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam(DIMENSION_ID, dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("nodeId", getPageCache().get(DIMENSION_ID));
        showParameter.setCustomParam("issysmember", issysmember);
        showParameter.setCustomParam("pageItem", "show_tree");
        showParameter.setCustomParam("isCurCsl", String.valueOf(isCurCsl));
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin"), dimension.getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, REFRESH_TREE_ENTRY);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 移除被引用成员
     */
    private void removeRootNode() {
        // Requires exactly one selected row, edit status and a scheme that allows removal, checked
        // in that order.
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持多选。", "DimSchemeDisplayList_17", "fi-bcm-formplugin"));
            return;
        }
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前视图无编辑权限，请联系管理员。", "DimSchemeDisplayList_7", "fi-bcm-formplugin"));
            return;
        }
        String message = isRemoveMember();
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        Long selectMemberId = selectMembers.get(0);
        QFilter qf = new QFilter("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        qf.and("member", "=", selectMemberId);
        String selectFields = "id, member, cslscheme, addtype, member.number, member.name, cslscheme.number, cslscheme.name";
        // The selected member must have a root node record in this scheme.
        DynamicObject rootDy = QueryServiceHelper.queryOne("bcm_cslrootnode", selectFields, qf.toArray());
        if (rootDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("只能移除根节点，请重新选择。", "DimSchemeDisplayList_3", "fi-bcm-formplugin"));
            return;
        }
        // The update runs in a new transaction. Any exception marks it for rollback and is
        // rethrown as KDBizException, so the message, rebuild and log below run only when the
        // transaction closes without error.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                updateCslAndBelongCsl(rootDy);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("移除成功。", "DimSchemeDisplayList_15", "epm-epbs-formplugin"));
        buildMemberTree();
        String dimName = MemberReader.getDimensionDynById(LongUtil.toLong(getPageCache().get(DIMENSION_ID))).getString("name");
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("移除根节点", "DimSchemeDisplayList_19", "fi-bcm-formplugin", "quote");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%1$s维度%2$s（%3$s）视图下的%4$s（%5$s）成员被移除。",
                "DimSchemeDisplayList_21", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(dimName, rootDy.getString("cslscheme.number"), rootDy.getString("cslscheme.name"),
                rootDy.getString("member.number"), rootDy.getString("member.name"), ResultStatusEnum.SUCCESS.getName()));
        writeMultiLangLog(opName, opDes);
    }

    private void updateCslAndBelongCsl(DynamicObject rootDy) {
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        Long cslId = LongUtil.toLong(getPageCache().get(CSLSCHEME_ID));
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        String addtype = rootDy.getString("addtype");
        // Collects the member ids under the root node and matches them to the cached tree nodes.
        Map<Long, Set<Long>> rootId2Nodes = DimensionUtils.getAllMemberNodes(LongUtil.toLong(modelId), LongUtil.toLong(cslId), rootDy.getLong("member"), entityName, true);
        Set<Long> memIds = rootId2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        Set<IDNumberTreeNode> allMemNodes = MemberReader.getAllNodeFromCache(entityName, modelId).values().stream()
                .filter(x -> memIds.contains(x.getId())).collect(Collectors.toSet());
        // Root nodes created in this view (ADD) move to the dimension's default scheme. Quoted
        // ones go back to the scheme of the root member. Nothing happens when no members are
        // found.
        if (rootId2Nodes.size() > 0) {
            if (CslRootAddTypeEnum.ADD.getIndex().equalsIgnoreCase(addtype)) {
                updateCslAndBelongCslOfAddMem(allMemNodes, entityName, modelId, dimId, cslId, rootDy);
            } else {
                updateCslAndBelongCslOfQuoteMem(allMemNodes, entityName, modelId, cslId, rootDy);
            }
        }
    }

    private void updateCslAndBelongCslOfQuoteMem(Set<IDNumberTreeNode> allMemNodes, String entityName, Long modelId, Long cslId, DynamicObject rootDy) {
        // The root member must be among the cached nodes; otherwise an exception ends the removal
        // and the caller's transaction rolls back.
        Optional<IDNumberTreeNode> rootMemNode = allMemNodes.stream().filter(x -> x.getId().longValue() == rootDy.getLong("member")).findFirst();
        if (!rootMemNode.isPresent()) {
            throw new KDBizException("the rootMemNode is not found");
        }
        // rootCslId is the scheme stored on the root member, read from the cached node.
        Long rootCslId = (Long) rootMemNode.get().getProperty("cslscheme.id");
        Set<Long> allChildIds = allMemNodes.stream().map(x -> x.getId()).collect(Collectors.toSet());
        DynamicObject[] results = getallMemberOfStoAndShare(allMemNodes, entityName, modelId);
        List<DynamicObject> updatedDys = new ArrayList<>(32);
        // Subtree members whose cslscheme differs get the root's scheme. Any loaded member owned
        // by this view, whether in the subtree or linked to it by sharing, gets the root's scheme
        // as its owner. Only changed rows are saved, and then the root node record is deleted.
        for (DynamicObject member : results) {
            boolean isUpdate = false;
            if (allChildIds.contains(member.getLong("id")) && !rootCslId.equals(member.getLong("cslscheme.id"))) {
                member.set("cslscheme", rootCslId);
                isUpdate = true;
            }
            if (cslId.equals(member.getLong("belongscheme.id"))) {
                member.set("belongscheme", rootCslId);
                isUpdate = true;
            }
            if (isUpdate)
                updatedDys.add(member);
        }
        SaveServiceHelper.save(updatedDys.toArray(new DynamicObject[]{}));
        QFilter qFilter = new QFilter("id", "=", rootDy.getLong("id"));
        DeleteServiceHelper.delete("bcm_cslrootnode", qFilter.toArray());
    }

    private DynamicObject[] getallMemberOfStoAndShare(Set<IDNumberTreeNode> allMemNodes, String entityName, long modelId) {
        // stoIds holds the stored members of the subtree plus every cached node copied from one of
        // them.
        Set<Long> stoIds = allMemNodes.stream().filter(x -> StorageTypeEnum.SHARE != x.getStorageType()).map(x -> x.getId()).collect(Collectors.toSet());
        stoIds.addAll(MemberReader.getAllNodeFromCache(entityName, modelId).values().stream().filter(x -> stoIds.contains(x.getCopyfromId())).map(x -> x.getId()).collect(Collectors.toSet()));
        // shareIds holds the share members of the subtree plus the members they were copied from.
        Set<Long> shareIds = allMemNodes.stream().filter(x -> StorageTypeEnum.SHARE == x.getStorageType()).map(x -> x.getId()).collect(Collectors.toSet());
        shareIds.addAll(MemberReader.getAllNodeFromCache(entityName, modelId).values().stream().filter(x -> shareIds.contains(x.getId())).map(x -> x.getCopyfromId()).collect(Collectors.toSet()));
        // The union is loaded as full objects with the fields the scheme updates need.
        SetUtils.SetView<Long> view = SetUtils.union(stoIds, shareIds);
        String selectedFields = "id, storagetype, copyfrom, cslscheme, belongscheme";
        QFilter upQf = new QFilter("id", "in", view);
        return BusinessDataServiceHelper.load(entityName, selectedFields, upQf.toArray());
    }

    private void updateCslAndBelongCslOfAddMem(Set<IDNumberTreeNode> allMemNodes, String entityName, long modelId, long dimId, long cslId, DynamicObject rootDy) {
        Set<Long> allChildIds = allMemNodes.stream().map(x -> x.getId()).collect(Collectors.toSet());
        String dimNum = MemberReader.getDimensionDynById(dimId).getString("number");
        QFilter qf = new QFilter("dimension", "=", dimId);
        // The default scheme number is Default + dimension number + Scheme; for example, a
        // dimension numbered Entity gives DefaultEntityScheme. If no such scheme exists, nothing
        // is changed.
        qf.and("number", "=", "Default" + dimNum + "Scheme");
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
        if (defaultScheme != null) {
            long defalutCslID = defaultScheme.getLong("id");
            DynamicObject[] allIds = getallMemberOfStoAndShare(allMemNodes, entityName, modelId);
            String selectedFields = "id, storagetype, copyfrom, cslscheme, belongscheme";
            QFilter upQf = new QFilter("id", "in", Arrays.stream(allIds).map(x -> x.getLong("id")).collect(Collectors.toSet()));
            DynamicObject[] results = BusinessDataServiceHelper.load(entityName, selectedFields, upQf.toArray());
            List<DynamicObject> updatedDys = new ArrayList<>(32);
            // Every subtree member gets the default scheme as cslscheme, and members owned by this
            // view also get it as belongscheme. The root node record is then moved to the default
            // scheme rather than deleted.
            for (DynamicObject member : results) {
                boolean isUpdate = false;
                if (allChildIds.contains(member.getLong("id"))) {
                    member.set("cslscheme", defalutCslID);
                    isUpdate = true;
                }
                if (cslId == member.getLong("belongscheme.id")) {
                    member.set("belongscheme", defalutCslID);
                    isUpdate = true;
                }
                if (isUpdate)
                    updatedDys.add(member);
            }
            SaveServiceHelper.save(updatedDys.toArray(new DynamicObject[]{}));
            QFilter qFilter = new QFilter("id", "=", rootDy.getLong("id"));
            DynamicObject dys = BusinessDataServiceHelper.loadSingle("bcm_cslrootnode", "cslscheme", qFilter.toArray());
            dys.set("cslscheme", defalutCslID);
            SaveServiceHelper.save(new DynamicObject[]{dys});
        }
    }

    /**
     * Returns an empty string when root nodes may be quoted or removed. Otherwise it returns the
     * reason: a missing scheme, an enabled scheme, or the dimension's default scheme (number
     * compared ignoring case).
     */
    private String isRemoveMember() {
        String cslId = getPageCache().get(CSLSCHEME_ID);
        QFilter cslQf = new QFilter("id", "=", LongUtil.toLong(cslId));
        DynamicObject cslDy = QueryServiceHelper.queryOne("bcm_cslscheme", "id, number, isenable", cslQf.toArray());
        if (cslDy == null)
            return ResManager.loadKDString("当前视图不存在，请联系管理员。", "DimSchemeDisplayList_4", "fi-bcm-formplugin");
        if (cslDy.getBoolean("isenable"))
            return ResManager.loadKDString("视图已启用，无法执行该操作。", "DimSchemeDisplayList_10", "fi-bcm-formplugin");
        String dimNum = MemberReader.getDimensionDynById(Long.parseLong(getPageCache().get(DIMENSION_ID))).getString("number");
        if (("Default" + dimNum + "Scheme").equalsIgnoreCase(cslDy.getString("number")))
            return ResManager.loadKDString("默认视图无法移除成员。", "DimSchemeDisplayList_5", "fi-bcm-formplugin");
        return "";
    }

    /**
     * 上移下移功能处理
     * 注意这块的代码只对节点'上移'，'下移'的功能进行的实现
     * 依照数据库字段，直观的操纵界面
     *
     * @param key 区分是：'上移' 和 '下移'
     */
    private void downAndUpMember(String key) {
        int curIndex = getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
        // The model's current row is moved, not the whole selection.
        DynamicObject dot = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, curIndex);
        if (dot == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        String dimNum = MemberReader.getDimensionDynById(LongUtil.toLong(getPageCache().get(DIMENSION_ID))).getString("number");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        long id = dot.getLong("id");
        DimNodeType nodeType = getCurrentRowNodeType();
        if (nodeType == DimNodeType.SHARE_V) {
            this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin"));
            return;
        }

        // A refused or failed move returns without rebuilding.
        boolean isMoved = false;
        if ("moveentryup".equals(key))
            isMoved = moveUpMember(entityName, id);
        else if ("moveentrydown".equals(key))
            isMoved = moveDownMember(entityName, id);
        if (!isMoved)
            return;
        // 如果是上移下移，需要将修改记录表然后刷新视图
        // 刷新树
        buildMemberTree();
        // 清除搜索缓存
        deleteSearchCache();

        // 设置选中项目
        // 获取移动后树项目的id顺序
        DynamicObjectCollection objs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        // The rebuild renumbers rows, so the moved member is found again by its row id and
        // selected.
        List<String> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getString("id"));
        }
        int fo = ids.indexOf(dot.getString("id"));
        TreeEntryGrid tEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        tEntry.selectRows(fo);
        // 成员排序完成之后，更新维度修改时间
        DimMemberSortUtil.upadteDimChangeTime(modelId, 0L, MemberReader.getDimensionIdByNum(modelId, dimNum), "changetime");

        // The model's member caches are dropped locally by model-number prefix, and a clear
        // message is published for the dimension.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNum);
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, dimNum);
    }

    /**
     * 上移
     *
     * @param entityName 维度实体
     * @param id         移动的成员id
     * @return 成功/失败
     */
    protected boolean moveUpMember(String entityName, Long id) {
        DynamicObject currentDy;
        // A member recorded as a root node of this view is ordered through its bcm_cslrootnode
        // record, among this scheme's root nodes. Other members are ordered among siblings with
        // the same parent. In the root case, entityName stays bcm_cslrootnode for the rest of the
        // method, including the log.
        QFilter qFilter = new QFilter("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        qFilter.and("member", "=", id);
        boolean isSecondMem = QueryServiceHelper.exists("bcm_cslrootnode", qFilter.toArray());
        if (isSecondMem) {
            entityName = "bcm_cslrootnode";
            DynamicObject rootDys = QueryServiceHelper.queryOne(entityName, "id", qFilter.toArray());
            currentDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(rootDys.getLong("id")), entityName);
        } else {
            currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
            // Preset members of the change type tree cannot be moved.
            if ("bcm_changetypemembertree".equalsIgnoreCase(entityName) && currentDy.getInt("issysmember") == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("“%s”是预置成员，不允许上移、下移。", "DimensionDisplayList_140", "fi-bcm-formplugin", currentDy.getString("number")));
                return false;
            }
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter1 = new QFilter("model", "=", getModelId());
        if (isSecondMem)
            filter1.and("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        else
            filter1.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter1.and(new QFilter("dseq", "<", seq));
        // Fetches up to two earlier rows, nearest first. The nearest takes the current seq, and
        // the current member takes seq - 1, or 0 when it was the only earlier row. Seq 5 with
        // earlier rows 3 and 1 gives 4 and 5; seq 5 with only row 3 gives 0 and 5.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter1.toArray(), "dseq desc", 2);
        if (docs != null && docs.size() > 0) {
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin"));
                return false;
            }
            changeDy.set("dseq", seq);
            currentDy.set("dseq", docs.size() == 1 ? 0 : seq - 1);
            // The swap and the matching move of share copies share one transaction. On failure it
            // is rolled back, logged and false is returned; the operation log is written only
            // after success.
            TXHandle tx = TX.required();
            try {
                SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
                if (!isSecondMem)
                    DimensionUtils.moveShare(entityName, currentDy, changeDy, getModelId());
            } catch (Exception ex) {
                tx.markRollback();
                log.error("moveUpMember fail." + ThrowableHelper.toString(ex));
                return false;
            } finally {
                tx.close();
            }
            // 保存成员上移的操作日志
            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.UP);
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin"));
            return false;
        }
    }

    /**
     * 下移
     *
     * @param entityName 维度实体
     * @param id         移动的成员id
     * @return 成功/失败
     */
    protected boolean moveDownMember(String entityName, Long id) {
        DynamicObject currentDy;
        QFilter qFilter = new QFilter("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        qFilter.and("member", "=", id);
        boolean isSecondMem = QueryServiceHelper.exists("bcm_cslrootnode", qFilter.toArray());
        if (isSecondMem) {
            entityName = "bcm_cslrootnode";
            DynamicObject rootDys = QueryServiceHelper.queryOne(entityName, "id", qFilter.toArray());
            currentDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(rootDys.getLong("id")), entityName);
        } else {
            currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
            if ("bcm_changetypemembertree".equalsIgnoreCase(entityName) && currentDy.getInt("issysmember") == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("“%s”是预置成员，不允许上移、下移。", "DimensionDisplayList_140", "fi-bcm-formplugin", currentDy.getString("number")));
                return false;
            }
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model", "=", getModelId());
        if (isSecondMem)
            filter.and("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        else
            filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq", ">", seq));
        // Only the nearest later row is fetched. It takes the current seq and the current member
        // takes seq + 1: seq 5 with the next row at 7 gives the next row 5 and the current member
        // 6.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(), "dseq", 1);

        if (docs != null && docs.size() > 0) {
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin"));
                return false;
            }
            changeDy.set("dseq", seq);
            currentDy.set("dseq", seq + 1);
            // As in moveUpMember, the swap and the share move are rolled back together on failure,
            // and false is returned.
            TXHandle tx = TX.required();
            try {
                SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
                if (!isSecondMem)
                    DimensionUtils.moveShare(entityName, currentDy, changeDy, getModelId());
            } catch (Exception ex) {
                tx.markRollback();
                log.error("moveDownMember fail." + ThrowableHelper.toString(ex));
                return false;
            } finally {
                tx.close();
            }
            // 保存成员下移的操作日志
            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.DOWN);
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin"));
            return false;
        }
    }

    private void quoteRootNode() {
        // Quoting is refused for an enabled scheme.
        QFilter cslQf = new QFilter("id", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        DynamicObject cslDy = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable", cslQf.toArray());
        if (cslDy != null && cslDy.getBoolean("isenable")) {
            this.getView().showTipNotification(ResManager.loadKDString("视图已启用，无法执行该操作。", "DimSchemeDisplayList_10", "fi-bcm-formplugin"));
            return;
        }
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        String key = MemberReader.getDimensionNumById(dimId).toLowerCase(Locale.ENGLISH);
        // The picker lists all members of the dimension without shares. The chosen member comes
        // back to this class and reaches saveCslRootNode through the default branch of
        // closedCallBack.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), modelId,
                dimId, key, null, true, SingleF7TypeEnum.CUSTOM);
        f7.setFormId("bcm_singlemember_float");
        Map<String, Object> customData = f7.getCustomData();
        if (MapUtils.isEmpty(customData))
            customData = Maps.newHashMap();
        customData.put("isContainShare", false);
        customData.put("isAll", true);
        f7.setCustomData(customData);
        f7.setF7title(ResManager.loadKDString("成员选择", "DimSchemeDisplayList_6", "fi-bcm-formplugin"));
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }

    /**
     * 保存根成员
     *
     * @param evt
     */
    private void saveCslRootNode(ClosedCallBackEvent evt) {
        DynamicObject memberObj = (DynamicObject) evt.getReturnData();
        if (memberObj != null) {
            Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
            Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
            Long cslId = LongUtil.toLong(getPageCache().get(CSLSCHEME_ID));
            String entityName = getPageCache().get(DIM_ENTITY_NAME);
            long id = memberObj.getLong("id");
            QFilter qf = new QFilter("cslscheme", "=", cslId);
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_cslrootnode", "id, member, dseq", qf.toArray());
            // Collects the picked member's ancestor and descendant ids to compare with this
            // scheme's root members.
            Set<Long> allSuperSubMemIds = DimensionUtils.getallSuperOrSubMems(modelId, entityName, id);
            Set<Long> rootMemIds = dys.stream().map(x -> x.getLong("member")).collect(Collectors.toSet());
            if (rootMemIds.contains(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("该视图下当前选中节点已存在，不能重复选入。", "DimSchemeDisplayList_9", "fi-bcm-formplugin"));
                return;
            }
            // 当前视图已选入该成员的上级或下级时不允许再选入
            if (!Collections.disjoint(allSuperSubMemIds, rootMemIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("该视图下选中节点的上级或下级已被选入，不能重复选入。", "DimSchemeDisplayList_12", "fi-bcm-formplugin"));
                return;
            }
            // The new root node goes after the last one: dseq values 1 and 3 give 4. With no root
            // nodes yet it gets 1.
            int seq = CollectionUtils.isEmpty(dys) ? 1 : new AtomicInteger(Collections.max(dys, Comparator.comparingInt(x -> x.getInt("dseq"))).getInt("dseq")).incrementAndGet();
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(DIM_ENTITY_NAME));
            member.set("id", memberObj.getLong("id"));
            // Only the id is set on a new member object, which is saved as a root node of this
            // scheme with add type 0.
            DimensionUtils.saveCslRootMember(Collections.singletonList(member), modelId, dimId, cslId, seq, "0");
            QFilter qf1 = new QFilter("id", "=", cslId);
            DynamicObject cslDy = QueryServiceHelper.queryOne("bcm_cslscheme", "id, number, name", qf1.toArray());
            if (cslDy != null) {
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("引入根节点", "DimSchemeDisplayList_18", "fi-bcm-formplugin", "quote");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%1$s %2$s”成员被引入到“%3$s %4$s”视图下。", "DimSchemeDisplayList_20", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(memberObj.getString("number"), memberObj.getString("name"), cslDy.getString("number"),
                                cslDy.getString("name"), ResultStatusEnum.SUCCESS.getName()));
                writeMultiLangLog(opName, opDes);
            }
            buildMemberTree();
            deleteSearchCache();
        }
    }

    private void checkIsChoisedSuperOrSubMem(Long modelId, String entityName, long id) {}

    private void setEnable() {
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable", qf.toArray());
        // In view status every editing item, including the more menu, is disabled, and the enabled
        // flag is not cached.
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().setEnable(Boolean.FALSE, "addrootnode", "quoterootnode", "removerootnode",
                    "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemdel", "baritemmove", "baritemap", "baritemmore");
            return;
        }
        // Quote and remove root node are disabled whenever isRemoveMember gives a reason, for
        // example on the default scheme.
        if (StringUtils.isNotEmpty(isRemoveMember())) {
            this.getView().setEnable(Boolean.FALSE, "removerootnode", "quoterootnode");
        }
        if (dy != null) {
            if (dy.getBoolean("isenable")) {
                this.getView().setEnable(Boolean.FALSE, "addrootnode", "quoterootnode", "removerootnode",
                        "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemdel", "baritemmove", "baritemap");
            }
            // The enabled flag is cached as true or false for beforeDoOperation and
            // setStatusOfBaritem. A missing scheme leaves it unset, which both read as false.
            getPageCache().put("isenable", dy.getBoolean("isenable") ? "true" : "false");
        }
    }

    /**
     * 删除
     */
    private void deleteMember() {
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前视图无编辑权限，请联系管理员。", "DimSchemeDisplayList_7", "fi-bcm-formplugin"));
            return;
        }
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        QFilter cslQf = new QFilter("id", "=", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        DynamicObject cslDy = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable", cslQf.toArray());
        if (cslDy != null && cslDy.getBoolean("isenable")) {
            this.getView().showTipNotification(ResManager.loadKDString("视图已启用，无法执行该操作。", "DimSchemeDisplayList_10", "fi-bcm-formplugin"));
            return;
        }

        // OLAP checks run unless the model's isSkipOlapCheck parameter is on.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
        DynamicObject dimObj = MemberReader.getDimensionDynById(dimId);
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        // 1. check validate condition
        DelMembContext ctx = new DelMembContext(modelId, entityName, dimId, dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(getPageCache().get(CSLSCHEME_ID)));
        ctx.setOlapCheck(olapCheck);
        // 2. check member delete
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return;
        }
        // 获取要删除的所有成员ID
        Set<String> list = DimensionUtils.getALLNodeIds(modelId, dimNum, entityName, selectMembers);
        String selectField = "id,number,longnumber,storagetype,name,cslscheme,belongscheme,parent.belongscheme";
        // The entity tree also needs the inner-org flag and the parent storage type for the
        // numbers collected below.
        if ("bcm_entitymembertree".equals(entityName)) {
            selectField += ",isinnerorg,parent.storagetype";
        }
        List<Long> memberIds = LongUtil.toLongList(list);
        QFilter qf = new QFilter("id", "in", memberIds);
        DynamicObjectCollection dys = QueryServiceHelper.query(entityName, selectField, qf.toArray());
        Set<Long> selectMemIdSets = new HashSet<>(selectMembers);
        // Scheme ownership is checked only for the selected members, not for their descendants.
        Set<DynamicObject> memDys = dys.stream().filter(x -> selectMemIdSets.contains(x.getLong("id"))).collect(Collectors.toSet());
        List<String> msg = validateBelongScheme(memDys);
        if (msg.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("顶级成员或非顶级成员%s的父级所属视图非当前视图，无法删除。", "DimSchemeDisplayList_16", "fi-bcm-formplugin", String.join(",", msg)));
            return;
        }
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers =  new ArrayList<>(128);
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());
        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long, String> idNameMap = new HashMap<>(dys.size());
        // Every member goes to the confirm dialog and to the id-name map. For the reference check,
        // non-share numbers are collected; for the entity tree, so are inner companies and derived
        // numbers of members under non-share parents.
        for (DynamicObject dy : dys) {
            // 删除的成员中，所有非共享成员的number
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");

            tipShowDys.add(dy);
            // 收集上级非共享的组织成员
            if ("bcm_entitymembertree".equals(entityName)) {
                if (!StorageTypeEnum.isShare(dy.getString("parent.storagetype"))) {
                    parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
                }
            }
            // 非共享
            if (!StorageTypeEnum.isShare(storageType)) {
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            // 非共享的内部公司成员
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName) && dy.getBoolean("isinnerorg")) {
                internalCompanyMembers.add(number);
            }
        }
        // Reference results of an earlier attempt are dropped first, and the selection is cached
        // for the share delete path.
        clearQuotePageCache();
        getPageCache().put(CURRENT_SELECT_MEMBER, SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        // 不可删除
        if (StringUtils.isNotEmpty(errMsg)) {
            // 跳转至报表信息界面
            if (MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                String deleteRefer = getPageCache().get("delete_refer");
                if (StringUtils.isNotEmpty(deleteRefer))
                    parameter.setCustomParam("delete_refer", deleteRefer);
                parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin"));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
                this.getView().showForm(parameter);
                return;
            } else if (MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())) {
                this.getView().showMessage(ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206", "fi-bcm-formplugin"), errMsg, MessageTypes.Default);
                return;
            }
            this.getView().showTipNotification(errMsg);
            return;
        } else {
            // The full id list is cached for deleteMemberImpl, which runs in a later request after
            // the dialog closes.
            getPageCache().put(ALL_MEMBERS, SerializationUtils.toJsonString(list));
            // The path depends on the node type of the current row: SHARE_E confirms a share
            // delete, SHARE_V is refused, and anything else confirms a stored delete.
            DimNodeType nodeType = getCurrentRowNodeType();
            if (nodeType == DimNodeType.SHARE_E) {
                String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，成员删除后会影响共享成员所在维度树的数据，但是不会删除对应的基本成员及数据，是否继续删除？",
                        "DimensionDisplayList_196", "fi-bcm-formplugin");
                openDimDelTip(tipShowDys, title, "delete_close_share");
                return;
            } else if (nodeType == DimNodeType.SHARE_V) {
                this.getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin"));
                return;
            }

            String title = ResManager.loadKDString("将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，" +
                            "期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                    "DimensionDisplayList_75", "fi-bcm-formplugin");

            openDimDelTip(tipShowDys, title, "delete_close");
        }
    }

    /**
     * Root nodes of this scheme must themselves belong to it; for other members, the parent must
     * belong to it. Each failure adds the number and name. The loop stops once more than ten names
     * are collected, so at most eleven are returned.
     */
    private List<String> validateBelongScheme(Collection<DynamicObject> dys) {
        List<String> msg = new ArrayList<>(10);
        Long cslId = LongUtil.toLong(getPageCache().get(CSLSCHEME_ID));
        DynamicObjectCollection allNodesOfCsl = DimensionUtils.getAllNodeOfCsl(cslId);
        Set<Long> rootMemIds = allNodesOfCsl.stream().map(x -> x.getLong("member.id")).collect(Collectors.toSet());
        for (DynamicObject dy : dys) {
            long id = dy.getLong("id");
            if (rootMemIds.contains(id)) {
                if (cslId != dy.getLong("belongscheme"))
                    msg.add(dy.getString("number") + " " + dy.getString("name"));
            } else {
                if (cslId != dy.getLong("parent.belongscheme"))
                    msg.add(dy.getString("number") + " " + dy.getString("name"));
            }
            if (msg.size() > 10) {
                return msg;
            }
        }
        return msg;
    }

    private void clearQuotePageCache() {
        this.getPageCache().remove("bizRule");
        this.getPageCache().remove("convertDiff");
        this.getPageCache().remove("convertSetting");
    }

    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        // The rows for the dialog are serialized into the msg parameter. The action id decides
        // which delete closedCallBack runs.
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    private void deleteMemberImpl() {
        // Reads the ids cached by deleteMember; with none, the call ends quietly.
        List<String> toDelMembers = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_MEMBERS), List.class);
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
        long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        // The entity name is derived from the dimension number here, not read from the page cache.
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

        Set<Long> deleteMemberIdsForLockScope = new HashSet<>(16);
        // 开启事务
        try (TXHandle tx = TX.required()) {
            // Every step below runs in one transaction. Any Throwable rolls it back and is
            // rethrown as KDBizException with only its message, so nothing is refreshed.
            try {
                // 获取所有要删除的成员
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
                Map<Long, DynamicObject> memberMap = new HashMap<>(docs.size());
                docs.forEach(d -> memberMap.put(d.getLong("id"), d));
                List<String> opDescriptions = new ArrayList<>(16);
                memberMap.forEach((k, obj) -> {
                    String st = obj.getString("storagetype");
                    String parentNumber = obj.getString("parent.number");
                    // 非共享的成员，直接删除
                    if (!StorageTypeEnum.SHARE.index.equals(st)) {
                        memberIds.add(obj.getString("member"));
                        String number = obj.getString("number");
                        String name = obj.getString("name");
                        numbers.add(number);
                        deleteMemberIdsForLockScope.add(k);
                        opDescriptions.add(number + "  " + name);
                        olapNumbers.add(number);
                        if ("bcm_entitymembertree".equals(entityName))
                            olapNumbers.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                        // An account number such as UserdefinedRateUSD maps to
                        // BOYUserdefinedRateUSD, whose YA data is removed. A bare UserdefinedRate
                        // adds nothing.
                        if ("bcm_accountmembertree".equals(entityName)
                                && number.contains("UserdefinedRate")
                                && number.replace("UserdefinedRate", "").length() > 0) {
                            rateAccountNum.add("BOYUserdefinedRate" + number.replace("UserdefinedRate", ""));
                        }
                    } else {
                        // A share entity member under a non-share parent only adds its derived
                        // relation number for the cube drop.
                        if ("bcm_entitymembertree".equals(entityName) && StorageTypeEnum.SHARE.index.equals(st) &&
                                !StorageTypeEnum.SHARE.index.equals(obj.getString("parent.storagetype")))
                            olapNumbers.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                    }
                });
                DimensionUtil.deleteMembers(entityName, memberIds);
                // 删除成员对应的分配数据
                if ("bcm_entitymembertree".equals(getPageCache().get("entity"))) {
                    // Distribution and assignment rows of the deleted ids are removed only when
                    // the page cache key entity holds bcm_entitymembertree.
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
                }

                // 删除成员对应的树节点
                Set<String> lstreeparent = new HashSet<>(16);
                Set<String> memberTreeIds = new HashSet<>(16);
                // Every row in the model with one of the collected numbers is found, including
                // copies that carry the same number. For bcm_userdefinedmembertree the search is
                // also limited to this dimension. Each match adds itself and its descendants to
                // memberTreeIds, and its parent to lstreeparent.
                List<Map<String, String>> allNodes = QueryTreenodeHelper.getallnode(entityName, String.valueOf(dimId), String.valueOf(modelId));
                // 根据编码找出对应的树节点
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("number", "in", numbers);
                if ("bcm_userdefinedmembertree".equals(entityName))
                    filter.and("dimension", "=", dimId);
                DynamicObjectCollection docs2 = QueryServiceHelper.query(entityName, "id,parent,number", filter.toArray());
                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
                docs2.forEach(d -> numberMap.put(d.getString("number"), d));
                for (String number : numbers) {
                    Collection<DynamicObject> dcs = numberMap.get(number);
                    if (dcs == null || dcs.size() == 0)
                        continue;
                    for (DynamicObject obj : dcs) {
                        String treeid = obj.getString("id");
                        String treeparent = obj.getString("parent");
                        lstreeparent.add(treeparent);
                        Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, allNodes, new HashSet<>());
                        memberTreeIds.addAll(setchild);
                    }
                }

                // 删除科目部件中的数据
                DimensionUtils.deleteAccountpart(memberTreeIds.toArray(), entityName);
                // 删除自定义汇率科目对应的YA数据
                DimensionUtil.deleteAccountYA(rateAccountNum, modelNum, dimNum);
                // The delete log is written before the rows are deleted.
                addDimensionChangeLog(memberTreeIds);
                // 删除成员
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), memberTreeIds.toArray());

                // 更新父节点的是否叶节点的状态,和是否动态成员的状态
                for (String ss : lstreeparent) {
                    // Each parent of a deleted node is checked, and those left with no children
                    // become leaves.
                    updateParentIsLeafByParent(modelId, Long.parseLong(ss), entityName);
                }
                // 更新成员权限表
                DimensionUtils.deleteMemberPerm(memberTreeIds, dimId, modelId);
                // 删除维度选择默认值
                QueryDimensionServiceHelper.delectDimensionDefaultValue(memberTreeIds, dimNum, modelId);
                // 分析助手成员
                AnalysisPageServiceHelper.checkAnalysisHelperMember(memberTreeIds);
                // 科目 更新重定向成员
                DimensionUtils.updateRedirectMember(docs, entityName);
                // 更新映射关系表中的数据
                if (AccountMemberUtil.dimMapEntityIds.contains(entityName)) {
                    AccountMemberUtil.updateDimMapMember(memberTreeIds, dimId, modelId);
                }
                // 删除自定义属性中的数据
                DimensionUtils.deleteCustomProValues(modelId, toDelMembers);
                // 删除扩展实体中的数据
                DimensionUtils.deleteExtAssoMember(modelId, toDelMembers);
                // 删除根节点设置
                DimensionUtils.deleteCslRootNode(modelId, dimId, toDelMembers);
                if (opDescriptions.size() > 0) {
                    List<String> op = opDescriptions.stream()
                            .map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94", "fi-bcm-formplugin"), desc))
                            .collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin"), op, getModelId());
                }
                // Lock settings are cleaned up only for dimensions that take part in data locking.
                if (DataLockHelper.getLockDimNumber2FiledMappings(modelId).containsKey(dimNum)) {
                    // 删除时间段设置
                    DataLockHelper.deleteStageSettingNew(modelId, dimId, deleteMemberIdsForLockScope);
                    LockScopeServiceHelper.removeLockDimMember(modelId, dimId, numbers);
                }

                // Cube members are dropped near the end, still inside the transaction.
                if (olapNumbers.size() > 0) {
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, olapNumbers);
                }
                PermClassEntityHelper.deleteEntities(ids, modelId);
                // 更新维度修改时间
                DimMemberSortUtil.upadteDimChangeTime(modelId, 0L, dimId, "changetime");
            } catch (Throwable th) {
                tx.markRollback();
                throw new KDBizException(th.getMessage());
            }
        }
        // 删除成功，刷新树
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin"));
        // Reached only after the transaction closes without error.
        buildMemberTree();
        deleteSearchCache();

    }

    /**
     * 添加成员删除日志
     *
     * @param deleteTreeMember
     */
    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {
        String menberentityid = getPageCache().get(DIM_ENTITY_NAME);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }

    private void updateParentIsLeafByParent(long modelId, Long parentId, String entityName) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "in", parentId));
        // Acts only when no member of the model has this parent and the parent still exists. The
        // parent then becomes a leaf, and a dynamic parent becomes stored, both in the record and
        // in the cube.
        if (!QueryServiceHelper.exists(entityName, filter.toArray()) && QueryServiceHelper.exists(entityName, parentId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            dynamicObject.set("isleaf", 1);
            if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype"))) {
                dynamicObject.set("storagetype", StorageTypeEnum.STORAGE.index);
                OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number"), dynamicObject.getString("dimension.number"),
                        dynamicObject.getString("number"), MemberStorageTypes.Stored);
            }
            SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        }
    }

    /**
     * 删除共享成员
     */
    @SuppressWarnings("unchecked")
    private void deleteMemberImplShare() {
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        String dimensionID = getPageCache().get(DIMENSION_ID);
        Set<String> deleteTreeMember = new HashSet<>(16);// 存储全部要删除的成员ID集合
        Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimensionID, getPageCache().get("KEY_MODEL_ID"));// 获取该维度下所有的树节点
        Set<String> setchild = new HashSet<>(16);
        // setchild holds the nodes that queryChildNodeCopy finds for each cached selection id;
        // each of them is expanded to its descendants below.
        List<Long> nodeIds = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get(CURRENT_SELECT_MEMBER), List.class);
        nodeIds.forEach(nodeId -> setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(), treesMap, new HashSet<>())));
        Set<Long> setParent = new HashSet<>(16);
        // A named transaction. Any Throwable rolls it back and is rethrown as KDBizException, and
        // finally always closes the transaction.
        TXHandle tx = TX.required("bcm_delete_comfirm_share");
        try {
            String modelId = getPageCache().get("KEY_MODEL_ID");
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimNum = getPageCache().get("dimensionNum");
            Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
            List<String> opDescriptions = new ArrayList<>(10);
            for (String s : setchild) {
                deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
                QFilter qf = new QFilter("id", "=", Long.parseLong(s));
                DynamicObject current = QueryServiceHelper.queryOne(entityName, "id,number,name,parent.id,parent.number,parent.storagetype,aggoprt", qf.toArray());
                opDescriptions.add(String.format(ResManager.loadKDString("%1$s  %2$s(共享)", "DimensionDisplayList_93", "fi-bcm-formplugin"),
                        current.getString("number"), current.getString("name")));
                setParent.add(current.getLong("parent.id"));
                String parentNumber = current.getString("parent.number");
                String storageType = current.getString("parent.storagetype");
                // In the entity tree, a node whose parent is not a share also drops its derived
                // relation member from the cube right away.
                if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                    OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, OlapPresetHelper.getDeriveNum(current, parentNumber));
                }
                int aggOprt = current.getInt("aggoprt");
                // Each node is grouped under its parent number with its aggregation operator, so
                // the aggregation factors can be dropped per parent afterwards.
                multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
            }
            if (opDescriptions.size() > 0) {
                opDescriptions = opDescriptions.stream().map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94", "fi-bcm-formplugin"), desc))
                        .collect(Collectors.toList());
                OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin"), opDescriptions, getModelId());
            }
            DimensionUtils.deleteAccountpart(deleteTreeMember.toArray(), entityName);
            addDimensionChangeLog(deleteTreeMember);
            if (DimensionConstant.memberModels.contains(entityName)) {
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(deleteTreeMember))});
                DimensionUtils.updateRedirectMember(docs, entityName);
            }
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());
            // 删除分析助手配置表
            AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);
            for (Long pid : setParent) {
                updateParentIsLeafByParent(getModelId(), pid, entityName);
            }
            DimensionUtils.deleteCslRootNode(Long.parseLong(modelId), Long.parseLong(dimensionID), deleteTreeMember);
            OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
            // 删除自定义属性中的数据
            DimensionUtils.deleteCustomProValues(getModelId(), deleteTreeMember);
        } catch (Throwable th) {
            tx.markRollback();
            throw new KDBizException(th.getMessage());
        } finally {
            tx.close();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin"));
        buildMemberTree();
        deleteSearchCache();
    }

    /**
     * 添加共享成员
     */
    private void addShare() {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String dimId = getPageCache().get(DIMENSION_ID);
        String cslId = getPageCache().get(CSLSCHEME_ID);
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        QFilter qf = new QFilter("id", "=", Long.parseLong(cslId));
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable, nodetype", qf.toArray());
        // A scheme with nodetype 0 is a category and cannot hold shares; an enabled scheme is
        // refused as well.
        if (scheme.getInt("nodetype") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("视图分类无法新增共享。", "DimensionDisplayList_46", "fi-bcm-formplugin"));
            return;
        }
        if (scheme.getBoolean("isenable")) {
            this.getView().showTipNotification(ResManager.loadKDString("视图已启用，无法执行该操作。", "DimSchemeDisplayList_10", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("cslscheme", cslId);
        showParameter.setCustomParam("opType", "new");
        showParameter.setFormId("bcm_sharinglist");
        showParameter.setCustomParam(DIMENSION_ID, dimId);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("memberentity", entityName);
        showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
        showParameter.setCustomParam("dimensionnumber", dimNum);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, REFRESH_TREE_ENTRY);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 维度成员剪切粘贴功能
     */
    private void memberCutAndPaste(String key) {
        List<Long> selectMembers = getSelectMembers();
        // Cut and paste both need exactly one selected row.
        if (checkSelectMember(selectMembers)) {
            return;
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String dimId = getPageCache().get(DIMENSION_ID);
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        String cslId = getPageCache().get(CSLSCHEME_ID);
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        Long selectMemberId = selectMembers.get(0);
        // Cut only records what to move. Paste checks the target and asks for confirmation, and
        // the move itself happens in pasteMember.
        if ("baritemcut".equals(key)) {
            Long schemeId = LongUtil.toLong(cslId);
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", entityName, "", modelId, schemeId);
            String message = action.checkCutOperation(selectMemberId, schemeId);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            String result = checkOpenViewOfCut(LongUtil.toLong(modelId), entityName, selectMemberId, schemeId);
            if (StringUtils.isNotEmpty(result)) {
                this.getView().showTipNotification(result);
                return;
            }
            // The cut list is the selected member first, then all its descendants from the cache.
            List<Long> memberIds = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId).getAllChildren()
                    .stream().map(m -> m.getId()).collect(Collectors.toList());
            memberIds.add(0, selectMemberId);
            // Cut is refused when some share in the model was copied from the selected member's
            // parent.
            IDNumberTreeNode parent = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
            if (QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                    new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index), new QFilter("copyfrom", "=", parent.getParent().getId())})) {
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin"));
                return;
            }
            List<String> numbers = memberIds.stream().map(id -> MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, id).getNumber()).collect(Collectors.toList());
            if (DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(
                    modelId), numbers, dimNum)) {
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员或其下级成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin"));
                return;
            }
            // The ids are stored as a comma list without spaces: [12, 13, 14] becomes 12,13,14.
            getPageCache().put("cutmember", String.valueOf(selectMemberId));
            String idText = memberIds.toString();
            getPageCache().put("allcutmember", idText.substring(1, idText.length() - 1).replace(" ", ""));
            // The cut log is written asynchronously.
            BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT));
        } else if ("baritempaste".equals(key)) {
            IDNumberTreeNode pasteNode = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
            DimemberBaseAction action = new DimemberBaseAction("", "", entityName, "", modelId);
            // The paste target must accept a new child, checked as an add-child action.
            String message = action.checkAddEnable(pasteNode.getNumber(), modelId, dimNum, entityName, "baritemaddsub", "", true);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            message = checkOpenViewOfPaste(LongUtil.toLong(modelId), entityName, selectMemberId, LongUtil.toLong(cslId));
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // A paste without an earlier cut on this page is refused.
            String allMembers = getPageCache().get("allcutmember");
            if (StringUtils.isEmpty(allMembers)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin"));
                return;
            }
            message = action.checkPasteOperation(selectMemberId, allMembers.split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // A leaf target that holds multidimensional data cannot take children.
            if (pasteNode.isLeaf() && DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(
                    modelId), Lists.newArrayList(pasteNode.getNumber()), dimNum)) {
                this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。",
                        "DimensionDisplayList_51", "fi-bcm-formplugin"));
                return;
            }
            // The target id is cached for pasteMember, which runs after the confirmation.
            getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));//将选中的要粘贴到的成员的id放在缓存中

            this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？",
                    "DimensionDisplayList_53", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
        }
    }

    /**
     * 维度成员粘贴时，检查选中的父级是否是当前视图
     */
    private String checkOpenViewOfPaste(Long modelId, String entityName, Long selectMemberId, Long cslId) {
        IDNumberTreeNode memNode = MemberReader.findMemberById(modelId, entityName, selectMemberId);
        // Compares the owning scheme of the target's parent with this scheme. A member or parent
        // not found in the cache passes the check.
        if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode parent = memNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                if (Long.compare((Long) parent.getProperty("belongscheme.id"), cslId) != 0) {
                    return ResManager.loadKDString("选中节点的父级的所属视图不是当前视图，不能剪切。",
                            "DimSchemeDisplayList_13", "epm-epbs-formplugin");
                }
            }
        }
        return "";
    }

    /**
     * 维度成员剪切时，检查父级所属视图及是否为根节点
     *
     * @return
     */
    private String checkOpenViewOfCut(Long modelId, String entityName, Long selectMemberId, Long cslId) {
        IDNumberTreeNode memNode = MemberReader.findMemberById(modelId, entityName, selectMemberId);
        if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode parent = memNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                // A parent with no belongscheme value is not checked.
                if (parent.getProperty("belongscheme.id") != null) {
                    int result = Long.compare(cslId, (Long) parent.getProperty("belongscheme.id"));
                    if (result != 0)
                        return ResManager.loadKDString("选中节点的父级的所属视图不是当前视图，不能剪切。", "DimSchemeDisplayList_13", "epm-epbs-formplugin");
                }
            }
        }
        // A member recorded as a root node in any scheme of the model cannot be cut.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("member", "=", selectMemberId);
        if (QueryServiceHelper.exists("bcm_cslrootnode", qf.toArray())) {
            return ResManager.loadKDString("不能剪切根节点。", "DimSchemeDisplayList_14", "epm-epbs-formplugin");
        }
        return "";
    }

    /**
     * Returns true, after telling the user, when the selection is not exactly one row.
     */
    private boolean checkSelectMember(List<Long> selectMembers) {
        if (selectMembers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return true;
        }
        if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 执行粘贴操作
     *
     * @param entityName 实体类
     * @param modelId    模型id
     * @param cutTree    剪切成员，parent更新为pasteTree
     * @param pasteTree  粘贴树，成员父级
     */
    private void pasteUpdate(String entityName, Long modelId, DynamicObject cutTree, DynamicObject pasteTree) {
        // The old parent's id and number are read before the parent is replaced.
        long cutParentId = cutTree.getLong("parent.id");
        String cutParentNum = cutTree.getString("parent.number");
        String[] members = getPageCache().get("allcutmember").split(",");
        Long[] pks = LongUtil.toLongList(Arrays.asList(members)).toArray(new Long[members.length]);
        // Levels shift by the same amount across the whole subtree. Cutting a level 3 member under
        // a level 4 target puts it at level 5, and its level 4 child becomes 5 + 4 - 3 = 6.
        int oldLevel = cutTree.getInt("level");
        int pasteLevel = pasteTree.getInt("level") + 1;
        cutTree.set("parent", pasteTree);
        cutTree.set("level", pasteTree.getInt("level") + 1);
        // The cut member's longnumber becomes the target's longnumber plus ! and its own number,
        // and it goes after the target's last child.
        cutTree.set("longnumber", pasteTree.getString("longnumber") + '!' + cutTree.getString("number"));
        cutTree.set("dseq", MemberServiceHelper.getMaxSeqByParent(entityName, modelId, pasteTree.getLong("id")) + 1);
        // All cut ids are loaded again. The cut member's own entry is replaced by the updated
        // object, and descendants get a new level, modifier, time and longnumber.
        DynamicObject[] allMembers = BusinessDataServiceHelper.load(pks, cutTree.getDynamicObjectType());
        for (int i = 0; i < allMembers.length; i++) {
            if (allMembers[i].getLong("id") == cutTree.getLong("id")) {
                allMembers[i] = cutTree;
            } else {
                allMembers[i].set("level", pasteLevel + allMembers[i].getInt("level") - oldLevel);
                allMembers[i].set("modifier", RequestContext.get().getCurrUserId());
                allMembers[i].set("modifytime", TimeServiceHelper.now());
                setLongNumber(allMembers[i], cutTree);
            }
        }
        pasteTree.set("isleaf", 0);//新父级不为叶子结点
        List<DynamicObject> saveMembers = new ArrayList<>(16);//需要保存的维度成员
        saveMembers.addAll(Arrays.asList(allMembers));
        saveMembers.add(pasteTree);
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(getPageCache().get(DIMENSION_ID)));
        //判断剪切的成员的原父级成员是否为只有一个子级
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent.id", "=", cutParentId));
        filter.and(new QFilter("id", "!=", cutTree.getLong("id")));
        // If no other child remains under the old parent, it becomes a leaf in the same save.
        if (!QueryServiceHelper.exists(entityName, filter.toArray())) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(cutParentId, entityName);
            parent.set("isleaf", 1);
            saveMembers.add(parent);
        }
        // The save, the cube changes and the dynamic-computing repair share one transaction. Any
        // Throwable rolls it back and is rethrown.
        TXHandle tx = TX.required("bcm_memberPaste");
        try {
            //保存所有维度成员
            SaveServiceHelper.save(saveMembers.toArray(new DynamicObject[0]));
            // 更新Olap中的数据，先删除之前的数据，然后创建对应的维度成员
            if ("bcm_entitymembertree".equals(entityName)) {
                // In the entity tree, the cube's derived relation member moves from the old parent
                // number to the new one.
                OlapServiceHelper.dropDimensionMember(modelNum, dimNum,
                        OlapPresetHelper.getDeriveNum(cutTree, cutParentNum));
                OlapServiceHelper.createMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(cutTree, pasteTree.getString("number")));
            }
            // 按新旧父成员修复多维库的动态计算
            DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, true, Lists.newArrayList(pasteTree.getLong("id"), cutParentId));
            // 更新模板分配缓存
            AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
        } catch (Throwable e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    // 设置长编码数据
    private void setLongNumber(DynamicObject dy, DynamicObject pasteDy) {
        // Swaps the part of a descendant's longnumber before the cut member for the cut member's
        // new prefix. For cut member C moved under X!P (new longnumber X!P!C) and descendant
        // A!B!C!D: afterbasestr is C, the new prefix is X!P!, and the old prefix before !C! is
        // A!B!, giving X!P!C!D. If C is not found, the value is left unchanged.
        String longNumber = dy.getString("longnumber");
        //被粘贴的长编码
        String pasteLongNumber = pasteDy.getString("longnumber");
        int index = pasteLongNumber.lastIndexOf('!');
        String afterbasestr = pasteLongNumber.substring(index + 1);
        String pasteParentPrefix = pasteLongNumber.substring(0, index + 1);
        int index2 = longNumber.lastIndexOf('!' + afterbasestr + '!');
        if (index2 < 0) {
            index2 = longNumber.lastIndexOf('!' + afterbasestr);
        }
        if (index2 < 0)
            return;
        String cutPrefix = longNumber.substring(0, index2 + 1);
        pasteLongNumber = longNumber.replace(cutPrefix, pasteParentPrefix);
        dy.set("longnumber", pasteLongNumber);
    }

    private void pasteMember() {
        long cutMemberId = LongUtil.toLong(getPageCache().get("cutmember"));
        long selectedPasteId = LongUtil.toLong(getPageCache().get("selectedpasteId"));
        long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        // Both members are loaded in full for the update, and the logs are written before the
        // move.
        DynamicObject cutMember = BusinessDataServiceHelper.loadSingle(cutMemberId, entityName);
        DynamicObject pasteMember = BusinessDataServiceHelper.loadSingle(selectedPasteId, entityName);
        writePasteOpLog(cutMember, pasteMember);
        SaveDimMemberHelper.savePasteMemberOperateLog(cutMember, pasteMember);

        pasteUpdate(entityName, modelId, cutMember, pasteMember);
        // 将共享节点结构强制同步
        ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimId);
        buildMemberTree();

        // Clearing the cut keys means a second paste needs a new cut.
        getPageCache().put("cutmember", null);
        getPageCache().put("allcutmember", null);
        deleteSearchCache();
        DimMemberSortUtil.upadteDimChangeTime(modelId, 0L, dimId, "changetime"); //更新维度修改时间
    }

    protected void writePasteOpLog(DynamicObject cutMember, DynamicObject pasteMember) {
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("粘贴", "DimensionDisplayList_228", "fi-bcm-formplugin", "paste");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%1$s %2$s”%3$s到“%4$s %5$s”下级，%6$s%7$s。",
                "DimensionDisplayList_189", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(cutMember.getString("number"), cutMember.getString("name"),
                OpItemEnum.PASTE.getName(), pasteMember.getString("number"), pasteMember.getString("name"), OpItemEnum.PASTE.getName(), ResultStatusEnum.SUCCESS.getName()));
        writeMultiLangLog(opName, opDes);
    }

    private void sychDimMember() {
        // Opens the dimension member sync form in a tab for the current dimension.
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        formShow.setCustomParam("dimension", getPageCache().get(DIMENSION_ID));
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShow);
        this.getView().showForm(formShow);
    }

    private void sycnDyComputingMember() {
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        String clickKey = "barsycnbymember";
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject member = DimensionUtils.getSelectMember(TREE_ENTRY_ENTITY, getView());
        if (member == null)
            return;
        // A leaf asks with action id barsycnbymemberleaf; a non-leaf, or a member missing from the
        // cache, asks with barsycnbymember.
        IDNumberTreeNode memNode = MemberReader.findMemberById(modelId, entityName, member.getLong("id"));
        if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
            clickKey = memNode.isLeaf() ? "barsycnbymemberleaf" : "barsycnbymember";
        }
        String msg = String.format(ResManager.loadKDString("是否同步“%1$s”的动态计算？", "DimensionDisplayList_19", "fi-bcm-formplugin"),
                (memNode != IDNumberTreeNode.NotFoundTreeNode ? memNode.getNumber() : null) + "|" + (memNode != IDNumberTreeNode.NotFoundTreeNode ? memNode.getNumber() : null));
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener(clickKey, this));
    }

    /**
     * 同步成员动态计算
     */
    private void repairMemberAggFactor(boolean isAll) {
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimId);
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        List<Long> parentIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        // The selected member is the only parent repaired, and its name starts the success
        // message.
        DynamicObject member = DimensionUtils.getSelectMember(TREE_ENTRY_ENTITY, getView());
        if (member != null) {
            parentIds.add(member.getLong("id"));
            sb.append(member.getString("name"));
        }
        // A distributed lock per model and dimension keeps two syncs apart. If it is not acquired
        // within one second, the user is told a sync is running and nothing is repaired. The lock
        // is released in finally and its handle closed by try-with-resources.
        try (DLock lock = DLock.create("fi/bcm/DimensionDisplayList/SynchronousDynamicComputing/"
                + modelNum + "/" + dimNum)) {
            if (lock.tryLock(1000L)) {
                try {
                    DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, isAll, parentIds);
                    sb.append(ResManager.loadKDString("同步成功。", "DimensionDisplayList_103", "fi-bcm-formplugin"));
                    this.getView().showSuccessNotification(sb.toString());
                    OperationLogUtil.writeOperationLog(DimensionUtil.getOperationSynchronousDynamicComputing(),
                            ResManager.loadKDString("同步动态计算成功。", "DimensionDisplayList_104", "fi-bcm-formplugin"),
                            getModelId(), entityName);
                } finally {
                    lock.unlock();
                }
            } else {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s正在同步动态计算。", "DimensionDisplayList_221", "fi-bcm-formplugin"), RequestContext.get().getUserName()));
            }
        }
    }

    private void barexportcc() {
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        String dimId = getPageCache().get(DIMENSION_ID);
        String cslId = getPageCache().get(CSLSCHEME_ID);
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        String entityNameImp = "";
        //查询预制版本的导入模板的ID
        Optional<DimensionExportTemEnum> dimExpTemEnumOp = DimensionExportTemEnum.getTmpNumberByEntityName(entityName);
        List<Object> pkIds = getTemId(dimExpTemEnumOp, entityName);
        if (pkIds == null || pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin"));
            return;
        } else {
            entityNameImp = dimExpTemEnumOp.get().getBizObject();

        }
        // Exports the selected rows, or the whole scheme when none are selected, using the first
        // matching template.
        List<Long> selectTreeNode = getSelectTreeNodeID(modelId, LongUtil.toLong(cslId), entityName);
        exportMembers(modelId, cslId, entityNameImp, entityName, selectTreeNode, (long) pkIds.get(0), dimId);
        DynamicObjectCollection datas = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        // The export log is written only when the grid holds rows.
        if (datas == null || datas.isEmpty())
            return;
        OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin"), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin"), modelId);
    }

    /**
     * Returns null when the entity has no template enum; otherwise the primary keys of import
     * templates with that number, without a limit.
     */
    private List<Object> getTemId(Optional<DimensionExportTemEnum> dimExpTemEnumOp, String entityName) {
        if (dimExpTemEnumOp.isPresent()) {
            QFBuilder qf = new QFBuilder("number", "=", dimExpTemEnumOp.get().getTmpNumber());
            return QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qf.toArray(), "", -1);
        }
        return null;
    }

    private List<Long> getSelectTreeNodeID(Long modeId, Long cslId, String entityName) {
        // 选中的维度id集合
        List<Long> dynamicIds = new ArrayList<>(16);
        TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRY_ENTITY);
        int[] selectRows = treeEntryGrid.getSelectRows();
        // Selected rows give their ids. With no selection, every member id of the scheme is used.
        if (selectRows.length > 0) {
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, i);
                if (entryRowEntity != null) {
                    long id = entryRowEntity.getLong("id");
                    dynamicIds.add(id);
                }
            }
        } else {
            Map<Long, Set<Long>> allMemberNodes = DimensionUtils.getAllMemberNodes(modeId, cslId, 0L, entityName, true);
            if (allMemberNodes != null && allMemberNodes.size() > 0) {
                dynamicIds.addAll(allMemberNodes.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
            }
        }
        return dynamicIds;
    }

    private void exportMembers(long modelId, String schemeId, String entityNameImp, String entityName, List<Long> selectTreeNode, long tmpId, String focusNodeId) {
        FormView formView = (FormView) this.getView();
        String routeAppId = formView.getFormShowParameter().getServiceAppId();
        Map<String, Object> outputParams = new HashMap<>();
        outputParams.put("modelId", modelId);
        outputParams.put("dimId", Long.parseLong(focusNodeId));
        outputParams.put("schemeId", schemeId);
        outputParams.put("selectData", selectTreeNode);
        ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
        exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
        String url = null;
        // An IOException from the export is wrapped in KDBizException, and a non-empty URL is
        // downloaded.
        try {
            url = exportExecuteStrategyContext.export(routeAppId, tmpId, entityNameImp, entityName, outputParams);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ""));
        }
        if (StringUtils.isNotEmpty(url)) {
            downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
        }
    }

    private void barimportcc() {
        String entityName = getPageCache().get(DIM_ENTITY_NAME);
        Long dimId = LongUtil.toLong(getPageCache().get(DIMENSION_ID));
        DynamicObject selectDimension = MemberReader.getDimensionDynById(dimId);
        //选择系统导入模板
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        // The import form runs one plugin, chosen by the member entity, with the model id
        // attached.
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", DimensionUtils.getPluginClassName(entityName));
        plugin.put("Enabled", true);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);
        // The import bill form id is the entity name with tree replaced by imp; for example,
        // bcm_entitymembertree gives bcm_entitymemberimp.
        showParameter.setCustomParam("BillFormId", entityName.replaceAll("tree", "imp"));
        showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
        showParameter.setCustomParam("ServiceAppId", getBizAppId());
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.setCustomParam(DIMENSION_ID, dimId);
        showParameter.setCustomParam("cslscheme", LongUtil.toLong(getPageCache().get(CSLSCHEME_ID)));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(this.getBizAppId()).getOIndex());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport", "1");
        showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
        showParameter.setCustomParam("CheckRightAppId", getView().getFormShowParameter().getAppId());
        // Its close callback id, isfileimport, has no case of its own in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        this.getView().showForm(showParameter);
    }

    /**
     * 依据用户配置，设置显示维度关联关系列
     * 如果用户未配置，则仍取系统预置
     *
     * @param showpro 系统预置显示列
     * @return 初始化需显示的列
     */
    private Set<String> setVisibleFieldByUserConfig(DimNewShowPropertyEnum showpro) {
        // The user's grid setting is a JSON array of objects with fieldKey and hide, and every
        // field marked hidden is removed from the preset set. For example, a preset of {a, b, c}
        // with b hidden gives {a, c}. With no saved setting, the preset set is returned whole.
        Set<String> allFields = Sets.newHashSet(showpro.getShowlist());
        IFormView formView = this.getView();
        FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
        UserConfig gridConfig = service.loadUserConfig(UserConfigUtils.buildUserConfigKey(formView.getEntityId(), TREE_ENTRY_ENTITY));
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

}
