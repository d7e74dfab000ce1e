package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * Builds, for the selected rows, a map from (base org id, cycle table id) to the templates
     * shown for that pair, and fills temNameMap with their names. The result is empty unless cycle
     * table status is shown in the cycle table view.
     */
    private Map<Pair<Long, Long>, Set<Long>> preDataForCtView(Set<Long> orgrange, Map<Long, String> temNameMap) {
        Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
        if (isShowCTStatus() && isCycleTablesView()) {
            QFilter filter = new QFilter("id", "in", getSelectedPks());
            BillList billList = (BillList) getView().getControl("billlistap");
            Map<Long, List<Long>> orgCtMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), "cycletable.id,entity.id", new QFilter[] { filter });
            if (!dynamicObjectCollection.isEmpty()) {
                Set<Long> ctSet = new HashSet<>(16);
                dynamicObjectCollection.forEach(dyo -> {
                    long ctId = dyo.getLong("cycletable.id");
                    ctSet.add(ctId);
                    long entityId = dyo.getLong("entity.id");
                    // Entity ids are replaced by their base member id before grouping, so every
                    // key of orgCtMap is a base member id.
                    entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                    if (!orgCtMap.containsKey(entityId)) {
                        orgCtMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> ctList = orgCtMap.get(entityId);
                    ctList.add(ctId);
                });
                Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                Map<Long, Set<Long>> disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                disMaps = delNoOrgMember(disMaps, orgrange);
                Set<Long> tempIds = disMaps.keySet();
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                // Without F7 values rTempIds stays empty. Every (org, cycle table) pair is then
                // still returned, with an empty template set.
                if (f7IdMap != null) {
                    Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"),tempIds);
                    List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                    rTempIds = new HashSet<>(source2Right.values());
                    List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
                    for (TemplateModel templateModel : templateModelList) {
                        boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                        // A template is dropped, and gets no name entry, when
                        // handleTemplateViewPageDim returns true or its usage is FORQUERY.
                        if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                            temNameMap.put(templateModel.getId(), templateModel.getName());
                        } else {
                            rTempIds.remove(templateModel.getId());
                        }
                    }
                }
                Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
                // These are effectively final copies, so the lambdas below can capture them.
                Set<Long> finalRTempIds = rTempIds;
                Map<Long, Set<Long>> finalDisMaps = disMaps;
                orgCtMap.entrySet().forEach(entry -> {
                    Long orgId = entry.getKey();
                    List<Long> value = entry.getValue();
                    cycleTablesDetail.entrySet().forEach(entry1 -> {
                        Long ctId = entry1.getKey();
                        // Only cycle tables referenced by this org's selected rows produce an
                        // entry. The pair is stored even when no template survives the filters.
                        if (value.contains(ctId)) {
                            Set<Long> finaTemplates = new HashSet<>(16);
                            Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id)).collect(Collectors.toSet());
                            tempSet.forEach(id -> {
                                // A template is kept only when the distribution map lists this org
                                // for it.
                                if (finalDisMaps.get(id) != null && finalDisMaps.get(id).contains(orgId)) {
                                    finaTemplates.add(id);
                                }
                            });
                            map.put(Pair.onePair(orgId, ctId), finaTemplates);
                        }
                    });
                });
            }
        }
        return map;
    }

    /**
     * 校验报表状态后弹出报表说明窗口，关闭时回调上报或打回
     *
     * @param PKS      选择的id
     */
    private void actionCommitOrCallback(String actionId, Object[] PKS) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the first selected id is used, so PKS must not be empty. The entity, fyear and
        // period values must parse as longs.
        Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
        Object currency = DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), Long.valueOf(data.get("entity")), Long.valueOf(data.get("fyear")), Long.valueOf(data.get("period")));
        data.put("currency", currency.toString());
        if (checkReportStatus(actionId, data)) {
            formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            // The action id travels with the close callback, so the handler can tell commit from
            // callback.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean checkReportStatus(String actionId, Map<String, String> data) {
        // Only "commit_callback" requires a complete report. Any other action id is treated as a
        // callback and requires a committed report.
        if ("commit_callback".equals(actionId)) {
            if (!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。", "ReportListPlugin_39", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        } else if (!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", "ReportListPlugin_43", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 自动提交本位币和组织流程
     */
    private void autoCommitOrgProcess(Set<Long> orgIds) {
        // This runs only in the cycle table view with cycle table status shown, with model
        // parameter CM036 on, and outside the user task tab.
        if (isCycleTablesView() && isShowCTStatus() && ConfigServiceHelper.getBoolParam(getModelId(), "CM036") && !this.isTabUserTask()) {
            Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgIds);
            Map<Long, Set<Long>> map = new HashMap<>(cycleTablesDisByOrg.size());
            Set<Long> ctSet = new HashSet<>(16);
            QFilter qFilter = new QFilter("belongtask", "=", CycleTableTaskEnum.ONLYREJECT.getCode());
            qFilter.and("model", "=", getModelId());
            HashMap<String, Long> f7id = getF7id(null);
            if (f7id != null) {
                qFilter.and("scenario", "=", f7id.get("scenariof7id"));
            }
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable", new QFilter[] { qFilter }, "number", -1);
            if (list.isEmpty()) {
                return;
            }
            // The map keeps, per org, only the distributed cycle tables whose belongtask is
            // ONLYREJECT. Empty or null distributions add nothing.
            cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
                if (ctIds != null && !ctIds.isEmpty()) {
                    ctIds.forEach(id -> {
                        if (list.contains(id)) {
                            if (!map.containsKey(orgId)) {
                                map.put(orgId, new HashSet<>(16));
                            }
                            map.get(orgId).add(id);
                            ctSet.add(id);
                        }
                    });
                }
            });
            if (ctSet.isEmpty() || map.isEmpty()) {
                return;
            }
            QFilter statusFilter = new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
            QFilter orgFilter = new QFilter("entity", "in", map.keySet());
            QFilter ctQfilter = new QFilter("cycletable", "in", ctSet);
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport", "id,entity.id,cycletable.id", new QFilter[] { getFilter(this.getF7id(null)), statusFilter, orgFilter, ctQfilter });
            if (objects == null || objects.isEmpty()) {
                return;
            }
            // Cycle tables already in committed status for the current F7 context are removed from
            // each org's pending set.
            objects.forEach(dyo -> {
                if (map.get(dyo.getLong("entity.id")) != null) {
                    map.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
                }
            });
            Set<Long> commitOrgs = new HashSet<>(orgIds.size());
            // Only orgs whose every only-reject cycle table is now committed get their flow
            // committed. Orgs that had no such cycle table never entered the map, so they are
            // never committed here.
            map.forEach((key, value) -> {
                if (value == null || value.isEmpty()) {
                    commitOrgs.add(key);
                }
            });
            if (commitOrgs.isEmpty()) {
                return;
            }
            HashMap<String, Long> F7idMap = getF7id(null);
            if (F7idMap == null) {
                return;
            }
            Long modelId = F7idMap.get("modelf7id");
            Long scenarioId = F7idMap.get("scenariof7id");
            Long yearId = F7idMap.get("yearf7id");
            Long periodId = F7idMap.get("periodf7id");
            String modelNumber = MemberReader.findModelNumberById(modelId);
            String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
            String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
            commitOrgs.forEach(orgId -> {
                McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                String orgNumber = orgNode.getNumber();
                FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scenarioId, sceneNumber), SimpleItem.newOne(yearId, yearNumber), SimpleItem.newOne(periodId, periodNumber));
                List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
                fixedItem.setOrgList(orgList);
                MergeControlService mergeControlService = MergeControlService.getInstance();
                // Orgs whose flow is already submitted are skipped. Calculation runs synchronously
                // and only for leaf orgs that need it, so it finishes before the stage commit.
                if (!mcStatus.getFlow().isSubmit()) {
                    if (mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
                        MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                        // 执行计算流程
                        mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                    }
                    Map<String, Object> stageConditionMap = new HashMap<>(16);
                    stageConditionMap.put("stepid", null);
                    stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportListPlugin_138", "fi-bcm-formplugin", new Object[0]));
                    stageConditionMap.put("includeson", "1");
                    stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                    stageConditionMap.put("isEc", "EC");

                    ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                    // A failed commit shows a tip for that org and moves on. Other orgs in the set
                    // are still committed.
                    if (!resultBox.isSuccess()) {
                        List<MessageInfo> messageList = resultBox.getMessageList();
                        List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                        // The format uses positional indexes: %1$s to %4$s are org, year, period
                        // and scenario, and %5$s is the error messages joined by commas.
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("本位币流程提交失败：%5$s。（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。", "ReportListPlugin_126", "fi-bcm-formplugin", new Object[0]), orgNode.getName(), MemberReader.findFyMemberById(modelNumber, yearId).getName(), MemberReader.findPeriodMemberById(modelNumber, periodId).getName(), MemberReader.findScenaMemberById(modelNumber, scenarioId).getName(), String.join(",", errorMsg)));
                    } else {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("本位币流程已经提交（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。", "ReportListPlugin_99", "fi-bcm-formplugin", new Object[0]), orgNode.getName(), MemberReader.findFyMemberById(modelNumber, yearId).getName(), MemberReader.findPeriodMemberById(modelNumber, periodId).getName(), MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
                    }
                }
            });
        }
    }

    /**
     * Appends one Error-level entry with the given title and message. Existing entries are kept.
     */
    public void dealOperationResult(OperationResult operationResult, String message, String title) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * Fills orgCtReportMap with (org, cycle table) to report row, and ctOrgRptStatusMap with (org,
     * template) to cycle table id. Outside the cycle table status view, rows come from
     * bcm_cycletablereport for the selected templates and entityMap's orgs.
     */
    public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, Map<Pair<Object, Object>, Long> ctOrgRptStatusMap, Map<Long, Long> entityMap, Map<Long, Pair<Long, String>> orgId2CyDys) {
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        BillList billList = (BillList) getView().getControl("billlistap");
        boolean flag = !isShowCTStatus() || !isCycleTablesView();
        String select = "";
        if (flag) {
            select = "template.id";
        } else {
            select = "cycletable,cycletable.id,cycletable.number,cycletable.name,entity.id,template.id,reportstatus,cycletablerpt.id,model.id,scene.id,fyear.id,period.id,currency.id";
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), select, new QFilter[] { filter });
        List<DynamicObject> objectList = (List<DynamicObject>) dynamicObjectCollection.stream().collect(Collectors.toList());
        if (flag) {
            Set<Long> templateIds = new HashSet<>(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(dynamicObject -> templateIds.add(dynamicObject.getLong("template.id")));
            QFilter templateFilter = new QFilter("report_entry.template.id", "in", templateIds);
            QFilter orgFilter = new QFilter("entity.id", "in", entityMap.values());
            DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
            // DC is handled like EC. Neither adds a currency condition to the query; the
            // always-true filter keeps the filter array the same length.
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            QFilter currencyfilter;
            if (!isEcCurrency) {
                currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
            } else {
                currencyfilter = new QFilter("1", "=", 1);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", "id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template,currency.id", new QFilter[] { templateFilter, getFilter(this.getF7id(null)), orgFilter, currencyfilter });
            objectList.clear();
            objectList = Arrays.asList(objects.clone());
            if (isEcCurrency) {
                // For EC and DC, a row is kept only when its currency equals p1 of the org's
                // orgId2CyDys entry. Orgs without an entry are dropped.
                objectList = objectList.stream().filter(dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1.longValue() == dyn.getLong("currency.id")).collect(Collectors.toList());
            }
        }
        objectList.forEach(dynamicObject -> {
            Long ctId = dynamicObject.getLong("cycletable.id");
            // Rows without a cycle table are skipped. An unset reference reads as 0.
            if (ctId == null || ctId == 0L) {
                return;
            }
            Long orgId = dynamicObject.getLong("entity.id");
            // In the cycle table status view, entity ids are mapped through entityMap. An id
            // missing from it gives a null org in the keys.
            if (!flag) {
                orgId = entityMap.get(orgId);
            }
            orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
            Set<Long> templateIdSet = getSelectTemplateIdSet(ctId.toString());
            // Outside the cycle table view, an empty selection falls back to the templates in the
            // row's report_entry.
            if (!isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty())) {
                if (dynamicObject.getDynamicObjectCollection("report_entry") != null) {
                    templateIdSet = new HashSet<>(16);
                    for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
                        templateIdSet.add(dyo.getLong("template.id"));
                    }
                }
            }
            if (!templateIdSet.isEmpty()) {
                // Map.put replaces any earlier value, so a later row with the same org and
                // template replaces the earlier cycle table id.
                for (Long id : templateIdSet) {
                    ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
                }
            }
        });
    }
}
