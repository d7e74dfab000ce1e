package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;

/**
 * 持股关系搜索插件
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin
        implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    private void handleCustomEntry(InvRelationLogService logService) {
        // 获取模型、情景、年、期间、组织成员ID
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String orgIdStr = getPageCache().get("nodeSelected");

        // Without model, scenario, year, period and a selected org node, nothing is deleted or
        // saved.
        if (modelDy == null || scenario == null || year == null || period == null || StringUtils.isEmpty(orgIdStr)) {
            return;
        }
        // 获取组织基础成员ID
        long orgId = Long.parseLong(orgIdStr);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number",
                new QFilter("id", "=", getEntityBaseMemberId(orgId)).toArray());
        // 构造查询权限范围过滤条件
        QFilter dimQFilter = getDimFilter(false);
        // Throws if no entity member tree record matches the base member id.
        dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));
        // 本次修改的静态关系组合（股东！被投资公司）
        HashMultimap<Integer, String> newInvRelas = HashMultimap.create();
        // 保存自定义关系
        List<DynamicObject> list = new ArrayList<>(10);
        // 保存已存在关系，判断是否有变化
        Map<Long, DynamicObject> relas = new HashMap<>(16);
        Map<String, String> number2NameMap = new HashMap<>(16);
        List<Long> tempIds = new LinkedList<>();
        List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList<>();
        List<Long> tempNewIds = new LinkedList<>();
        List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions = new LinkedList<>();
        // 获取持股自定义关系类型
        InvRelationTypeHelper.consumeStaticRelationsType(modelDy.getLong("id"),
                (number, name, isUse) -> number2NameMap.put((String) number, ((ILocaleString) name).getLocaleValue()));
        // 添加人与更新人
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // 从分录中取出数据，生效模板采用延迟加载
        for (int i = 1; i <= 25; i++) {
            DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity" + i);
            int seq = 1;
            for (DynamicObject en : entryColl) {
                // 先判断这条关系本身是否存在
                DynamicObject dynamicObject = en.getDynamicObject("invrelation" + i);
                // 获取股东公司与被投资公司
                DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                DynamicObject investedCompany = en.getDynamicObject("investeecompany" + i);
                // 保存所有（股东！被投资）组合
                newInvRelas.put(new Integer(i),
                        String.format("%s!%s", shareholder.getString("number"), investedCompany.getString("number")));

                // 根据持股类型，不同字段特殊处理
                BigDecimal confirmscale, minconfirmscale, equvscale;
                boolean isusedinvrule = false, isconfirmed = false;

                switch (i) {
                    case 1:
                    case 3:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        break;
                    case 2:
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        confirmscale = en.getBigDecimal("confirmscale" + i);

                        isusedinvrule = en.getBoolean("isusedinvrule" + i);
                        isconfirmed = en.getBoolean("isconfirmed" + i);
                        break;
                    case 4:
                    case 5:
                        equvscale = en.getBigDecimal("equvscale" + i);
                        // 确认比例取最小确认比例
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        confirmscale = minconfirmscale;
                        if (dynamicObject != null) {
                            // Applies the same rule to the existing row before it goes to the
                            // change log, so that log sees the same confirm-scale rule on both
                            // sides.
                            dynamicObject.set("confirmscale", dynamicObject.get("minconfirmscale"));
                        }
                        break;
                    default:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        // Worked example: a confirm scale of 60 gives a minimum confirm scale of
                        // 40. A null confirm scale throws here.
                        minconfirmscale = BigDecimal.valueOf(100).subtract(en.getBigDecimal("confirmscale" + i));
                        break;
                }

                // A new object is built even for an existing relation. The old record is removed
                // through the clear set below, so saved ids are not kept.
                DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                dy.set("model", modelDy);
                dy.set("scenario", scenario);
                dy.set("year", year);
                dy.set("period", period);
                dy.set("orgunit", orgDy);
                dy.set("shareholder", shareholder);
                dy.set("investeecompany", investedCompany);
                dy.set("invrelatype", i);

                dy.set("creator", currUserId);
                dy.set("createtime", now);
                dy.set("modifier", currUserId);
                dy.set("modifytime", now);

                dy.set("confirmscale", confirmscale);
                dy.set("minconfirmscale", minconfirmscale);
                dy.set("equvscale", equvscale);

                dy.set("isusedinvrule", isusedinvrule);
                dy.set("isconfirmed", isconfirmed);

                // 设置相对顺序号，根据界面的顺序
                dy.set("relaseq", seq++);

                // Starts both template collections empty, so only the templates configured on the
                // grid row end up attached.
                DynamicObjectCollection oldTemp = dy.getDynamicObjectCollection("invelimtemplate");
                oldTemp.clear();

                DynamicObjectCollection effectTemp = dy.getDynamicObjectCollection("effecttemp");
                effectTemp.clear();

                // 收集生效模板ID及填充行的动作
                String tmpConfig = en.getString("linktempid" + i);
                InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
                // 收集新生效模板ID及填充行的动作
                String tmpNewConfig = en.getString("linktempnewid" + i);
                InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds,
                        fillRowNewActions);
                // 权益比例与确认比例一致时保存持股案例
                final BigDecimal confirmScale = i > 3 ? minconfirmscale : confirmscale;
                // A null equity scale throws here.
                if (equvscale.compareTo(confirmScale) == 0) {
                    dy.set("sharecase", en.get("investcase" + i));
                }
                list.add(dy);
                // 收集自定义关系对应行的已存在持股关系
                relas.put(dynamicObject == null ? 0L : dynamicObject.getLong("id"), dy);

                // 记录日志信息
                logService.collectStaticChange(dy,
                        dynamicObject == null ? Collections.emptyList() : Lists.newArrayList(dynamicObject));
            }
        }

        // 生效模板集中查询并填充行
        InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions, tempNewIds, fillRowNewActions);

        // 需要删除的、需要清空的
        Set<Long> toDeleteRelas = new HashSet<>(16), toClearRelas = new HashSet<>(16);

        // Existing rows of the selected org within the permission filter are split two ways. Rows
        // whose type plus shareholder!investee pair is on screen now are hard-deleted and saved
        // again as fresh objects. Rows not on screen are soft-deleted. Rows already soft-deleted
        // and not on screen are left untouched.
        try (DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation", "bcm_invrelation",
                "id,invrelatype,isdelete,shareholder.number,investeecompany.number", dimQFilter.toArray(), null)) {
            ds.forEachRemaining(row -> {
                Integer invrelatype = row.getInteger("invrelatype");
                if (newInvRelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"),
                        row.getString("investeecompany.number")))) {
                    // 本次修改时，以修改为准，不管之前的关系是否删除
                    toClearRelas.add(row.getLong("id"));
                } else {
                    // 本次未涉及且未删除的关系，标记删除
                    if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }
                }
            });
            if (!toDeleteRelas.isEmpty()) {
                DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(),
                        BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
                // A grid row whose underlying relation changed its pair (for example the
                // shareholder was swapped) finds its old id here. The new row and the old row are
                // both flagged as modified in that case.
                Arrays.stream(toDeleteDatas).forEach(p -> {
                    // 与界面行对应的已存在关系，新旧数据都标记为已修改
                    if (relas.containsKey(p.getLong("id"))) {
                        relas.get(p.getLong("id")).set("ismodified", "1");
                        p.set("ismodified", "1");
                    }
                    // 将需要移除的持股关系的“是否删除”字段置为true，而不是删除
                    p.set("isdelete", "1");
                    // 记录删除日志
                    logService.collectStaticDelete(p);

                    list.add(p);
                });
            }
            // 删除需要清理的，以保证数据被清空
            if (!toClearRelas.isEmpty()) {
                // Hard delete runs before the batch save below. Otherwise the rebuilt rows for the
                // same type and pair would sit next to the old ones.
                DeleteServiceHelper.delete("bcm_invrelation", new QFilter[] { new QFilter("id", "in", toClearRelas) });
            }

            // 批量保存
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取组织的基础成员id
     */
    @Override
    public long getEntityBaseMemberId(Object orgId) {
        String modelStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelStr)) {
            // 0 is returned when no model id is cached.
            return 0;
        }
        Long modelId = LongUtil.toLong(modelStr);
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));
        // When the member is not found, the given id is returned unchanged instead of a base
        // member id.
        return IDNumberTreeNode.NotFoundTreeNode == orgTreeNode ? LongUtil.toLong(orgId)
                : orgTreeNode.getBaseTreeNode().getId();
    }

    /**
     * 模型、年、情景、期间是否均已设置
     */
    public boolean checkValue() {
        IDataModel dataModel = this.getModel();
        if (dataModel.getValue("model") != null && dataModel.getValue("year") != null
                && dataModel.getValue("scenario") != null && dataModel.getValue("period") != null) {
            return true;
        }
        return false;
    }

    private QFilter[] getQFilter() {
        long modelId = Long.parseLong(getModelIdCache());
        QFilter modelFilter = new QFilter("model", "=", modelId);
        String temp = getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
            // An empty array comes back after a tip instead of an exception. getQfBuilder throws
            // for the same missing cache.
            return new QFilter[0];
        }
        List<String> delOrgMenberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
        QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
        QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
        QFilter shareholderFilter = new QFilter("isdelete", "=", "0");
        Set<Long> newDelOrgMenberPerm = this.getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        // 根据权限判断查询条件
        QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
        // 仅查询启用的静态持股类型
        Set<String> invRelaTypeSet = InvRelationTypeHelper.getEnableStaticTypeNumbers(modelId);
        // When no static type is enabled, no type filter is added and every type is queried.
        if (!invRelaTypeSet.isEmpty()) {
            shareholderFilter.and("invrelatype", "in", invRelaTypeSet);
        }
        return new QFilter[] { modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter, orgUnitFilter };
    }

    private QFBuilder getQfBuilder() {
        String temp = getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            throw new KDBizException(
                    ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
        }
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> newDelOrgMemberPerm = this.getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMemberPerm));

        // These unboxing casts throw if scenario, year or period is not set.
        long scenarioId = (Long) getModel().getValue("scenario_id");
        long yearId = (Long) getModel().getValue("year_id");
        long periodId = (Long) getModel().getValue("period_id");

        return InvDynamicStockRatioHelper.qfBuilderQueryEffectiveList(scenarioId, yearId, periodId, newDelOrgMemberPerm);
    }

    /**
     * 按权限过滤所选组织及其下级，返回基础成员ID
     */
    private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
        // Keeps only the selected node and the children returned by getAllChildren(1) that are in
        // the given range and have read or write permission. The result holds base member ids, not
        // the ids in the range.
        Set<Long> newOrgSet = new HashSet<Long>(selectOrgRanges.size());
        Long selectOrgId = LongUtil.toLong(getPageCache().get("nodeSelected"));

        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(getCurModelNumber(), "Entity", selectOrgId);
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            // An empty set here makes the orgunit "in" filter match nothing.
            return newOrgSet;
        }
        PermissionService permService = PermissionServiceImpl.getInstance(getModelId());

        if (selectOrgRanges.contains(orgNode.getId())
                && permService.hasWriteOrReadPerm(orgNode.getDimId(), orgNode.getId())) {
            newOrgSet.add(orgNode.getBaseTreeNode().getId());
        }

        for (IDNumberTreeNode mergeNode : orgNode.getAllChildren(1)) {
            if (selectOrgRanges.contains(mergeNode.getId())
                    && permService.hasWriteOrReadPerm(mergeNode.getDimId(), mergeNode.getId())) {
                newOrgSet.add(mergeNode.getBaseTreeNode().getId());
            }
        }
        return newOrgSet;
    }

    private void rebuildList() {
        // The temp cache is dropped before the tree is refreshed, so the reload reads current
        // data. The data-changed flag is reset because the screen now matches storage.
        this.getPageCache().remove("tempCacheMap");

        DynamicObject modelObj = (DynamicObject) getModel().getValue("model");
        if (modelObj != null) {
            String modelId = modelObj.getString("id");
            if (!StringUtils.isEmpty(modelId)) {
                this.refreshTree(modelId);

                String selectedNodeId = getPageCache().get("nodeSelected");
                focus(selectedNodeId);
            }
        }
        this.setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // The recalculation dialog must return staticstock, dynamicstock, calcType and
            // calcRange. A missing key throws when toString is called.
            HashMap radios = (HashMap) returnData;

            // 重算股权
            if (!this.reCalInv(Boolean.parseBoolean(radios.get("staticstock").toString()),
                    Boolean.parseBoolean(radios.get("dynamicstock").toString()),
                    Integer.parseInt(radios.get("calcType").toString()),
                    Integer.parseInt(radios.get("calcRange").toString()))) {
                // A false result only writes a failure log. The list is left as it was.
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("重算股权", "InvRelationSearchPlugin_3", "fi-bcm-formplugin",
                                "Recalculate equity"),
                        new OPDescMultiLangEnumBridge("重算股权失败。", "InvRelationSearchPlugin_126", "fi-bcm-formplugin"));
            } else {
                // 刷新列表
                this.rebuildList();
                // 清除本地缓存
                this.getPageCache().remove("tempCacheMap");
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("重算股权", "InvRelationSearchPlugin_3", "fi-bcm-formplugin",
                                "Recalculate equity"),
                        new OPDescMultiLangEnumBridge("重算股权成功。", "InvRelationSearchPlugin_127", "fi-bcm-formplugin"));
            }
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_invrlt_effect_temp")) {
            /*
             * 选择生效模板对话框回调
             */
            Map<?, ?> returnData = (Map<?, ?>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // Either collection may be null if the dialog did not return it.
            DynamicObjectCollection effectTemp = (DynamicObjectCollection) returnData.get("entity_temp");
            DynamicObjectCollection effectTempNew = (DynamicObjectCollection) returnData.get("entity_tempnew");
            // 回填生效模板
            InvRelationSearchHelper.buildShowTxtAndConfig(effectTemp,
                    (showTxt, config, configNumber) -> _lambda$closedCallBack$96((String) showTxt, (String) config,
                            (String) configNumber));

            // 回填新生效模板
            InvRelationSearchHelper.buildShowTxtAndConfigNew(effectTempNew,
                    (showTxt, config, configNumber) -> _lambda$closedCallBack$97((String) showTxt, (String) config,
                            (String) configNumber));
            // 设置数据改变
            this.setDataChanged(true);
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) {
            handleCopyAllData((Map<String, Object>) evt.getReturnData());
        } else if ("structexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19",
                        "fi-bcm-formplugin");
                ResManager.loadKDString("合并架构信息导出",
                        "InvRelationSearchPlugin_52", "fi-bcm-formplugin");
                // Only the value "2" exports the structure with all children. Any other non-null
                // value exports without them.
                boolean allChild = "2".equals(data) ? true : false;
                this.exportStructData(allChild);
            }
        } else if ("nodeexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19",
                        "fi-bcm-formplugin");
                ResManager.loadKDString("合并节点信息导出",
                        "InvRelationSearchPlugin_51", "fi-bcm-formplugin");
                this.exportNodeData((String) data);
            }
        } else if ("importdataback".equals(evt.getActionId())) {
            rebuildList();
        } else if ("mergestructimportdataback".equals(evt.getActionId())) {
            DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            // 变更了架构需要清理缓存
            InvestServiceHelper.clearMergeStructInfoSettingCache(getModelId(), scenario.getLong("id"), year.getLong("id"),
                    period.getLong("id"));
            rebuildList();
        }
    }

}
