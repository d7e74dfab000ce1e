package kd.fi.bcm.formplugin.intergration.scheme;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener,
    HyperLinkClickListener {

    private List<Long> getSchemeIdsByCur(Set<Long> schemeIdSet){
        String curNum = ((DynamicObject)getModel().getValue("currency")).getString("number");
        // 当本位币时，数据全部可以
        if("EC".equals(curNum)){
            return  new ArrayList<>(schemeIdSet);
        }

        // 查询币种维度的方案映射，过滤出可以采集的方式
        Long curDimId = ((DynamicObject)getModel().getValue("currency")).getDynamicObject("dimension").getLong("id");
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> curMemberPair = IntegrationUtil
            .filterSingleMapMems(curDimId, schemeIdSet, new ArrayList<String>() {
                {
                    add(curNum);
                    add("*");
                }
            });
        // Merges the allowed ids for curNum and "*". Only exclusions listed under curNum itself
        // are removed.
        Set<Long> allowedIds = new HashSet<>();
        ((Map) curMemberPair.p1).values().forEach(ids -> allowedIds.addAll((Collection<Long>) ids));
        // 移除 p2 中当前币种对应的方案
        if (((Map) curMemberPair.p2).get(curNum) != null) {
            allowedIds.removeAll((Collection) ((Map) curMemberPair.p2).get(curNum));
        }

        // 只保留非多币种的方案
        Set<Long> resultIds = new HashSet<>();
        // With nothing allowed, the query is skipped and an empty list is returned.
        if(allowedIds.size()>0){
            QFilter idQf = new QFilter("id", "in", allowedIds);
            QFilter multicurrencyQf = new QFilter("multicurrency", "=", Boolean.FALSE);
            DynamicObjectCollection ids = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] {idQf, multicurrencyQf});
            for (DynamicObject obj : ids) {
                resultIds.add(obj.getLong("id"));
            }
        }

        return new ArrayList<>(resultIds);
    }

    /**
     * 检查指定采集状态的记录，若修改时间距今超过设定的最大采集时长，则将其置为采集失败，同时写入执行日志
     *
     * @param overTime 设定的最大采集时长(毫秒)
     */
    private void checkAndResetRecStatus(long overTime, String collectStatus, String errorInfo) {
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        QFilter statusFilter = new QFilter("collectstatus", "=", collectStatus);
        // 查询出该模型下指定采集状态的所有记录
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
            "id, org, scheme, model, fy, period, collectstatus, modifydate, modifier, endtime,scenario",
            new QFilter[] {modelFilter, statusFilter});
        List<DynamicObject> needResetRecs = new ArrayList<>();// 需要重置状态的记录
        for (DynamicObject dynObj : dynObjs) {
            if (dynObj.getDate("modifydate") != null) {
                long startTime = dynObj.getDate("modifydate").getTime();
                long spend = new Date().getTime() - startTime;
                // Elapsed time equal to overTime already counts as timed out. Records without a
                // modifydate are never reset.
                if (overTime <= spend) {
                    needResetRecs.add(dynObj);
                }
            }
        }
        // 将采集状态置为失败
        for (DynamicObject dynObj : needResetRecs) {
            dynObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
            // 将结束时间一并修改掉
            dynObj.set("modifydate", dynObj.getDate("modifydate") == null ? new Date() : dynObj.getDate("modifydate"));
            dynObj.set("endtime", dynObj.getDate("modifydate"));
        }
        OperateOption op = OperateOption.create();
        // Keeps the stored modifydate on save, so endtime matches the last real change rather than
        // the reset time.
        op.setVariableValue("updateModifyDate", "false");// 在保存数据的时候不会更新其变更日期
        SaveServiceHelper.save(needResetRecs.toArray(new DynamicObject[0]), op);
        // 写入对应错误日志
        writeExecuteLogs(needResetRecs.toArray(new DynamicObject[0]), errorInfo);
    }

    /**
     * 把采集失败的执行记录写入执行日志
     *
     * @param recDyns  需要保存的执行记录
     * @param errorMsg 错误信息
     */
    private void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg) {
        List<DynamicObject> logs = new ArrayList<>(10);
        for (DynamicObject recDyn : recDyns) {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", recDyn.getDynamicObject("model").getLong("id"));
            dyObj.set("fy", recDyn.getDynamicObject("fy").getLong("id"));
            dyObj.set("period", recDyn.getDynamicObject("period").getLong("id"));
            dyObj.set("scenario", recDyn.getDynamicObject("scenario").getLong("id"));
            // The currency comes from the page, not from the record.
            dyObj.set("currency", ((DynamicObject) getModel().getValue("currency")).getLong("id"));
            // Prefers org_id and falls back to org when org_id reads 0. The scheme id below is
            // read the same way.
            dyObj.set("org", recDyn.getLong("org_id") == 0L ? recDyn.getLong("org") : recDyn.getLong("org_id"));
            dyObj.set("scheme", recDyn.getLong("scheme_id") == 0L ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id"));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", recDyn.getLong("id"));
            // Every log written here is marked failed at step "A".
            dyObj.set("step", "A");
            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 过滤场景
     * @param schemeIds 方案Id
     * @param scenarioNum 场景编码
     * @return 返回方案
     */
    private Set<Long> filterByScenario(List<Long> schemeIds, String scenarioNum){
        // The result is the union of scheme ids from single maps, public dimension mappings and
        // dimension map default targets.
        Set<Long> result = new HashSet<>();
        // 查询场景维度的方案映射，过滤出可以采集的方案
        Long dimId = MemberReader.getDimensionIdByNum(this.getModelId(), DimTypesEnum.SCENARIO.getNumber());
        Pair<Set<Long>, Map<Long, Long>> dimAndSetPair = IntegrationUtil
            .getDimAndSetPair(schemeIds, dimId);
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("dimmapid", "in", dimAndSetPair.p1);
        // "*" matches mappings written for every scenario.
        List<String> scenarioNumList = new ArrayList<>();
        scenarioNumList.add(scenarioNum);
        scenarioNumList.add("*");
        qfb.add("targmembnumber", "in", scenarioNumList);
        DynamicObjectCollection singMaps = QueryServiceHelper.query("bcm_issinglemap",
            "schemeid,dimmapid, srcmembnumber,targmembnumber", qfb.toArray());
        List<DynamicObject> loadAll = new ArrayList<>(16);
        loadAll.addAll(singMaps);
        // 加入公共维度的方案映射
        IntegrationUtil.addPubMapping(loadAll, (Map) dimAndSetPair.p2, scenarioNumList,DimTypesEnum.SCENARIO.getNumber());
        loadAll.forEach(item -> result.add(item.getLong("schemeid")));

        // 按维度映射的目标默认值过滤
        qfb.clear();
        qfb.add("scheme", "in", schemeIds);
        // Schemes whose dimension map default target is this scenario are kept even without a
        // single-map entry.
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap","id,scheme", qfb.toArray());
        dimMaps.forEach(item -> result.add(item.getLong("scheme")));
        return result;
    }

    /**
     * @param spend 采集花费的时长，毫秒数
     * @return 字符串形式的花费时长，格式为 x小时x分钟xx秒xx毫秒，并做了相应的 如3分钟0秒不返回0秒，而是 3分钟 的格式化
     */
    public StringBuffer calculate(Long spend) {
        // Example: 3723004 ms gives hour 1, min 2, se 3, mi 4, i.e. "1 小时 2 分钟 3 秒 4 毫秒". Zero
        // parts are left out, so 180000 gives "3 分钟 ". Spend must be non-null because it is
        // unboxed here.
        long mi = spend % 1000;
        long se = spend / 1000 % 60;
        long min = spend / 1000 / 60 % 60;
        long hour = spend / 1000 / 60 / 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString(" 小时 ", "ISSchemeDataCollectPlugin2_30", "fi-bcm-formplugin", new Object[0]));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString(" 分钟 ", "ISSchemeDataCollectPlugin2_31", "fi-bcm-formplugin", new Object[0]));
        }
        if (se > 0) {
            sb.append(se).append(ResManager.loadKDString(" 秒 ", "ISSchemeDataCollectPlugin2_32", "fi-bcm-formplugin", new Object[0]));
        }
        if (mi > 0) {
            sb.append(mi).append(ResManager.loadKDString(" 毫秒 ", "ISSchemeDataCollectPlugin2_33", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(sb.toString())) {
            // Only reached when every part is zero, e.g. spend 0.
            sb.append(ResManager.loadKDString("0 秒", "ISSchemeDataCollectPlugin2_34", "fi-bcm-formplugin", new Object[0]));
        }
        return sb;
    }

    /**
     * Builds a table keyed by scheme id and org id. Each cell holds the scheme row, or the execute
     * record for that pair when one exists.
     */
    @SuppressWarnings("unchecked")
    private Table<Long, Long, DynamicObject> geneOrgEntity(Long focusNodeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(getFilter());
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.templatecatalog.type = ?", "1"));
        qfBuilder.add(new QFilter("scheme.id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.getModelId())));
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        String selectProperties = "scheme,entity.id,entity.number,property,propertyvalue,propertyvalue.id,propertyvalue.number,range,applytype";
        DynamicObjectCollection schemeAssignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", selectProperties,
            qfBuilder.toArray(), "scheme,applytype desc");
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();

        DynamicObject orgTemp = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isleaf,dimension",
            new QFilter[] {new QFilter("id", "=", focusNodeId)});

        boolean allSub = (Boolean) this.getModel().getValue("allsub");
        Map<String, Long> orgRangeId = new HashMap<>(16);
        // 内置维度存在共享
        Set<String> shareOrgs = new HashSet<>(16);
        // The node must exist, since orgTemp is dereferenced. The subtree is collected only for a
        // non-leaf node with allsub on.
        if (!orgTemp.getBoolean("isleaf") && allSub) {
            // 包含所有下级时，收集选中节点下的所有组织
            AbstractTreeNode<Object> root = getOrgTree(this.getModelId(), this.getPageCache().get("showorgtype"));
            // Depth 999 loads the whole subtree below the focus node.
            ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(focusNodeId), 999);
            handleALLNodes(treeNode, orgRangeId, shareOrgs);
        }

        // Added after the subtree, so the focus node's own id wins if its number also appears
        // below it.
        orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
        // 选中根节点直接加入在共享集合中,这样能正确处理存在共用情况
        if (orgRangeId.size() == 1) {
            shareOrgs.add(orgTemp.getString("number"));
        }

        // Shared numbers are remapped to the id of the storage member with the same number in this
        // model.
        reSetShareOrgs(orgRangeId, shareOrgs);

        List<String> orgNums = new ArrayList<>(orgRangeId.keySet());
        // "*" is added so mappings defined for all orgs are also returned.
        orgNums.add("*");//加入*
        List<Long> schemes = new ArrayList<>(schemeAssignEntitys.size());
        schemeAssignEntitys.forEach(s -> schemes.add(s.getLong("scheme")));
        // 按组织维度的方案映射过滤方案
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil
                .filterSingleMapMems(orgTemp.getLong("dimension"), schemes, orgNums);
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;

            Long entity = schemeAssign.getLong("entity.id");
            // An entity id of 0 marks a custom row that uses the property value. Rows without a
            // property value are skipped.
            if (entity == 0) {// 说明是自定义
                isCustom = true;
                Long propertyvalue = schemeAssign.getLong("propertyvalue.id");
                if (propertyvalue == 0) {
                    continue;
                }
                mId = propertyvalue;
                mnumber = schemeAssign.getString("propertyvalue.number");
            } else {
                mId = entity;
                mnumber = schemeAssign.getString("entity.number");
            }
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, this.getModelId());
            String applytype = schemeAssign.getString("applytype");
            Long schemeid = schemeAssign.getLong("scheme");
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id, number, name",
                    new QFilter[]{new QFilter("id", "=", schemeid)});
            Map<String, List<Long>> includeMap = (Map) orgMember2Pair.p1;
            Map<String, List<Long>> excludeMap = (Map) orgMember2Pair.p2;
            rangItem.matchItems(c -> {
                // An org qualifies when it is in range, is included by its own number or by "*",
                // and is not excluded under its own number.
                if (orgRangeId.containsKey(c.number) && schemeid != 0
                        && ((includeMap.get(c.number) != null && includeMap.get(c.number).contains(schemeid))
                        || (includeMap.get("*") != null) && includeMap.get("*").contains(schemeid))
                        && (excludeMap.get(c.number) == null || !excludeMap.get(c.number).contains(schemeid))) {
                    // 排除该组织
                    if ("0".equals(applytype)) {
                        schemeOrgIdMaps.remove(schemeid, orgRangeId.get(c.number));
                    }
                    // 分配该组织
                    else {
                        schemeOrgIdMaps.put(schemeid, orgRangeId.get(c.number), scheme);
                    }
                }
            });
        }
        selectProperties = "scheme,org,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
        qfBuilder.clear();
        qfBuilder.add(getMembFilter());
        qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
        qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
        DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties,
                qfBuilder.toArray());
        for (DynamicObject excutor : excutors) {
            Long schemeId = excutor.getLong("scheme.id");
            Long orgId = excutor.getLong("org.id");
            // Records only replace cells already assigned above. Records for any other scheme and
            // org pair are ignored.
            if (schemeOrgIdMaps.contains(schemeId, orgId)) {
                schemeOrgIdMaps.put(schemeId, orgId, excutor);
            }
        }
        return schemeOrgIdMaps;
    }

    /**
     * Does nothing when no org is shared.
     */
    private void reSetShareOrgs(Map<String, Long> orgRangeId, Set<String> shareOrgs) {
        if (shareOrgs.size() > 0) {
            QFBuilder qfBuilder1 = new QFBuilder("model", "=", this.getModelId());
            qfBuilder1.add("number", "in", shareOrgs);
            qfBuilder1.add("storagetype", "in", StorageTypeEnum.STORAGE.index);
            DynamicObjectCollection baseOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                    qfBuilder1.toArray());
            baseOrgs.stream().forEach(d -> {
                orgRangeId.put(d.getString("number"), d.getLong("id"));
            });
        }
    }

    /**
     * Walks the tree depth first, recording every node's number and id. Nodes whose storage type
     * is not storage are marked as shared.
     */
    private void handleALLNodes(ITreeNode<Object> node, Map<String, Long> orgRangeId, Set<String> shareOrgs) {
        OrgTreeNode orgNode = (OrgTreeNode) (Object) node;
        orgRangeId.put(((OrgTreeNode) (Object) node).getNumber(), LongUtil.toLong(node.getId()));
        if (!StorageTypeEnum.STORAGE.index.equals(orgNode.getStoragetype())) {
            shareOrgs.add(orgNode.getNumber());
        }
        if (!node.isLeaf())
            node.getChildren().forEach(children -> handleALLNodes(children, orgRangeId, shareOrgs));
    }
}
