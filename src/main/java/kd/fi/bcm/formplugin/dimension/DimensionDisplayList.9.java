package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;

/**
 * List plugin for dimensions and their members. closedCallBack dispatches on the action id of the
 * form that closed, and the "pageItem" page-cache value picks which member view ("show_table",
 * "tree_table" or the tree view) is rebuilt.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    /**
     * Page-cache and callback keys. dimensionCacheKey holds the selected dimension id;
     * memberformCacheKey holds the member entity name.
     */
    protected static String dimenRefreshKey = "research";

    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * 时间枚举常量
     */
    public enum EnumTime {
        A, B, C, D, E;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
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
                // Null return data counts as empty, so anything other than "addNew" takes the edit
                // path.
                String returnData = closedCallBackEvent.getReturnData() == null ? "" : closedCallBackEvent.getReturnData().toString();
                if ("addNew".equals(returnData)) {//新增维度返回需要做的加载
                    // EnumTime.C reloads after adding a dimension. EnumTime.E is used after an
                    // edit or delete.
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

                // Must run before the reads of memberformCacheKey and dimensionCacheKey below,
                // because the member editor can return a different entity name or dimension id,
                // and everything after this line uses the cached values.
                updatePageCache(closedCallBackEvent);
                TreeView tree = getView().getControl("treeviewap");
                tree.deleteAllNodes();
                searchDimension(EnumTime.E, null);
                String memberId = this.getPageCache().get(memberformCacheKey);
                // The outer branch matches the action id ignoring case, but this test is exact. An
                // exact "memresearch" always refreshes; any other casing refreshes only when the
                // return data equals the cached member entity name.
                if (dimenMemRefreshKey.equals(closedCallBackEvent.getActionId())
                        || (closedCallBackEvent.getReturnData() != null && memberId.equals(closedCallBackEvent.getReturnData().toString()))) {
                    refreshMembers();
                }
                DynamicObject selectDimensionDynamicObject = getDimension();
                if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
                    TreeEntryGrid control = this.getControl("treeentryentity");
                    int[] selectRows = control.getSelectRows();
                    // Only a single selected row in a non-empty grid is checked. A shared-virtual
                    // node row in the Entity dimension keeps editing disabled.
                    if (selectRows.length == 1 && control.getEntryData().getEndIndex()!=0) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
                        if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
                            editEnable(false);
                        }
                    }
                }
                String dimensionID = getPageCache().get(dimensionCacheKey);
                String modelID = getPageCache().get("KEY_MODEL_ID");
                // The scheme id stays 0 except for the entity member tree. There RPT uses the
                // scheme numbered "DefaultScheme" and CM uses the cached clicked consolidation
                // tree node id.
                Long cslschemeId = 0L;
                if ("bcm_entitymembertree".equals(memberId)){
                    if (isRPT()){
                        QFilter qf = new QFilter("number","=","DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                        cslschemeId = dynamicObject.getLong("id");
                    }else if (isCM()){
                        cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }
                // Long.parseLong throws if the model or dimension id is missing from the page
                // cache.
                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelID),cslschemeId,Long.parseLong(dimensionID),"changetime");

            }
        } else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Every currency member and its process member are created in one transaction. Any
            // Throwable rolls back and is rethrown, so refreshMembers runs only on success.
            TXHandle tx = TX.required("bcm_CYImp");
            try {
                ListSelectedRowCollection returnData1 = (ListSelectedRowCollection) returnData;
                List<ListSelectedRow> collect = returnData1.stream().collect(Collectors.toList());
                List<String> opDescriotions = new ArrayList<>();
                for (ListSelectedRow bdCY : collect) {
                    DynamicObject curr = DimensionServiceHelper.createCurrencyMember(this.getModelId(), ((DynamicObject) this.getModel().getValue("model")).getString("number"), bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
                    // A null result means no member was created, so no process member is made and
                    // no log line is added for that row.
                    if (curr != null) {
                        DimensionServiceHelper.createProcessMember(this.getModelId(), curr, ((DynamicObject) this.getModel().getValue("model")).getString("number"), this.getClass().getName());
                        curr.set("dimension.number", "Currency");
                        opDescriotions.add(curr.getString("number") + "  " + curr.getString("name"));
                    }
                }
                batchCurrencyModifyLog(returnData1);

                // The operation log is written only when at least one currency member was created.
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
            if (closedCallBackEvent.getReturnData() != null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionreport");
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
                // When "delete_refer" is cached, the form id set above is replaced by the member
                // reference report. The method returns before the caption and rule parameters are
                // set.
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
            // The force-delete flag is reset on this thread before deleting.
            ThreadCache.put("isDeleteForce", false);
            deleteMemberImpl();
            getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
            String entityName = (String) this.getPageCache().get(memberformCacheKey);
            long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
            long dimensionID = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
            // After the delete, the shared-node structure is resynced. Permission-class entities
            // for the deleted ids are then removed; "allMembers" holds those ids as strings, which
            // are converted to Long.
            ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimensionID);
            List<String> list = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get("allMembers"), List.class);//被删除成员的id
            List<Long> listLong = list.stream().map(Long::valueOf).collect(Collectors.toList());
            PermClassEntityHelper.deleteEntities(listLong, modelId);
        } else if (("delete_close_share").equals(closedCallBackEvent.getActionId())
                && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
            // 删除确认弹出框，弹出确认后执行的操作
            String entityName = (String) this.getPageCache().get(memberformCacheKey);
            String dimensionID = getPageCache().get(dimensionCacheKey);
            // Collects the selected node ids plus their shared copies from the full node map of
            // the current dimension.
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
                // Each selected node adds itself and all its descendants to the delete set. Its
                // parent id is kept so leaf flags can be recalculated after the delete.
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
                    // Only for entity members under a non-shared parent: the derived parent-child
                    // member is removed from the lock scope and dropped from OLAP.
                    if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                        String parent_children = OlapPresetHelper.getDeriveNum(current, parentNumber);
                        Set<String> deleteMemberNumbers = new HashSet<>(16);
                        deleteMemberNumbers.add(parent_children);
                        LockScopeServiceHelper.removeOrgToLockScope(Long.parseLong(modelId), deleteMemberNumbers);
                        OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, parent_children);
                    }
                    int aggOprt = current.getInt("aggoprt");
                    // Groups the deleted member numbers with their aggregation operator under the
                    // parent number, e.g. parent "P" maps to [("A",1),("B",1)], for one
                    // batchDropAggFactor call.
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

                if (DimensionConstant.memberModels.contains(entityName)) {
                    String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                    // This query has to run before DeleteServiceHelper.delete, because it reads
                    // the very rows that are about to be removed.
                    DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(deleteTreeMember))});
                    DimensionUtils.updateRedirectMember(docs, entityName);
                }
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());
                AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);

                // Runs after the rows are deleted, once per distinct parent.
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
            // Cached search state and the tree are cleared before the dimension tree and members
            // are reloaded.
            deleteSearchCache();
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
            searchDimension(EnumTime.E, null);
            refreshMembers();

        } else if (closedCallBackEvent.getActionId().equals("addNewDim")) {
            String dimChoice = (String) closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }
            // Choice "2" opens the extension dimension editor; a model may hold only one extension
            // dimension. Any other choice goes to the new-dimension confirmation.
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
                    // Uses dimenRefreshKey so this list reloads when the editor closes. The
                    // editor's return data decides between the add and edit paths.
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
            // Stored before building, so later refresh callbacks rebuild the same view.
            this.getPageCache().put("pageItem", dimChoice);
            this.buildMembersData(dimension);
        } else if ("custom_pro_imp_cb".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Return data is cast to Boolean; the notification shows only on true.
            if (returnData != null && (Boolean) closedCallBackEvent.getReturnData()) {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功", "DimensionDisplayList_219", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Return data must be null or a string map. The cache changes only when the flag is
     * "member_edit" and the entity name or dimension id differs from the cached one.
     */
    private void updatePageCache(ClosedCallBackEvent closedCallBackEvent) {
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
}
