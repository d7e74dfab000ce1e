package kd.fi.bcm.formplugin.report;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin
        implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private boolean withoutOrgTree = false;
    private PermPackageList permMap;

    private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
            Set<Long> orgrange) {
        Object modelId = f7IdMap.get("modelf7id");
        ReportListContextProvider provider = new ReportListContextProvider(this,true);
        // True only when the caller supplied the templates. It stops the user-task filter from
        // narrowing a caller-supplied set.
        boolean templateByCycle = selectTemplateIdSet != null;
        if (selectTemplateIdSet == null) {
            String cycleTablesId = isTabUserTask() ? getTemplateTreeRootId() : null;
            selectTemplateIdSet = getSelectTemplateIdSet(cycleTablesId);
        }
        if (isStageView() && !isTabUserTask()) {
            TabInfo tempTabInfo = this.getTabInfo(getTabLabelInfo());
            String selectTreeNodeId = getSelectTreeNodeId();
            long nodeId = selectTreeNodeId == null ? 0 : Long.parseLong(selectTreeNodeId);
            QFilter filter = new QFilter("stage", "=", nodeId);
            filter.or(new QFilter("stage", "=", tempTabInfo.id));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage", "id,template.id,templatenum",
                    filter.toArray());
            // In stage view, the template set is replaced by the templates distributed to the
            // selected stage node or to the tab's own stage. No selected node queries stage 0.
            selectTemplateIdSet =new HashSet<>(16);
            selectTemplateIdSet.clear();
            for (DynamicObject temp : doc) {
                selectTemplateIdSet.add(temp.getLong("template.id"));
            }
            //根据方案ID过后过滤一次
            if(provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()){
                selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
            }
        }

        if (selectTemplateIdSet != null && !selectTemplateIdSet.isEmpty()) {

            // Only on the user-task tab in cycle-table view without CT status are the user task's
            // cycle tables resolved to template ids. Otherwise null is passed.
            Set<Long> templateByUserTask = isTabUserTask() && isCycleTablesView() && !isShowCTStatus() ? getSelectTemplateIdSetByList(
                    TaskReportHelper.getTemplateByUserTask(getPageCache())) : null;
            TaskReportHelper.filterTemplateByUserTask(getPageCache(), selectTemplateIdSet,
                    isTabUserTask() && !templateByCycle, templateByUserTask);
            TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");// 获取orgRoot
            // With no cached org tree the user has no org permission. Returning null makes callers
            // such as doPrepareReportList stop without saving.
            if (treeModel == null) {
                getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
                return null;
            }
            if(provider.isNeedTip()){
                this.getView().showTipNotification(
                        ResManager.loadKDString("筛选方案无效，未设置有效的过滤条件，无法过滤任何数据。",
                                "ReportListPlugin_155", "fi-bcm-formplugin"));
            }

            Set<Long> orgIds = new HashSet<>(10);
            if (orgrange == null) {
                if (isTabUserTask()) {
                    orgrange = new HashSet<Long>(16);
                    Long taskInfoOrgId = TaskReportHelper.getOrgIdByUserTaskInfoFromCache(this.getPageCache());
                    // Without a task org the range stays empty rather than falling back to the org
                    // tree.
                    if (taskInfoOrgId > 0) {
                        orgrange = QueryMemberDetailsHelper.change2BaseMember(Sets.newHashSet(taskInfoOrgId));
                    }
                } else {
                    OrgTreeNode orgroot = (OrgTreeNode) treeModel.getRoot();
                    orgIds = getSelectedOrgIds(orgroot);
                    //根据方案ID过后过滤一次
                    if(provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()){
                        orgIds.retainAll(provider.getSelectOrgIdByFilter());
                    }
                    // 清除缓存
                    ThreadCache.remove("getOrgRangeBaseMember");
                    orgrange = getOrgRangeBaseMember(orgIds);
                }
            } else {
                // A caller-supplied range is expanded to base members before scheme filtering.
                orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
                // orgIds becomes the same set object as orgrange, so the retainAll below also
                // narrows orgrange, which later feeds the currency, check-status and params
                // queries.
                orgIds = orgrange;
                if (provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()) {
                    orgIds.retainAll(provider.getSelectOrgIdByFilter());
                }
            }

            if(provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()){
                selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
            }

            Map<Long, DynamicObject> orgCurr = DimensionUtil.getCurrencyDynasByModelId((Long)modelId,orgrange,f7IdMap.get("yearf7id"),f7IdMap.get("periodf7id"));
            Map<Long, Long> orgId2CurId = new HashMap<>();
            orgCurr.forEach((k,v) ->{
                orgId2CurId.put(k,v.getLong(getDTProperty("bcm_currencymembertree","id",v)));
            });

            // 0 stands for no consolidation scheme selected.
            long cslschemeId = getModel().getValue("cslscheme")==null?0L:((DynamicObject)getModel().getValue("cslscheme")).getLong("id");

            Map<String,Pair<Integer,Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(
                    f7IdMap.get("modelf7id"),orgrange,f7IdMap.get("yearf7id"),
                    f7IdMap.get("scenariof7id"),f7IdMap.get("periodf7id"),orgId2CurId,cslschemeId);

            //原币状态特殊处理一下
            DynamicObject cyF7Model = (DynamicObject) getModel().getValue("currency");
            // Both EC and DC count as local currency. getDimensionPairList then leaves out the
            // currency dimension.
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(cyF7Model.getString("number"))
                    ||  CurrencyEnum.DC.number.equals(cyF7Model.getString("number"));

            RightVersionTemplateParams params = new RightVersionTemplateParams(getModelId(),f7IdMap.get("scenariof7id"),
                    f7IdMap.get("yearf7id"),f7IdMap.get("periodf7id"),cyF7Model.getLong("id"),true);

            // A copy, so the params do not hold the orgrange set itself.
            Set<Long> orgSetId = new HashSet<>(orgrange);
            params.setOrgIds(orgSetId);
            params.setTemplateIds(selectTemplateIdSet);
            params.setQuery(isFromReportQuery());
            // On the user-task tab, templates are matched by id. The org-distribution check is
            // skipped unless the model parameter asks for it.
            if (isTabUserTask()) {
                boolean isFilterOrgTpl = ParamSettingServiceHelper.getBoolean(getModelId(), "isTaskTplFilterOrgTpl");
                params.setUnCheckTplDisOrg(!isFilterOrgTpl);
                params.setMustByTemplateId(true);
            }

            List<DynamicObject> reportList = buildReportListObjects(f7IdMap, selectTemplateIdSet, orgCurr, statusMap,
                    isEcCurrency, params);

            return reportList;
        }
        return null;
    }

    private List<DynamicObject> buildReportListObjects(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
            Map<Long, DynamicObject> orgCurr, Map<String, Pair<Integer, Integer>> statusMap, Boolean isEcCurrency,
            RightVersionTemplateParams params) {
        List<DynamicObject> reportList = new ArrayList<>();

        //1. 查询所有已上报报表
        Map<Long, ReportEditStatus> reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);
        // The stack trace and serialized status are logged only when debug monitor logging is on.
        if (DebugServiceHelper.isDebugMonitorLog()) {
            log.debug(ThrowableHelper.generateThreadStackTraceMessage(20).toString());
            log.debug(toByteSerialized(reportStatus));
        }

        //2. 查询所有相关模板——版本
        Collection<DynamicObject> templates = QueryServiceHelper.query("bcm_templateentity",
                "id, number, versionnumber, group",
                new QFBuilder("id", "in", kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray());
        //修正selectTemplateIdSet中的模板为查询出来的真的拥有报表记录的模板
        selectTemplateIdSet.clear();
        selectTemplateIdSet = templates.stream().map(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t)))
                .collect(Collectors.toSet());
        Map<Long, Long> id2Groups = templates.stream()
                .collect(Collectors.toMap(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t)),
                        t -> t.getLong(getDTProperty("bcm_templateentity", "group", t))));
        // Keyed by the id as a String because rows are looked up with getString("template"). A
        // null number makes toMap throw.
        Map<String, String> id2Numbers = templates.stream()
                .collect(Collectors.toMap(t -> t.getString("id"), t -> t.getString("number")));
        // Keyed by group, so each group must have exactly one template with versionnumber 1. Two
        // would make toMap throw IllegalStateException, and this sits outside the try below.
        Map<Long, Long> groupId2FirVerTmpId = QueryServiceHelper.query("bcm_templateentity", "id,number,group",
                        new QFilter[] { new QFilter("group", "in", id2Groups.values()),
                                new QFilter("versionnumber", "=", BigDecimal.ONE) })
                .stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

        //3. 查询所有已上报的报表记录
        DynamicObjectCollection reportColls = QueryServiceHelper.query(
                ReportListPlugin.class.getName(),
                "bcm_reportentity",
                "id,template,template.number,"
                        + "template.group,currency.id,entity,reportstatus,creator,createtime,modifier,modifytime,"
                        + "currency" + ",description" + getAddNewSelect(),
                kd.fi.bcm.business.util.TemplateUtil.getReportRecordQueryFilter(reportStatus).toArray(), null);
        // Row is the org id and the column is "templateId|currencyId", e.g. template 101 in
        // currency 7 gives "101|7". A second report with the same org, template and currency
        // overwrites the first.
        Table<Long, String, DynamicObject> org2temp2Rpts = HashBasedTable.create();
        for (DynamicObject report : reportColls) {
            org2temp2Rpts.put(report.getLong("entity"),
                    report.getLong("template") + "|" + report.getLong("currency.id"), report);
        }

        // 生成准备数据
        try {
            Set<String> templateNumberSet = new HashSet<>();

            for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                //未上报创建新报表记录
                for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                    DynamicObject reportListObject = this.getReportList(f7IdMap, entry.getValue().getOrgId(),
                            unweaveTemplate, null);
                    // A null row is skipped and contributes no template number.
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        // The check status is built against the version-1 template of the row's
                        // group. If the group has none, null is passed.
                        buildChkStatus(f7IdMap, statusMap, orgCurr, isEcCurrency,
                                groupId2FirVerTmpId.get(id2Groups.get(unweaveTemplate)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
                //已上报创建实体快照反映到报表记录
                for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                    DynamicObject reportListObject = this.getReportList(f7IdMap, entry.getValue().getOrgId(),
                            hasRptRecordTemp,
                            org2temp2Rpts.get(entry.getKey(), hasRptRecordTemp + "|" + entry.getValue().getCurrencyId()));
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        buildChkStatus(f7IdMap, statusMap, orgCurr, isEcCurrency,
                                groupId2FirVerTmpId.get(id2Groups.get(hasRptRecordTemp)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
            }
            cacheTemplateIdSet(templateNumberSet, params);
        } catch (Exception e) {
            log.error(e);
        }
        return reportList;
    }

    public void cacheTemplateIdSet_public(Set<String> templateNumberSet, RightVersionTemplateParams params) {
        this.cacheTemplateIdSet(templateNumberSet, params);
    }

    private void cacheTemplateIdSet(Set<String> templateNumberSet, RightVersionTemplateParams params) {
        TabInfo tempTabInfo = this.getTabInfo(getTabLabelInfo());

        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(),
                this.isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
        // The incoming number set is cached as-is only when the root is selected and the tab id is
        // the root id. Otherwise the set is rebuilt from every template under the root.
        if ((tempTabInfo.isSelcectRoot && root.getId().equals(String.valueOf(tempTabInfo.getId())))) {
            // 选中根节点时直接缓存传入的模板编码集合
            getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(templateNumberSet));
        } else {
            try {
                // This clears and refills the template ids of the params passed in. If the root is
                // not a TemplateTreeNode, the set stays empty.
                params.getTemplateIds().clear();
                if (root instanceof TemplateTreeNode) {
                    // 收集根节点下的所有模板
                    ((TemplateTreeNode) (Object) root).getAllChilds(params.getTemplateIds());
                }

                Map<Long, ReportEditStatus> reportStatus;
                reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);

                Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                        "id, number",
                        new QFBuilder("id", "in", kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray())
                        .values();
                Map<Long, String> id2Numbers = templates.stream()

                        .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));

                Set<String> allTempNumSets = new HashSet<>();
                for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                    //未上报创建新的报表记录
                    for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                        // A template missing from the loaded entities adds null to the number set.
                        allTempNumSets.add(id2Numbers.get(unweaveTemplate));
                    }
                    //已上报创建实体快照反映到报表记录
                    for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                        allTempNumSets.add(id2Numbers.get(hasRptRecordTemp));
                    }
                }
                getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(allTempNumSets));
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
        setCheckBoxNum(null);
        // Null templates and orgs make createReportList derive both from the current tabs, tree
        // and filters.
        List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        updateReportList(reportList, true);
    }

    private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
        //        手工触发生成报表的，需要使用配置表的成员
        change2OriginalEntity(reportList);

        // Only its type is used, to tell the writer which entity the rows are saved as.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        List<DynamicObject> dynamicObjects= new ArrayList<>(16);

        if (!reportList.isEmpty()) {
            int maxBatchSize = 10000;
            int count = 0;
            int fetchSize = maxBatchSize;
            // Saves at most 10 batches of 10000, so no more than 100,000 records are written per
            // call. Example: 25,000 records save as 10000, 10000 and 5000; the next pass gets
            // fetchSize 0 and the loop stops.
            for (int pos = 0; pos <= reportList.size() && fetchSize > 0 && count < 10;) {
                fetchSize = maxBatchSize;
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if (fetchSize > 0) {
                    DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
                            reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]));
                    // 需要设置状态时不需要返回值，因此不收集保存结果
                    if(!isSetStatus){
                        dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
                    }
                }

                pos += fetchSize;
                count++;
            }
        }

        // Status and checkbox counts are set only after all batches are saved.
        if (isSetStatus) {
            setAllReportStatus4Import(reportList);
            setCheckBoxNum(reportList);
        }

        return dynamicObjects;
    }

    private String getAddNewSelect() {
        return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
    }

    /**
     * Selected, permitted orgs are expanded to their base members.
     */
    public Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {
        Set<Long> orgIds = getSelectedOri_Org(orgroot);
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * @param orgroot 组织树root
     * @return 选中且有权限的组织id
     */
    protected Set<Long> getSelectedOri_Org(OrgTreeNode orgroot) {
        Set<Long> orgIds = new HashSet<>();
        Set<Long> orgIdsWithoutShareNode = new HashSet<>();

        getPermOrg(orgroot,orgIds, orgIdsWithoutShareNode);

        // The permission map is applied only in CM or RPT. Orgs marked NOPERM are dropped; a
        // missing map keeps all orgs.
        if (this.isCM() || this.isRPT()) {
            PermPackageList permMap = getCachePermMap();
            if (permMap != null) {
                orgIds = orgIds.stream().filter(e -> permMap.getPermEnum(e) != PermEnum.NOPERM)
                        .collect(Collectors.toSet());
            }
        }

        return orgIds;
    }

    private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
        List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair("scenario", "bcm_scenemembertree"),
                Pair.onePair("year", "bcm_fymembertree"), Pair.onePair("period", "bcm_periodmembertree"));
        // Without an org tree, currency is never added, whatever the currency.
        if (withoutOrgTree) {
            return dimensionPairList;
        }

        if (!isEcCurrency) {
            //若非本币，加入币别维度
            dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
        }
        return dimensionPairList;
    }

    protected Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
        TabInfo tempTabInfo = this.getTabInfo(getTabLabelInfo());

        // With no cycle table id, the current tab's id is the tree node to read templates from.
        Set<Long> selectTemplateIdSet = getTemplateIds(cycleTablesId == null ? tempTabInfo.id + "" : cycleTablesId,
                true, false);

        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    protected Set<Long> filterTemplateByPermClass(Set<Long> selectTemplateIdSet) {
        //权限分类过滤
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        //非模型管理员时过滤无权限的模板
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(
                    "bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds) && selectTemplateIdSet != null) {
                selectTemplateIdSet = selectTemplateIdSet.stream().filter(id -> !noPermIds.contains(id))
                        .collect(Collectors.toSet());
            }
        }
        return selectTemplateIdSet;
    }

    protected Set<Long> getSelectTemplateIdSetByList(List<Long> cycleTablesIds) {
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        for (Long cycleTablesId : cycleTablesIds) {
            selectTemplateIdSet.addAll(getTemplateIds(String.valueOf(cycleTablesId), true, false));
        }

        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    private void change2OriginalEntity(List<DynamicObject> reportList) {
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        // 手工生成的报表列表记录，需要使用原始的成员
        Set<Long> originalOrgIds = getOrgRange();
        Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);

        Map<Long, Long> base2OrginalMap = new HashMap<>();
        // Inverts the original-to-base map. If two originals share a base member, the later entry
        // wins. Example: original 5 with base 12 makes rows with entity 12 point back to 5.
        mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));

        for (DynamicObject r : reportList) {

            // The entity value is read from "entity" when the type has that property, otherwise
            // from "entity.id". It may be a DynamicObject or a plain id.
            String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity"
                    : "entity.id";
            boolean isDynaObject = r.get(field) instanceof DynamicObject;
            Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
            // Rows whose entity has no original member keep their base member.
            if (base2OrginalMap.containsKey(tmpId)) {
                if (isDynaObject) {
                    //替换为原始组织
                    r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
                } else {
                    r.set(field, base2OrginalMap.get(tmpId));
                }

            }
        }
    }

    protected QFilter getReportTypeFilter() {
        return kd.fi.bcm.business.util.TemplateUtil.getReportTypeFilter();
    }

}
