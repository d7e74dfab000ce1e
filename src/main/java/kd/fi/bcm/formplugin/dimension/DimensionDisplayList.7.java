package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    /**
     * Page cache keys. The dimension key holds the selected dimension id, and the member form key
     * holds the member tree entity name.
     */
    protected static String dimenRefreshKey = "research";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";
    private static final String[] number = {"Entity", "Account", "Currency", "Scenario"};

    public static enum EnumTime {
        A, B, C, D, E
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();

        if ("paste_comfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                long cutMemberId = LongUtil.toLong(getPageCache().get("cutmember"));
                long selectedPasteId = LongUtil.toLong(getPageCache().get("selectedpasteId"));
                long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
                long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
                String entityName = getPageCache().get(memberformCacheKey);

                // Both members are loaded before pasteUpdate, so the two log writes below record
                // the positions from before the paste.
                DynamicObject cutMember = BusinessDataServiceHelper.loadSingle(cutMemberId, entityName);
                DynamicObject pasteMember = BusinessDataServiceHelper.loadSingle(selectedPasteId, entityName);

                writePasteOpLog(cutMember, pasteMember);
                // 记录操作描述
                SaveDimMemberHelper.savePasteMemberOperateLog(cutMember, pasteMember);
                pasteUpdate(entityName, modelId, cutMember, pasteMember);

                // 重新同步共享节点结构
                ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimId);

                refreshMembers();

                // Clearing the cut member stops a later paste from moving the same member again.
                getPageCache().put("cutmember", null);
                getPageCache().put("allcutmember", null);
                deleteSearchCache();

                // The scheme id stays 0 for dimensions other than entity, and also for entity when
                // neither isRPT nor isCM holds.
                Long schemeId = 0L;
                if ("bcm_entitymembertree".equals(entityName)) {// 实体
                    if (isRPT()) {
                        QFilter scheme = new QFilter("number", QCP.equals, "DefaultScheme");
                        // This expects a consolidation scheme numbered DefaultScheme to exist.
                        // Without one, queryOne gives no row to read the id from.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                                scheme.toArray());
                        schemeId = dynamicObject.getLong("id");
                    } else if (isCM()) {
                        // This expects the clicked consolidation tree node id in the page cache. A
                        // missing or non-numeric value makes parseLong throw.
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

    /**
     * The arguments fill the seven placeholders in order: cut number and name, action, target
     * number and name, action, then result.
     */
    protected void writePasteOpLog(DynamicObject cutMember, DynamicObject pasteMember) {
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("粘贴", "DimensionDisplayList_228", "fi-bcm-formplugin", "paste");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%1$s %2$s”%3$s到“%4$s %5$s”下级，%6$s%7$s。", "DimensionDisplayList_189", "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{cutMember.getString("number"), cutMember.getString("name"), OpItemEnum.PASTE.getName(),
                        pasteMember.getString("number"), pasteMember.getString("name"), OpItemEnum.PASTE.getName(), ResultStatusEnum.SUCCESS.getName()}));
        writeMultiLangLog(opName, opDes);
    }

    /**
     * isAll is true only from the leaf sync confirmation. Parent ids come from the list selection
     * for intercompany and from the tree selection otherwise.
     */
    private void repairMemberAggFactor(boolean isAll) {
        DynamicObject dim = getDimension();
        if (dim == null) {
            return;
        }
        List<Long> parentIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            selectedRows.forEach(s -> {
                // The primary key is read through its string form, so it must be numeric.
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
        // The model field must be set on the form, or this cast and read fail.
        String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
        String dimNum = dim.getString("number");

        // Versioned scenes are filtered out only when something is selected. An empty list goes to
        // the repair unchanged.
        if (DimTypesEnum.SCENARIO.getNumber().equals(dimNum) && parentIds.size() > 0) {
            // 有选中记录时点击同步按钮过滤版本场景
            filterVersionScene(parentIds);
        }

        // One lock covers each model and dimension pair. If it can't be taken within 1000 ms,
        // nothing is synced and only a tip is shown.
        DLock lock = DLock.create("fi/bcm/DimensionDisplayList/SynchronousDynamicComputing/" + modelNum + "/" + dimNum);
        try (lock) {
            if (lock.tryLock(1000)) {
                try {
                    // An intercompany version dimension is synced for the whole model, and both
                    // the selection and isAll are ignored.
                    if (ICVersionServiceHelper.isICVersion(getModelId(), dimNum)) {//如果内部交易版本 同步更新
                        ICVersionServiceHelper.batchSynchroMemberSlowEvolving(getModelId());
                    } else {
                        DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, isAll, parentIds);
                    }
                    // The names of the selected members are prefixed to the success message.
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

    /**
     * Removes the ids of the model's versioned scenario members from the list in place. The list
     * may end up empty.
     */
    private void filterVersionScene(List<Long> parentids) {
        QFilter qf = new QFilter("model", QCP.equals, getModelId());
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_scenemembertree", "id, isversioned", qf.toArray());
        if (CollectionUtils.isNotEmpty(results)) {
            List<Long> verIds = results.stream().filter(x -> x.getBoolean("isversioned")).map(x -> x.getLong("id")).collect(Collectors.toList());
            parentids.removeAll(verIds);
        }
    }

    /**
     * Member ids come from the JSON list cached under "allMembers". A missing or empty list
     * returns before any database work.
     */
    private void deleteMemberImpl() {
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
        // This holds the selected dimension id, read from the page cache.
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        Set<Long> deleteMemberIdsForLockScope = new HashSet<>(16);
        // Every database step below runs in one transaction. Any Throwable marks it for rollback
        // and is rethrown as a KDBizException that carries only the message, so the UI refresh
        // after this block runs only on success.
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
                memberMap.forEach((k, obj1) -> {
                    String st = obj1.getString("storagetype");
                    String parentNumber = obj1.getString("parent.number");
                    // Shared nodes add nothing to memberIds, numbers or the log lines, so they
                    // never remove the underlying member. For an entity, a shared node only
                    // contributes its derived OLAP node, and only when its parent is not itself
                    // shared.
                    if (!StorageTypeEnum.SHARE.index.equals(st)) {
                        memberIds.add(obj1.getString("member"));
                        String number1 = obj1.getString("number");
                        String name = obj1.getString("name");
                        numbers.add(number1);
                        deleteMemberIdsForLockScope.add(k);
                        opDescriptions.add(number1 + "  " + name);
                        olapNumbers.add(number1);
                        // 对应的olap还有派生的节点
                        if ("bcm_entitymembertree".equals(entityName)) {
                            // A non-shared entity node also has a derived OLAP node named from its
                            // parent number, and both must be dropped.
                            olapNumbers.add(OlapPresetHelper.getDeriveNum(obj1, parentNumber));
                        }
                        // 删除含UserdefinedRate的科目时，同步删除对应的BOYUserdefinedRate科目
                        if ("bcm_accountmembertree".equals(entityName) && number1.contains("UserdefinedRate")
                                && number1.replace("UserdefinedRate", "").length() > 0) {
                            rateAccountNum.add("BOYUserdefinedRate" + number1.replace("UserdefinedRate", ""));
                        }
                        // 上级非共享的实体共享节点，删除其派生的olap节点
                    } else if ("bcm_entitymembertree".equals(entityName) && StorageTypeEnum.SHARE.index.equals(st) && !StorageTypeEnum.SHARE.index.equals(obj1.getString("parent.storagetype"))) {
                        olapNumbers.add(OlapPresetHelper.getDeriveNum(obj1, parentNumber));
                    }
                });
                // 删除数据
                DimensionUtil.deleteMembers(entityName, memberIds);
                // 实体成员需要删除分配实体及方案分配实体
                if ("bcm_entitymembertree".equals(getPageCache().get("entity"))) {
                    // This filter uses every id from the page cache, shared nodes included, not
                    // only the non-shared ones collected above.
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
                }

                Set<String> lstreeparent = new HashSet<>(16);
                Set<String> memberTreeIds = new HashSet<>(16);
                // 获得这個維度下面所有的树节点关系
                List<Map<String, String>> allNodes = QueryTreenodeHelper.getallnode(entityName, String.valueOf(dimId), String.valueOf(modelId));

                // The lookup is by number across the whole model, so every tree node with a
                // deleted number is found, shared copies included. User-defined members are also
                // narrowed to this dimension, because the same number can exist in other
                // user-defined dimensions.
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                filter.and("number", "in", numbers);
                if ("bcm_userdefinedmembertree".equals(entityName)) {
                    filter.and("dimension", QCP.equals, dimId);
                }
                DynamicObjectCollection docs2 = QueryServiceHelper.query(entityName, "id,parent,number", filter.toArray());
                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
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
                // The scheme id is resolved only for the entity dimension and stays 0 for every
                // other dimension.
                if ("bcm_entitymembertree".equals(entityName)) {// 实体
                    DimensionUtil.deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", numbers, getModelId());
                    // 删除任务状态
                    DimensionUtils.deleteTaskStatus(memberTreeIds, getModelId());
                    if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
                        DimensionUtil.deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymember", numbers, getModelId());
                    }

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
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, olapNumbers);
                }
                // 更新维度变更时间
                DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // The tree is emptied here and then rebuilt by the search call, after the transaction has
        // closed.
        deleteSearchCache();
        TreeView tree = getView().getControl("treeviewap");
        tree.deleteAllNodes();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
        searchDimension(EnumTime.E, null);
        refreshMembers();
    }

    /**
     * Records the deleted tree node ids against the member entity name held in the page cache.
     */
    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {
        String menberentityid = getPageCache().get(memberformCacheKey);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }

}
