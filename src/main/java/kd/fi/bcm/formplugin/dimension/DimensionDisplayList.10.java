package kd.fi.bcm.formplugin.dimension;
import com.google.common.cache.Cache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    //维度成员搜索刷新操作key
    protected static String dimenMemRefreshKey="memresearch";
    protected static String dimensionCacheKey="select";
    protected static String memberformCacheKey="memberformCache";
    /**
     * Writes one modify-log row per selected row against the model's Currency dimension. Any
     * failure, including a model with no Currency dimension (queryOne then returns null), is only
     * logged, so the caller is never interrupted and no rows are written.
     */
    private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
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

    public enum EnumTime {
        A, B, C, D, E
    }
    // 首次调用返回B，之后返回A
    private EnumTime getTimer() {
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

        if(!key.equals("bdcurrency")) {
            super.beforeF7Select(e);
        }

        // The currency picker lists only records with status "C". The close callback is keyed by
        // the property name so the close handler can tell this picker apart.
        if (key.equals("bdcurrency")) {
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            CloseCallBack callBack = new CloseCallBack(this, key);
            e.getFormShowParameter().setCloseCallBack(callBack);
        }

        if("model".equals(key)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // In an RPT application the model picker is limited to models whose report type is RPT
            // or PUB.
            if(ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
                QFilter qf= new QFilter("ReportType", "in", new String[]{ ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
                param.getListFilterParameter().setFilter(qf);
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        DynamicObject selectMember = getModel().getEntryRowEntity("treeentryentity", event.getRowIndex());
        if (selectMember == null) {
            return;
        }
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);

        String parentNumber = "";
        // Long numbers are "!"-separated root-to-member paths, so the parent is the second-to-last
        // segment. For example, "Entity!A!B" gives parent "A", and a one-segment path leaves it
        // empty.
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(event, memberid, selectMember, parentNumber, isShare);
    }

    protected void onhyperLinkClick(HyperLinkClickEvent event, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        doCheckPermission("bcm_dimensionmanager","4715a0df000000ac", getModelId(), getBizAppId());
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "id,membermodel,name,number,opendimview";
        QFilter filter = new QFilter("id", "=",LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);

        if (dimension != null) {
            // Maps the tree row to the id of the member record the form will open.
            long trueId = getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,"
                    + "storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
            // A missing member is shown as an error and logged as a failed view before returning.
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
            // Rows with the share storage type open as SHARE_E; all others open as STORE.
            DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
            showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
        }
        writeOperationLog(DimensionUtil.getOperationView(), data.getString("number"),data.getString("name"), DimensionUtil.getOperationStstusSuccess());
    }

    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");

        // IC members take the row's member id directly, with no long-number lookup.
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        }

        String trueLongNumber = data.getString("longnumber");

        // Entity member long numbers are looked up with the "Entity" root first. A row path such
        // as "A!B" is searched as "Entity!A!B", and a path already starting with "Entity" is left
        // as is.
        if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber)) {
            String startNumber = trueLongNumber.split("!")[0];
            if (!"Entity".equalsIgnoreCase(startNumber)) {
                trueLongNumber = "Entity" + "!" + trueLongNumber;
            }
        }
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));

        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        // If no member matches the long number within this dimension, the row's own member id is
        // used.
        if (loadDy != null) {
            return loadDy.getLong("id");
        } else {
            return memberId;
        }
    }

    // 打开二级成员管理
    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember) {
        // The member id is part of the page id, so each member opens in its own tab and reopening
        // a member reuses its page id.
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        // The member form is read-only for SHARE_V nodes or when the default rate scheme is
        // focused in the Entity dimension; otherwise it opens for editing.
        if (type == DimNodeType.SHARE_V || this.isSelectDefaultRateScheme(dimension.getString("number"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        String entityName = dimension.getString("membermodel");
        //实体维
        if (entityName.equals("bcm_entitymembertree")) {
            String entityDimesion = this.getPageCache().get("csltreenodeclick");
            // In an RPT application the model's default scheme replaces the clicked scheme node.
            if (this.isRPT()) {
                entityDimesion = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", entityDimesion);
        } else if (DimensionUtils.isOpenDimView(dimension.getLong("id"))) {
            // The member's own scheme is used when it has one; otherwise the clicked scheme node
            // is used.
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
        // The close callback key lets the list refresh its member search when the form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = (TreeView) this.getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            // The focused scheme node is matched by its display text against the DefaultRate name.
            if (focusNode != null && focusNode.size() > 0 && CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"))) {
                return true;
            }
        }

        return false;
    }
    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        // The key covers only the entity name and model. Whichever call loads it first decides the
        // fields and filters behind the collection that later calls with the same key receive.
        String key = "MemberSearch" + "_" + entityName + "_" + modelId;
        DynamicObjectCollection memberInfos = (DynamicObjectCollection) GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> {
            return QueryServiceHelper.query(entityName, fields, filters,"level,dseq");
        });

        return memberInfos;
    }
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        TreeView tree = (TreeView) this.getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        Long dimensionId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        if (state.getFocusNode() != null) {
            dimensionId = LongUtil.toLong(state.getFocusNode().get("id").toString());
        }

        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));

        // A model id of 0 means no model is set, and the search stops with a tip.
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

        if (displayCslOfHir) {
            if (focusNode == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织视图。",
                        "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            Object parentid = focusNode.get("parentid");
            // A non-empty parent id means the focused scheme node is below the root, so the search
            // is built from that scheme's hierarchy. The root node uses the plain member list.
            if (parentid != null && !StringUtils.isEmpty(parentid.toString())) {
                dimensionMemberSearch = this.getDimMemberSearchOfHie(modelId, dimensionId, LongUtil.toLong(focusNode.get("id")), entityName, searchContent);
            } else {
                dimensionMemberSearch = this.getDimMemberSearchOfNoHie(modelId, dimensionId, entityName, searchContent);
            }
        } else
            dimensionMemberSearch = this.getDimMemberSearchOfNoHie(modelId, dimensionId, entityName, searchContent);

        // A null search means no hierarchy nodes were found or building the search failed; both
        // cases have already been handled.
        if (dimensionMemberSearch == null)
            return;

        // This key is put into the thread cache by the getDimMemberSearch method that just ran. It
        // identifies the stored current-match index for this search.
        String searchKey = ThreadCache.get("SEARCH_MEMBER_KEY") == null ? "" : ThreadCache.get("SEARCH_MEMBER_KEY").toString();
        //维度变了 清空当前index
        if ("true".equals(getPageCache().get("dimensionChange"))) {
            SearchCacheManager.clearCurrentIndexCache(getPageCache());
        }
        Pair<String, Integer> setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType, SearchCacheManager.getCurrentIndex(searchKey, getPageCache()));
        //设置匹配查询index
        SearchCacheManager.cacheCurrentIndex(searchKey, (Integer) setResult.p2, getPageCache());
        if (StringUtils.isNotEmpty((String) setResult.p1)) {
            getView().showTipNotification((String) setResult.p1);
            return;
        }
        // Repeats the branch choice above, so doSearch is told whether the plain (non-hierarchy)
        // list was used.
        boolean flag = displayCslOfHir && focusNode.get("parentid") != null && !StringUtils.isEmpty(focusNode.get("parentid").toString());
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), this.getProperties(entityName, null), "treeentryentity", !flag, (Integer) setResult.p2);

        // A negative row index means no row matched.
        if (focusRowIndex < 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), "treeentryentity", focusRowIndex);
        // The dimension-change flag is reset only after a match is found and expanded.
        getPageCache().put("dimensionChange", "false");
    }

    private DimensionMemberSearch getDimMemberSearchOfHie(Long modelId, Long dimensionId, Long cslId, String entityName, String searchContent) {
        // Builds the candidate set as the union of node ids across all roots of the scheme.
        // Level-1 members are always added through the "or" filter.
        Map<Long, Set<Long>> rootId2Nodes = DimensionUtils.getAllMemberNodes(modelId, cslId, 0L, entityName, true);
        if (rootId2Nodes.size() == 0)
            return null;
        Set<Long> ids = new HashSet<>(16);

        rootId2Nodes.values().stream().forEach(r -> ids.addAll(r));
        QFilter filter = new QFilter("model", "=", modelId);

        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));
        filter.and(new QFilter("id", "in", ids).or("level", "=", 1));
        // 获取数据
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject members[] = this.getAllMembersByCache(modelId, entityName, selectMemberFields, filter.toArray()).toArray(new DynamicObject[0]);
        List<String> properties = getProperties(entityName, null);
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        String searchText = this.getPageCache().get("searchText");
        String searchKey = this.getModelId() + dimensionId.longValue() + searchText;
        // Must be set before returning; the caller reads it back at the same point in the thread
        // to key the match index.
        ThreadCache.put("SEARCH_MEMBER_KEY", searchKey);
        try {
            // The search object is built only on a cache miss for this key. Any failure is logged
            // and returned as null.
            return dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearchOfHie(Arrays.asList(members), properties, searchContent, rootId2Nodes));
        } catch (Exception e) {
            // 查询异常
            log.error("dimension search error." + ThrowableHelper.toString(e));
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
            // Only entity members with no business expiry date are searched.
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
            TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
            // For the entity tree the focused scheme node is added to the key, so each scheme
            // keeps its own cached search.
            searchKey = searchKey + cslTree.getTreeState().getFocusNodeId();
            if (this.isRPT()) {
                // In an RPT application only members of the default scheme are searched, plus the
                // member numbered Entity.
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
            return dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearch(members, properties, searchContent,getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            // 查询异常
            log.error("dimension search error." + ThrowableHelper.toString(e));
            return null;
        }
    }


    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText,String formId) {
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchText,formId);
    }

    private DimensionMemberSearch createDimensionMemberSearchOfHie(List<DynamicObject> members, List<String> properties, String searchText, Map<Long, Set<Long>> rootId2Nodes) {
        return new DimensionMemberSearch(members, properties, searchText, rootId2Nodes);
    }
}
