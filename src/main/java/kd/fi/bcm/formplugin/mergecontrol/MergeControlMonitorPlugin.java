/*
 * Drives the consolidation monitoring form: it checks that model, scenario, year, period and
 * organization are all filled, then loads per-organization status counts, ratio labels, pie and
 * bar charts, ranking tables and Excel exports through MergeControlMonitorService. refreshPageData
 * is the central entry point; it reloads the stage combo and then runs five refresh tasks on the
 * merge-control monitor thread pool. The page cache carries state between events: the current
 * census tab, whether the stage combo is shown, and the serialized flow-commit rows that a pooled
 * task leaves for the form thread to write into the table. Tab selection, filter-type changes and
 * export clicks refresh or export only their own panel. Every data path first calls
 * validPageParams, which clears the whole page when a required dimension is missing.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.StageMcStatus;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlMonitorService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 合并监控
 *
 */
public class MergeControlMonitorPlugin extends AbstractBaseListPlugin {

    /**
     * Dimension fields whose single-member F7 pickers are registered as LEAF in initialize.
     */
    private static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "year", "period");
    /**
     * Organization field whose F7 picker is registered as NOLEAF, so non-leaf members are allowed.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /**
     * Every dimension key passed to propertyChangedModelUse when the model changes.
     */
    private static final Set<String> ALL_KEYS = Sets.newHashSet("scenario", "year", "period", "entity");
    private static final String COMBO_STAGE = "stage";
    private static final String COMBO_FIELD = "combofield";
    /**
     * Page-cache key holding "true" once loadComboStage finds enabled stages; getStageId reads the
     * stage combo only while this parses as true.
     */
    private static final String IS_SHOW_STAGE = "isShowStage";
    private static final String ENTITY_CENSUS = "entitycensus";
    private static final String CHKCHECK_CENSUS = "chkcheckcensus";
    private static final String REPORT_WEAVEN_CENSUS = "reportweavencensus";
    private static final String CHKREPORT_CENSUS = "chkreportcensus";
    private static final String COMMIT_ENTITY = "commitentity";
    private static final String CHCHECK_ENTITY = "chcheckentity";
    private static final String FLOWCOMMIT_ENTITY = "flowcommitentity";
    private static final String REPORT_ENTITY = "reportentity";
    private static final String CHKREPORT_ENTITY = "chkreportentity";
    private static final String RETURN_ENTITY = "returnentity";
    private static final String UNWEAVE_ENTITY = "unweaveentity";
    private static final String CR_PIECHARTAP = "crpiechartap";
    private static final String ENTITY_PIECHARTAP = "countentitypie";
    private static final String CHK_PIECHARTAP = "countchkpie";
    private static final String REPORT_PIECHARTAP = "countreportpie";
    private static final String CHKREPORT_PIECHARTAP = "countchkreportpie";
    /**
     * Filter-type value that selects the organization-based data builders; any other value of the
     * return or flow-commit filter selects the report-based builders.
     */
    private static final String ENTITY_TYPE = "1";
    private static final String RETURNFILTER_TYPE = "returnfiltertype";
    private static final String FCFILTER_TYPE = "fcfiltertype";
    private static final String EXPORT_RETURN_ENTITY = "exportreturnentry";
    private static final String EXPORT_UNWEAVEN_ENTITY = "exportunweavenentry";
    private static final String EXPORT_FC_ENTITY = "exportfcentry";
    private static final String EXPORT_ALL = "export";
    private static final String RETURN_BAR_CHARTAP = "returnbarchartap";
    private static final String RETURN_ENTITYDATA_CACHE_KEY = "returnentity_data";
    private static final String UNWEAVE_ENTITYDATA_CACHE_KEY = "unweaveentity_data";
    /**
     * Page-cache key for the serialized top-ten flow-commit rows that
     * refreshFlowCommitEntity(false) stores and refreshPageData reads back.
     */
    private static final String FC_ENTITYDATA_CACHE_KEY = "fcentity_data";
    /**
     * Page-cache key for the census tab last selected; refreshCount and the full export branch on
     * it.
     */
    private static final String CURRENT_SELECT_TAB = "currenct_select_tab";
    /**
     * Shared singleton used by refreshCardEntity to batch-load merge data for all organizations in
     * scope.
     */
    private static final MergeStatusService mcService = MergeStatusService.getInstance();
    /**
     * Export buttons whose data is built from the base-member organization set and an org- or
     * report-level ranking.
     */
    private static final Set<String> exportMemberEntitySet = new HashSet<>(Arrays.asList(EXPORT_RETURN_ENTITY, EXPORT_UNWEAVEN_ENTITY, EXPORT_FC_ENTITY));
    /**
     * Export button that exports the table of whichever census tab is currently selected.
     */
    private static final Set<String> exportNoMemberEntitySet = new HashSet<>(Collections.singletonList(EXPORT_ALL));

    @Override
    public void initialize() {
        // Registers the single-member F7 types for all four dimension fields before the form loads
        // data.
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.NOLEAF, map);
        super.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar's only handled item is "refresh", see itemClick.
        addItemClickListeners("toolbarap");
        Tab subTab = getControl("tabap");
        // Selecting one of the four census tabs first validates the dimensions, then records that
        // tab as current and rebuilds only that tab's table and chart. With invalid dimensions the
        // tab is not recorded, so refreshCount and the full export keep using the previous tab.
        subTab.addTabSelectListener(tab -> {
            switch (tab.getTabKey()) {
                case ENTITY_CENSUS:
                    if (validPageParams()) {
                        getPageCache().put(CURRENT_SELECT_TAB, ENTITY_CENSUS);
                        refreshEntityCommitEntity(true);
                    }
                    break;
                case CHKCHECK_CENSUS:
                    if (validPageParams()) {
                        getPageCache().put(CURRENT_SELECT_TAB, CHKCHECK_CENSUS);
                        refreshChCheckEntity();
                    }
                    break;
                case REPORT_WEAVEN_CENSUS:
                    if (validPageParams()) {
                        getPageCache().put(CURRENT_SELECT_TAB, REPORT_WEAVEN_CENSUS);
                        refreshReportEntity();
                    }
                    break;
                case CHKREPORT_CENSUS:
                    if (validPageParams()) {
                        getPageCache().put(CURRENT_SELECT_TAB, CHKREPORT_CENSUS);
                        refreshChkReportEntity();
                    }
                    break;
                default:
                    break;
            }
        });
        // Both export sets go to the same click handler, which tells them apart by control key.
        addClickListeners(exportMemberEntitySet.toArray(new String[0]));
        addClickListeners(exportNoMemberEntitySet.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entity census tab is the default current tab, so the first refreshCount rebuilds the
        // organization submission table.
        getPageCache().put(CURRENT_SELECT_TAB, ENTITY_CENSUS);
        initPageParams();
        // Applies the same metadata override to all five unweaven_progress_N bars, the five
        // ranking slots that refreshUnweavenProgressBar fills.
        for (int i = 0; i < 5; i++) {
            getView().updateControlMetadata("unweaven_progress_" + i, MapInitHelper.ofMap("fc", "null"));
        }
        refreshPageData();
    }

    private void initPageParams() {
        // Reads the launch context from the show parameters and casts each value to Long; the
        // values are written into the dimension fields before any data is loaded.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("sceneId");
        Long yearId = (Long) getView().getFormShowParameter().getCustomParam("yearId");
        Long periodId = (Long) getView().getFormShowParameter().getCustomParam("periodId");
        Long entityId = (Long) getView().getFormShowParameter().getCustomParam("entityId");
        setValue("model", modelId);
        setValue("scenario", sceneId);
        setValue("year", yearId);
        setValue("period", periodId);
        setValue("entity", entityId);
        // Stores the model id as a string in the page cache; a null model id is stored as the text
        // "null".
        getPageCache().put("model", String.valueOf(modelId));
        // Loads the stage combo before refreshPageData, so getStageId already sees the stage state
        // on the first refresh.
        loadComboStage(modelId, sceneId, yearId, periodId);
    }

    private void refreshPageData() {
        // Returns early when a dimension is missing; validPageParams has already cleared every
        // panel in that case.
        if (!validPageParams()) {
            return;
        }
        FixedItem fixedItem = getFixedItem();
        // Reloads stages for the current model and scenario, because either may have changed since
        // the last refresh.
        loadComboStage(fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        // The five refresh tasks run through the merge-control monitor thread pool.
        // refreshFlowCommitEntity is bound to its no-argument overload, so it only caches its rows
        // and does not touch the entry table.
        IRunner[] tasks = new IRunner[]{this::refreshCount, this::refreshReturnEntity, this::refreshCardEntity, this::refreshFlowCommitEntity, this::refreshUnWeaveEntity};
        ThreadPoolService.runInWaitingMergeControlMonitorThread(tasks);
        // Reads back the flow-commit rows cached by the pooled task and writes them into the table
        // here. This relies on the pool call having finished that task before it returns.
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) deSerializedBytes(getPageCache().get(FC_ENTITYDATA_CACHE_KEY));
        getModel().deleteEntryData(FLOWCOMMIT_ENTITY);
        createEntryRow(FLOWCOMMIT_ENTITY, dynamicObjects);
    }

    private void refreshCount() {
        // Falls back to the entity census tab when no tab is recorded and writes that default back
        // to the page cache.
        String currentSelectTab = getPageCache().get(CURRENT_SELECT_TAB);
        if (StringUtils.isEmpty(currentSelectTab)) {
            currentSelectTab = ENTITY_CENSUS;
            getPageCache().put(CURRENT_SELECT_TAB, ENTITY_CENSUS);
        }
        // The entity submission data is always rebuilt because the submission-rate chart depends
        // on it. Its table and count chart are rewritten only when the entity tab is the current
        // one.
        refreshEntityCommitEntity(currentSelectTab.equals(ENTITY_CENSUS));
        // The current tab's own table and chart are rebuilt as well; the entity tab needs nothing
        // more because the call above already covered it.
        switch (currentSelectTab) {
            case CHKCHECK_CENSUS:
                refreshChCheckEntity();
                break;
            case REPORT_WEAVEN_CENSUS:
                refreshReportEntity();
                break;
            case CHKREPORT_CENSUS:
                refreshChkReportEntity();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the refresh button has behaviour here; every other item is left to the superclass.
        switch (itemKey) {
            case "refresh":
                refreshPageData();
                break;
            default:
                break;
        }
    }

    private void refreshCardEntity() {
        // Counts, per organization in scope, calculation completion for the ec and pc data, items
        // in approval, check-report results and mapping-check results, and then writes five ratio
        // labels. With an empty scope every counter stays 0 and each label shows 0.00% and "0 /
        // 0".
        String orgScope = getOrgScope();
        FixedItem fixedItem = getFixedItem();
        int completeCalculate = 0;
        int needCalculate = 0;
        int pcCompleteCalculate = 0;
        int pcNeedCalculate = 0;
        int examine = 0;
        int passChk = 0;
        int needChk = 0;
        int completeCheckstatus = 0;
        int needCheckStatus = 0;
        // The organization set depends on the combo scope, which defaults to "directlevel" in
        // getOrgScope.
        Set<Long> orgIds = MergeControlMonitorService.getAllOrgIds(fixedItem, orgScope);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            Long modelId = fixedItem.getModelId();
            Long stageId = getStageId();
            // Loads merge data for every organization at once; the loop then iterates this map,
            // which may hold fewer entries than orgIds.
            Map<Long, MergeData> mergeDataMap = mcService.batchGetMcData(modelId, fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), orgIds);
            for (Map.Entry<Long, MergeData> mergeDataEntry : mergeDataMap.entrySet()) {
                MergeData mergeData = mergeDataEntry.getValue();
                DynamicObject ecData = mergeData.getEcData();
                DynamicObject pcData = mergeData.getPcData();
                // 计算次数统计
                if (ecData == null) {
                    // 企业合并未计算
                    needCalculate++;
                }
                else {
                    String calculateStatus = ecData.getString("calculatestatus");
                    // A missing record and any calculate status other than "C" both count as still
                    // to calculate. Example: four organizations with statuses C, C, null and
                    // another code give 2 complete out of 4 in total.
                    if ("C".equals(calculateStatus)) {
                        completeCalculate++;
                    }
                    else {
                        needCalculate++;
                    }
                }
                // The pc counters use the same rule on the pc data, independently of the ec
                // result.
                if (pcData == null) {
                    // 个别合并未计算
                    pcNeedCalculate++;
                }
                else {
                    String pcCalculateStatus = pcData.getString("calculatestatus");
                    if ("C".equals(pcCalculateStatus)) {
                        pcCompleteCalculate++;
                    }
                    else {
                        pcNeedCalculate++;
                    }
                }
                // 流程审核--
                if (stageId != 0) {
                    // 多阶段
                    StageMcStatus stageMcStatus = mergeData.getStageMergeStatusMap().get(stageId);
                    // With a stage selected, only that stage's status entry counts. An
                    // organization with no entry for the stage is not counted as in approval.
                    if (stageMcStatus != null) {
                        String status = stageMcStatus.getEcFlowStatus();
                        long flowTaskId = stageMcStatus.getEcFlowTaskId();
                        if ("B".equals(status) && flowTaskId != 0) {
                            //状态为流程提交,并且flowTaskId不为0 则计为审核中
                            examine++;
                        }
                    }
                }
                else {
                    // 独立阶段
                    String status = mergeData.getMergeStatus().getFlow().getStatus();
                    // Without a stage, the overall flow status must be "B" and the ec record must
                    // carry a non-zero flowtask id. An organization without ec data is never
                    // counted.
                    if (ecData != null && "B".equals(status)) {
                        long flowTaskId = ecData.getLong("flowtask");
                        //状态为流程提交,并且flowTaskId不为0 则计为审核中
                        if (flowTaskId != 0) {
                            examine++;
                        }
                    }
                }

                // 检查报告统计
                String chkStatus = mergeData.getMergeStatus().getChkStatus().getStatus();
                // In stage mode the overall check status is replaced by the stage's own status
                // unless it is "Z". A missing stage entry is treated as "B", so that organization
                // counts as still to check.
                if (stageId != 0 && !"Z".equals(chkStatus)) {
                    StageMcStatus stageMcStatus = mergeData.getStageMergeStatusMap().get(stageId);
                    chkStatus = (stageMcStatus == null ? "B" : stageMcStatus.getChkStatus());
                }
                // Empty, "B" and "U" count as still to check and "C" counts as passed. Any other
                // code lands in neither counter, so it drops out of the check ratio's total.
                if (StringUtils.isEmpty(chkStatus) || "B".equals(chkStatus) || "U".equals(chkStatus)) {
                    needChk++;
                }
                else if ("C".equals(chkStatus)) {
                    passChk++;
                }
                // 映射自动检查统计
                IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, mergeDataEntry.getKey());
                // The mapping check is only counted for non-leaf organizations. Leaf organizations
                // are left out of both its numerator and its denominator.
                if (!entity.isLeaf()) {
                    if (ecData == null) {
                        // 映射自动检查未检查
                        needCheckStatus++;
                    }
                    else {
                        String checkStatus = ecData.getString("checkstatus");
                        if ("C".equals(checkStatus)) {
                            // 已完成
                            completeCheckstatus++;
                        }
                        else if (StringUtils.isEmpty(checkStatus) || "A".equals(checkStatus) || "B".equals(checkStatus)) {
                            // 未检查、未完成
                            needCheckStatus++;
                        }
                    }
                }
            }
        }
        // Each ratio uses completed plus pending as its total, so organizations whose status fell
        // into neither branch are left out.
        setCompleteRatioLabel("calcpercent", "calcscale", completeCalculate, completeCalculate + needCalculate);
        setCompleteRatioLabel("pccalcpercent", "pccalcscale", pcCompleteCalculate, pcCompleteCalculate + pcNeedCalculate);
        // The approval ratio uses the full organization set as its denominator, not the number of
        // merge-data entries. Example: 2 in approval out of 8 organizations shows 25.00% and "2 /
        // 8".
        setCompleteRatioLabel("examinepercent", "examinescale", examine, orgIds.size());
        setCompleteRatioLabel("chkpercent", "chkscale", passChk, passChk + needChk);
        setCompleteRatioLabel("checkpercent", "checkscale", completeCheckstatus, completeCheckstatus + needCheckStatus);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dimension and scope changes end in a full refresh. A filter-type change refreshes only
        // its own panel, and any other property does nothing.
        String changeName = e.getProperty().getName();
        switch (changeName) {
            case "model":
            case "entity":
                if ("model".equals(changeName)) {
                    // A model change is handed, with all four dimension keys, to the inherited
                    // propertyChangedModelUse before the fall-through refresh.
                    propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
                } else if ("entity".equals(changeName)) {
                    // Only the first change in the change set is inspected; clearing the
                    // organization field gives a null new value and skips the membership check.
                    DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    Long modelId = getCtrlId("model");
                    if (null != newValue && null != modelId) {
                        QFilter changeOrgFilter = new QFilter("model", "=", modelId).and("id", "=", newValue.getLong("id"));
                        // Checks that the newly picked organization exists in the member tree of
                        // the selected model.
                        DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
                        // An organization outside the model is cleared and the cleared selection
                        // is saved. The return skips the full refresh, so the panels keep their
                        // previous data.
                        if (null == changeToOrg){
                            getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。", "MergeControlMonitorPlugin_13", "fi-bcm-formplugin"));
                            getModel().setValue("entity",null);
                            savetUserSelectWhenOtherChange("entity", new UserSelectModel());
                            return;
                        }
                    }
                }
            // Model and entity changes that pass the check fall through to this break and then to
            // the full refresh below.
            case "scenario":
            case "year":
            case "period":
            case COMBO_FIELD:
            case COMBO_STAGE:
                break;
            // Switching the return filter between organization and report redraws only the
            // return-count bar chart.
            case RETURNFILTER_TYPE:
                if (validPageParams()) {
                    refreshReturnEntity();
                }
                return;
            // Switching the flow-commit filter rewrites the flow-commit table directly, because
            // this call does not go through the thread-pool path.
            case FCFILTER_TYPE:
                if (validPageParams()) {
                    refreshFlowCommitEntity(true);
                }
                return;
            default:
                return;
        }
        // Reached only through the break above, that is, for dimension, scope and stage changes.
        refreshPageData();
    }

    /**
     * 刷新组织提交统计表格和图形
     */
    private void refreshEntityCommitEntity(boolean isRefreshCountEntity) {
        // Builds the organization submission table from the child-id map of the selected
        // organization, then derives the chart data from those rows. The submission-rate chart is
        // refreshed on every call, whatever the flag.
        FixedItem fixedItem = getFixedItem();
        Long modelId = fixedItem.getModelId();
        Long orgId = fixedItem.getEntityId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgScope = getOrgScope();
        // Maps each organization to its child ids for the chosen scope; the same map feeds the
        // table builders and the full export.
        Map<Long, Set<Long>> orgChildIdsMap = MergeControlMonitorService.getOrgChildIdsMap(fixedItem, orgNode, orgScope);
        DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildEntityCommitTableData(getEntryType(COMMIT_ENTITY), fixedItem, orgChildIdsMap, getStageId());
        LinkedHashMap<String, Integer> entityChartData = MergeControlMonitorService.buildEntityChartData(dynamicObjects);
        // When the flag is false, the table and the count pie chart keep their previous content.
        if (isRefreshCountEntity) {
            getModel().deleteEntryData(COMMIT_ENTITY);
            createEntryRow(COMMIT_ENTITY, dynamicObjects);
            // 刷新组织提交统计图表
            refreshEntityCountChart(entityChartData);
        }
        // 组织提交率统计
        refreshCrEntityChart(entityChartData);
    }


    /**
     * 刷新组织检查统计表格和图形
     */
    private void refreshChCheckEntity() {
        FixedItem fixedItem = getFixedItem();
        // Clears the check table before building, so an empty result leaves the table empty rather
        // than stale.
        getModel().deleteEntryData(CHCHECK_ENTITY);
        String orgScope = getOrgScope();
        Long modelId = fixedItem.getModelId();
        Long orgId = fixedItem.getEntityId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        Map<Long, Set<Long>> orgChildIdsMap = MergeControlMonitorService.getOrgChildIdsMap(fixedItem, orgNode, orgScope);
        DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildChCheckEntityTableData(getEntryType(CHCHECK_ENTITY), fixedItem, orgChildIdsMap, getStageId());
        createEntryRow(CHCHECK_ENTITY, dynamicObjects);
        // 刷新组织检查统计图表
        String pieSeriesName = ResManager.loadKDString("检查结果统计", "MergeControlMonitorPlugin_8", "fi-bcm-formplugin");
        LinkedHashMap<String, Integer> entityChartData = MergeControlMonitorService.buildChkEntityChartData(dynamicObjects);
        Map<String, String> chartStyleMap = new HashMap<>(2);
        chartStyleMap.put("customizeLegend", "true");
        chartStyleMap.put("customizeLegendPrefix", "chk_");
        // Same pie settings as refreshChkCountChart, with its "chk_" legend prefix.
        MergeControlMonitorService.refreshChart(this.getControl(CHK_PIECHARTAP), this.getView(), pieSeriesName, entityChartData, chartStyleMap);
    }


    /**
     * 刷新勾稽报告统计表格和图形
     */
    private void refreshChkReportEntity() {
        FixedItem fixedItem = getFixedItem();
        // Clears and refills the check-report table, then redraws its pie chart from the new rows.
        getModel().deleteEntryData(CHKREPORT_ENTITY);
        String orgScope = getOrgScope();
        Long modelId = fixedItem.getModelId();
        Long orgId = fixedItem.getEntityId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        Map<Long, Set<Long>> orgChildIdsMap = MergeControlMonitorService.getOrgChildIdsMap(fixedItem, orgNode, orgScope);
        DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildChkReportEntityTableData(getEntryType(CHKREPORT_ENTITY), fixedItem, orgChildIdsMap, getStageId());
        createEntryRow(CHKREPORT_ENTITY, dynamicObjects);
        LinkedHashMap<String, Integer> entityChartData = MergeControlMonitorService.buildChkReportEntityChartData(dynamicObjects);
        // 勾稽报告统计
        refreshChkReportCountChart(entityChartData);
    }

    /**
     * 刷新组织报表统计表格和图形
     */
    private void refreshReportEntity() {
        FixedItem fixedItem = getFixedItem();
        // Clears and refills the report preparation table, then redraws its pie chart from the new
        // rows.
        getModel().deleteEntryData(REPORT_ENTITY);
        String orgScope = getOrgScope();
        Long modelId = fixedItem.getModelId();
        Long orgId = fixedItem.getEntityId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        Map<Long, Set<Long>> orgChildIdsMap = MergeControlMonitorService.getOrgChildIdsMap(fixedItem, orgNode, orgScope);
        DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildReportEntityTableData(getEntryType(REPORT_ENTITY), fixedItem, orgChildIdsMap, getStageId());
        createEntryRow(REPORT_ENTITY, dynamicObjects);
        LinkedHashMap<String, Integer> entityChartData = MergeControlMonitorService.buildReportEntityChartData(dynamicObjects);
        // 报表编制统计
        refreshReportCountChart(entityChartData);
    }

    /**
     * 刷新流程打回次数柱状图
     */
    private void refreshReturnEntity() {
        FixedItem fixedItem = getFixedItem();
        String orgScope = getOrgScope();
        // The base-member organization set is cached under the process id plus model,
        // organization, scenario, year, period and scope, so the other ranking panels and the
        // exports reuse one computed set for the same selection.
        Set<Long> orgIds = CacheGenFactory.getTemporaryCache().getOrLoad(MergeControlMonitorService.getProcessId() + "baseMemberOrgIds" + fixedItem.getModelId() + fixedItem.getEntityId() + fixedItem.getScenarioId() + fixedItem.getFyId() + fixedItem.getPeriodId() + orgScope,
                () -> QueryMemberDetailsHelper.change2BaseMember(MergeControlMonitorService.getAllOrgIds(fixedItem, orgScope)));
        String returnType = getReturnFilterType();
        Map<Long, Integer> returnNums;
        // Filter value "1" counts returns per organization; any other value counts them per
        // report.
        if (returnType.equals(ENTITY_TYPE)) {
            returnNums = MergeControlMonitorService.buildOrgReturnNums(fixedItem, orgIds, getStageId());
        }
        else {
            returnNums = MergeControlMonitorService.buildReportReturnNums(fixedItem, orgIds, getStageId());
        }
        // Sorts the counts in descending order and keeps the first ten in a LinkedHashMap so the
        // order survives. Example: {A=3, B=7, C=5} gives B, C, A.
        LinkedHashMap<Long, Integer> sortReturnNums = returnNums.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                .limit(10).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = MergeControlMonitorService.getOrgEntityNameRecordMap(fixedItem, orgIds);
        List<Pair<String, Integer>> dataList = new ArrayList<>(10);
        for (Map.Entry<Long, Integer> returnNumsEntry : sortReturnNums.entrySet()) {
            Long orgId = returnNumsEntry.getKey();
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgId);
            // Uses the name record when one exists for the organization, otherwise the name from
            // the member tree.
            dataList.add(new Pair<>(entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName(), returnNumsEntry.getValue()));
        }
        String serieName = ResManager.loadKDString("流程打回次数", "MergeControlMonitorPlugin_4", "fi-bcm-formplugin");
        MergeControlMonitorService.refreshReturnBarChartap(this.getControl(RETURN_BAR_CHARTAP), serieName, dataList, 10);
    }


    /**
     * 创建分录行数据
     *
     * @param entity
     * @param dynamicObjects
     */
    private void createEntryRow(String entity, DynamicObjectCollection dynamicObjects) {
        // Copies the collection into an ArrayList so both entry sources go through the same list
        // overload.
        createEntryRow(entity, new ArrayList<>(dynamicObjects));
    }

    /**
     * 创建分录行数据
     *
     * @param entity
     * @param dynamicObjects
     */
    private void createEntryRow(String entity, List<DynamicObject> dynamicObjects) {
        // An empty or null list leaves the entry untouched. Callers clear the entry first, so the
        // table then stays empty.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        EntryType entityType = getEntryType(entity);
        // 属性集合，不包括id和seq
        List<String> properties = entityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        properties.remove("seq");
        properties.remove("id");
        IDataModel dataModel = this.getModel();
        // All rows are created in one batch, and their values are set between beginInit and
        // endInit, before the entry is pushed to the view.
        dataModel.beginInit();
        // rows[i] is the model row index created for dynamicObjects.get(i), so values are written
        // by the returned index, not by the loop counter.
        int[] rows = dataModel.batchCreateNewEntryRow(entity, dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            int rowIndex = rows[i];
            DynamicObject dynamicObject = dynamicObjects.get(i);
            for (String propertie : properties) {
                dataModel.setValue(propertie, dynamicObject.get(propertie), rowIndex);
            }
        }
        dataModel.endInit();
        this.getView().updateView(entity);
    }

    private EntryType getEntryType(String entity) {
        // Looks up the entry's metadata by key among all entities of the form's data entity type
        // and casts it to EntryType.
        MainEntityType maintype = getModel().getDataEntityType();
        return (EntryType) maintype.getAllEntities().get(entity);
    }

    /**
     * 获取f7控件的id
     *
     * @param sign
     * @return
     */
    private Long getF7Id(String sign) {
        // Returns 0 when the field is empty or holds anything other than a DynamicObject.
        Object dy = this.getValue(sign);
        if (dy instanceof DynamicObject) {
            return ((DynamicObject) dy).getLong("id");
        }
        return 0L;
    }

    private String getOrgScope() {
        // An unset scope combo is treated as "directlevel".
        Object orgScope = this.getValue(COMBO_FIELD);
        return orgScope == null ? "directlevel" : orgScope.toString();
    }

    private FixedItem getFixedItem() {
        DynamicObject modelDy = this.getCtrl("model");
        DynamicObject scenarioDy = this.getCtrl("scenario");
        DynamicObject yearDy = this.getCtrl("year");
        DynamicObject periodDy = this.getCtrl("period");
        DynamicObject entityDy = this.getCtrl("entity");
        // Builds the FixedItem from the five dimension fields and caches it under the process id
        // plus the five ids, so repeated calls within one refresh reuse it. All five fields must
        // be set, so callers check validPageParams first.
        return CacheGenFactory.getTemporaryCache().getOrLoad(MergeControlMonitorService.getProcessId() + "getFixedItem" + modelDy.getLong("id") + scenarioDy.getLong("id") + yearDy.getLong("id") + periodDy.getLong("id") + entityDy.getLong("id"),
                () -> FixedItem.newOne(SimpleItem.newOne(modelDy.getLong("id"), modelDy.getString("number")), SimpleItem.newOne(scenarioDy.getLong("id"), scenarioDy.getString("number")),
                                       SimpleItem.newOne(yearDy.getLong("id"), yearDy.getString("number")), SimpleItem.newOne(periodDy.getLong("id"), periodDy.getString("number")), SimpleItem.newOne(entityDy.getLong("id"), entityDy.getString("number"))));


    }

    private DynamicObject getCtrl(String ctl) {
        // Returns the raw field value cast to DynamicObject, or null when the field is empty.
        return (DynamicObject) this.getModel().getValue(ctl);
    }


    private Long getStageId() {
        // A missing cache value parses as false, so without loaded stages the result is 0, which
        // refreshCardEntity treats as the independent-stage case.
        if (Boolean.parseBoolean(getPageCache().get(IS_SHOW_STAGE))) {
            Object stageId = this.getValue(COMBO_STAGE);
            // The stage combo stores stage ids as strings; an empty selection also gives 0.
            if ((stageId instanceof String) && StringUtils.isNotEmpty(stageId.toString())){
                return LongUtil.toLong(stageId);
            }
        }
        return 0L;
    }

    private String getReturnFilterType() {
        Object returnFilterType = this.getValue(RETURNFILTER_TYPE);
        // An empty return filter is set to the organization type, so the UI and the built data
        // agree on the default.
        if (returnFilterType == null) {
            setValue(RETURNFILTER_TYPE, ENTITY_TYPE);
            return ENTITY_TYPE;
        }
        return returnFilterType.toString();
    }

    private String getFlowCommitFilterType() {
        Object fcFilterType = this.getValue(FCFILTER_TYPE);
        // Same default as the return filter: an empty flow-commit filter becomes the organization
        // type and is written back.
        if (fcFilterType == null) {
            setValue(FCFILTER_TYPE, ENTITY_TYPE);
            return ENTITY_TYPE;
        }
        return fcFilterType.toString();
    }

    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Only the organization picker gets context: the selected year number and id, the period
        // id and the scenario id. Each value is added only when present.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            // 年份Number、年份ID、期间ID、情景ID
            DynamicObject yearDy = this.getCtrl("year");
            String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
            DynamicObject scenarioDy = this.getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return Collections.emptyMap();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Handles the three ranking exports and the current-tab export; clicks on any other
        // control are ignored.
        if (exportMemberEntitySet.contains(key) || exportNoMemberEntitySet.contains(key)) {
            // 引出按钮点击事件
            if (!validPageParams()) {
                return;
            }
            FixedItem fixedItem = getFixedItem();
            String orgScope = getOrgScope();
            if (exportMemberEntitySet.contains(key)) {
                // Ranking exports use the same cached base-member organization set as the
                // on-screen panels, but export every ranked row instead of the top ten or top
                // five.
                Set<Long> orgIds = CacheGenFactory.getTemporaryCache().getOrLoad(MergeControlMonitorService.getProcessId() + "baseMemberOrgIds" + fixedItem.getModelId() + fixedItem.getEntityId() + fixedItem.getScenarioId() + fixedItem.getFyId() + fixedItem.getPeriodId() + orgScope,
                        () -> QueryMemberDetailsHelper.change2BaseMember(MergeControlMonitorService.getAllOrgIds(fixedItem, orgScope)));
                switch (key) {
                    case EXPORT_RETURN_ENTITY:
                        exportEntity(RETURN_ENTITY, buildReturnEntityData(fixedItem, orgIds), ResManager.loadKDString("流程打回次数", "MergeControlMonitorPlugin_6", "fi-bcm-formplugin"));
                        break;
                    case EXPORT_UNWEAVEN_ENTITY:
                        exportEntity(UNWEAVE_ENTITY, buildUnWeavenEntityData(fixedItem, orgIds), ResManager.loadKDString("未编制报表排名", "MergeControlMonitorPlugin_7", "fi-bcm-formplugin"));
                        break;
                    case EXPORT_FC_ENTITY:
                        exportEntity(FLOWCOMMIT_ENTITY, buildFlowCommitEntityData(fixedItem, orgIds), ResManager.loadKDString("流程提交排名", "MergeControlMonitorPlugin_9", "fi-bcm-formplugin"));
                        break;
                    default:
                        break;
                }
            }
            else {
                // The current-tab export rebuilds the tab's full table data from scratch instead
                // of reading the rows on screen.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), fixedItem.getEntityId());
                Map<Long, Set<Long>> orgChildIdsMap = MergeControlMonitorService.getOrgChildIdsMap(fixedItem, orgNode, orgScope);
                String currentSelectTab = getPageCache().get(CURRENT_SELECT_TAB);
                // The tab key is always present after afterCreateNewData has run, since it is
                // written there before any refresh.
                switch (currentSelectTab) {
                    case ENTITY_CENSUS:
                        exportEntity(COMMIT_ENTITY, MergeControlMonitorService.buildEntityCommitTableData(getEntryType(COMMIT_ENTITY), fixedItem, orgChildIdsMap, getStageId()), ResManager.loadKDString("组织提交统计", "MergeControlMonitorPlugin_1", "fi-bcm-formplugin"));
                        break;
                    case CHKCHECK_CENSUS:
                        exportEntity(CHCHECK_ENTITY, MergeControlMonitorService.buildChCheckEntityTableData(getEntryType(CHCHECK_ENTITY), fixedItem, orgChildIdsMap, getStageId()), ResManager.loadKDString("检查结果统计", "MergeControlMonitorPlugin_8", "fi-bcm-formplugin"));
                        break;
                    case REPORT_WEAVEN_CENSUS:
                        exportEntity(REPORT_ENTITY, MergeControlMonitorService.buildReportEntityTableData(getEntryType(REPORT_ENTITY), fixedItem, orgChildIdsMap, getStageId()), ResManager.loadKDString("报表编制统计", "MergeControlMonitorPlugin_16", "fi-bcm-formplugin"));
                        break;
                    case CHKREPORT_CENSUS:
                        exportEntity(CHKREPORT_ENTITY, MergeControlMonitorService.buildChkReportEntityTableData(getEntryType(CHKREPORT_ENTITY), fixedItem, orgChildIdsMap, getStageId()), ResManager.loadKDString("勾稽报告统计", "MergeControlMonitorPlugin_17", "fi-bcm-formplugin"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void refreshUnWeaveEntity() {
        FixedItem fixedItem = getFixedItem();
        String orgScope = getOrgScope();
        // Ranks organizations by their count of unprepared reports and shows the top five as
        // progress bars.
        Set<Long> orgIds = CacheGenFactory.getTemporaryCache().getOrLoad(MergeControlMonitorService.getProcessId() + "baseMemberOrgIds" + fixedItem.getModelId() + fixedItem.getEntityId() + fixedItem.getScenarioId() + fixedItem.getFyId() + fixedItem.getPeriodId() + orgScope,
                () -> QueryMemberDetailsHelper.change2BaseMember(MergeControlMonitorService.getAllOrgIds(fixedItem, orgScope)));
        Map<Long, Integer> unWeaveData = MergeControlMonitorService.buildReportUnWeaveData(fixedItem, orgIds, getStageId());
        // Keeps the five largest counts in descending order; the first entry becomes the 100%
        // reference in refreshUnweavenProgressBar.
        LinkedHashMap<Long, Integer> sortUnWeavenData = unWeaveData.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                .limit(5).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
        Map<Long, EntityNameRecord> orgEntityNameRecordMap = MergeControlMonitorService.getOrgEntityNameRecordMap(fixedItem, orgIds);
        List<Pair<String, Integer>> dataList = new ArrayList<>(5);
        for (Map.Entry<Long, Integer> unWeavenDataEntry : sortUnWeavenData.entrySet()) {
            Long orgId = unWeavenDataEntry.getKey();
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId);
            EntityNameRecord entityNameRecord = orgEntityNameRecordMap.get(orgId);
            dataList.add(new Pair<>(entityNameRecord == null ? orgNode.getName() : entityNameRecord.getName(), unWeavenDataEntry.getValue()));
        }
        // Fewer than five entries hide the unused slots.
        refreshUnweavenProgressBar(dataList);
    }

    /**
     * 导出表格
     *
     * @param entityName
     * @param dynamicObjects
     * @param fileName
     */
    private void exportEntity(String entityName, DynamicObjectCollection dynamicObjects, String fileName) {
        // Shows a notice instead of producing an empty workbook.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出。", "MergeControlMonitorPlugin_10", "fi-bcm-formplugin"));
            return;
        }
        FixedItem fixedItem = getFixedItem();
        // The workbook layout comes from the entry control with the given key and from the current
        // dimension selection.
        XSSFWorkbook workBook = MergeControlMonitorService.exportData(this.getControl(entityName), fileName, dynamicObjects, fixedItem);
        try {
            String url = ImportAndExportUtil.writeFile(workBook, fileName);
            if (url != null) {
                // The written file is first authorized for download under the current model and
                // app, and only then downloaded; nothing is offered when writeFile returns null.
                DownFileUtil.authorizedDownLoadFileUrl(url, getF7Id("model"), getView().getFormShowParameter().getAppId(), "bcm_mergecontrolmonitor", "1G2FW/G3YIL8");
                downloadFile(url, "bcm_mergecontrolmonitor", "3LAVRDIIQVD/");
            }
        }
        catch (IOException ex) {
            // Write failures surface as a system-error KDException carrying the original
            // IOException.
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    private void refreshFlowCommitEntity() {
        // The thread-pool variant only caches its rows, so the entry table is written on the form
        // thread in refreshPageData.
        refreshFlowCommitEntity(false);
    }

    private void refreshFlowCommitEntity(boolean isCreateEntityNow) {
        FixedItem fixedItem = getFixedItem();
        String orgScope = getOrgScope();
        // Uses the same cached base-member organization set as the other ranking panels.
        Set<Long> orgIds = CacheGenFactory.getTemporaryCache().getOrLoad(MergeControlMonitorService.getProcessId() + "baseMemberOrgIds" + fixedItem.getModelId() + fixedItem.getEntityId() + fixedItem.getScenarioId() + fixedItem.getFyId() + fixedItem.getPeriodId() + orgScope,
                () -> QueryMemberDetailsHelper.change2BaseMember(MergeControlMonitorService.getAllOrgIds(fixedItem, orgScope)));
        DynamicObjectCollection dynamicObjects = buildFlowCommitEntityData(fixedItem, orgIds);
        // Rows are ordered by commit time, earliest first.
        dynamicObjects.sort(Comparator.comparing(o -> o.getDate("fccommittime")));
        // Keeps at most the first ten rows; a shorter list is kept whole.
        List<DynamicObject> dynamicObjectList = dynamicObjects.subList(0, Math.min(10, dynamicObjects.size()));
        // With true, as after a filter change, the table is replaced at once.
        if (isCreateEntityNow) {
            getModel().deleteEntryData(FLOWCOMMIT_ENTITY);
            createEntryRow(FLOWCOMMIT_ENTITY, dynamicObjectList);
        }
        else {
            // The sublist is copied into an ArrayList so that a standalone list is serialized into
            // the page cache.
            getPageCache().put(FC_ENTITYDATA_CACHE_KEY, toByteSerialized(new ArrayList<>(dynamicObjectList)));
        }
    }

    /**
     * 设置完成率、比例控件
     *
     * @param percentName
     * @param scaleName
     * @param completeNum
     * @param total
     */
    private void setCompleteRatioLabel(String percentName, String scaleName, int completeNum, int total) {
        // A zero total gives 0% instead of a division by zero. Example: 3 of 4 shows "75.00%" and
        // "3 / 4".
        double ratio = (total == 0 ? 0D : (double) completeNum / total);
        Label calcPercent = this.getControl(percentName);
        calcPercent.setText(String.format("%.2f%%", ratio * 100));
        Label calcScale = this.getControl(scaleName);
        calcScale.setText(completeNum + " / " + total);
    }

    private Long getCtrlId(String ctl) {
        DynamicObject obj = this.getCtrl(ctl);
        // Returns null for an empty field, which propertyChanged checks before querying the member
        // tree.
        return obj != null ? obj.getLong("id") : null;
    }


    /**
     * 清除各页签的数据
     */
    private void clearPageData() {
        // 清除组织提交统计的表格
        getModel().deleteEntryData(COMMIT_ENTITY);
        // 清除组织检查统计的表格
        getModel().deleteEntryData(CHCHECK_ENTITY);
        // 清除流程提交排名的表格
        getModel().deleteEntryData(FLOWCOMMIT_ENTITY);
        // 清除报表编制统计的表格
        getModel().deleteEntryData(REPORT_ENTITY);
        // 清除勾稽报告统计的表格
        getModel().deleteEntryData(CHKREPORT_ENTITY);
        // Resets every ratio label to 0.00% and "0 / 0".
        setCompleteRatioLabel("calcpercent", "calcscale", 0, 0);
        setCompleteRatioLabel("pccalcpercent", "pccalcscale", 0, 0);
        setCompleteRatioLabel("examinepercent", "examinescale", 0, 0);
        setCompleteRatioLabel("chkpercent", "chkscale", 0, 0);
        setCompleteRatioLabel("checkpercent", "checkscale", 0, 0);
        // 清空记录的缓存
        getPageCache().remove(RETURN_ENTITYDATA_CACHE_KEY);
        getPageCache().remove(UNWEAVE_ENTITYDATA_CACHE_KEY);
        getPageCache().remove(FC_ENTITYDATA_CACHE_KEY);
        // 清除图表数据
        LinkedHashMap<String, Integer> entityChartData = MergeControlMonitorService.buildEntityChartData(null);
        refreshEntityCountChart(entityChartData);
        refreshCrEntityChart(entityChartData);

        LinkedHashMap<String, Integer> chkEntityChartData = MergeControlMonitorService.buildChkEntityChartData(null);
        refreshChkCountChart(chkEntityChartData);

        LinkedHashMap<String, Integer> reportEntityChartData = MergeControlMonitorService.buildReportEntityChartData(null);
        refreshReportCountChart(reportEntityChartData);

        LinkedHashMap<String, Integer> chkReportEntityChartData = MergeControlMonitorService.buildChkReportEntityChartData(null);
        refreshChkReportCountChart(chkReportEntityChartData);

        MergeControlMonitorService.refreshReturnBarChartap(this.getControl(RETURN_BAR_CHARTAP), ResManager.loadKDString("流程打回次数", "MergeControlMonitorPlugin_4",
                "fi-bcm-formplugin"), Collections.emptyList(), 10);
        // A null list hides all five unprepared-report slots.
        refreshUnweavenProgressBar(null);
    }


    private void refreshEntityCountChart(LinkedHashMap<String, Integer> entityChartData) {
        String pieSeriesName = ResManager.loadKDString("组织提交统计", "MergeControlMonitorPlugin_1", "fi-bcm-formplugin");
        Map<String, String> chartStyleMap = new HashMap<>(2);
        chartStyleMap.put("customizeLegend", "true");
        chartStyleMap.put("customizeLegendPrefix", "entity_");
        MergeControlMonitorService.refreshChart(this.getControl(ENTITY_PIECHARTAP), this.getView(), pieSeriesName, entityChartData, chartStyleMap);
    }

    /**
     * 组织提交率统计
     *
     * @param entityChartData
     */
    private void refreshCrEntityChart(LinkedHashMap<String, Integer> entityChartData) {
        String crPieSeriesName = ResManager.loadKDString("组织提交率", "MergeControlMonitorPlugin_2", "fi-bcm-formplugin");
        LinkedHashMap<String, Integer> crEntityChartData = new LinkedHashMap<>(2);
        // The submission-rate ring has two slices: committed, and returned plus uncommitted as
        // pending.
        int commited = entityChartData.getOrDefault("chart_commited", 0);
        int pending = entityChartData.getOrDefault("chart_returned", 0)
                + entityChartData.getOrDefault("chart_uncommit", 0);
        // Example: 6 committed, 1 returned and 3 uncommitted give pending 4, and the subtext shows
        // "60.00%". With no organizations it shows 0.00%.
        double ratio = (commited + pending == 0 ? 0D : (double) commited / (commited + pending));
        crEntityChartData.put("chart_process", commited);
        crEntityChartData.put("chart_pending", pending);
        Map<String, String> chartSytleMap = new HashMap<>(4);
        chartSytleMap.put("insideRadius", "78%");
        chartSytleMap.put("outsideRadius", "90%");
        chartSytleMap.put("text", ResManager.loadKDString("提交率", "MergeControlMonitorPlugin_3", "fi-bcm-formplugin"));
        // The rate is shown as the chart subtext under the title, with two decimals.
        chartSytleMap.put("subtext", String.format("%.2f%%", ratio * 100));
        MergeControlMonitorService.refreshChart(this.getControl(CR_PIECHARTAP), this.getView(), crPieSeriesName, crEntityChartData, chartSytleMap);

    }


    private void refreshChkCountChart(LinkedHashMap<String, Integer> chkEntityChartData) {
        String pieSeriesName = ResManager.loadKDString("检查结果统计", "MergeControlMonitorPlugin_8", "fi-bcm-formplugin");
        Map<String, String> chartStyleMap = new HashMap<>(2);
        chartStyleMap.put("customizeLegend", "true");
        chartStyleMap.put("customizeLegendPrefix", "chk_");
        MergeControlMonitorService.refreshChart(this.getControl(CHK_PIECHARTAP), this.getView(), pieSeriesName, chkEntityChartData, chartStyleMap);
    }

    private void refreshReportCountChart(LinkedHashMap<String, Integer> reportEntityChartData) {
        String pieSeriesName = ResManager.loadKDString("报表编制统计", "MergeControlMonitorPlugin_16", "fi-bcm-formplugin");
        Map<String, String> chartStyleMap = new HashMap<>(2);
        chartStyleMap.put("customizeLegend", "true");
        chartStyleMap.put("customizeLegendPrefix", "report_");
        MergeControlMonitorService.refreshChart(this.getControl(REPORT_PIECHARTAP), this.getView(), pieSeriesName, reportEntityChartData, chartStyleMap);
    }

    private void refreshChkReportCountChart(LinkedHashMap<String, Integer> chkReportEntityChartData) {
        String pieSeriesName = ResManager.loadKDString("勾稽报告统计", "MergeControlMonitorPlugin_17", "fi-bcm-formplugin");
        Map<String, String> chartStyleMap = new HashMap<>(2);
        chartStyleMap.put("customizeLegend", "true");
        chartStyleMap.put("customizeLegendPrefix", "chkreport_");
        MergeControlMonitorService.refreshChart(this.getControl(CHKREPORT_PIECHARTAP), this.getView(), pieSeriesName, chkReportEntityChartData, chartStyleMap);
    }

    public void refreshUnweavenProgressBar(List<Pair<String, Integer>> dataList) {
        // Each ranking slot N has four controls: the progress bar, the name label, the count label
        // and the icon.
        int controlSize = 4;
        // 先隐藏不需要的进度条或图标
        if (CollectionUtils.isEmpty(dataList) || dataList.size() < 5) {
            int size = CollectionUtils.isEmpty(dataList) ? 0 : dataList.size();
            // (5 - size) slots of four controls each fill this array exactly, since j advances
            // once per slot.
            String[] needHindControl = new String[(5 - size) * controlSize];
            int j = 0;
            for (int i = size; i < 5; i++) {
                needHindControl[j * controlSize] = "unweaven_progress_" + i;
                needHindControl[j * controlSize + 1] = "unweaven_campany_" + i;
                needHindControl[j * controlSize + 2] = "unweaven_num_" + i;
                needHindControl[j++ * controlSize + 3] = "unweaven_icon_" + i;
            }
            this.getView().setVisible(false, needHindControl);
        }
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // 显示有数据的，设置进度条等数据
        String[] needVisibleControl = new String[dataList.size() * 4];
        for (int i = 0; i < dataList.size(); i++) {
            needVisibleControl[i * controlSize] = "unweaven_progress_" + i;
            needVisibleControl[i * controlSize + 1] = "unweaven_campany_" + i;
            needVisibleControl[i * controlSize + 2] = "unweaven_num_" + i;
            needVisibleControl[i * controlSize + 3] = "unweaven_icon_" + i;
        }
        this.getView().setVisible(true, needVisibleControl);
        // The list arrives in descending order, so the first count is the largest and serves as
        // the 100% mark.
        int maxNum = (int) dataList.get(0).p2;
        for (int i = 0; i < Math.min(dataList.size(), 5); i++) {
            Integer unweavenNum = dataList.get(i).p2;
            // A zero count hides the bar and both labels but leaves the icon visible. Because the
            // list is descending, a zero maxNum means every slot takes this branch, so the
            // division below never runs with a zero divisor.
            if (unweavenNum == 0) {
                this.getView().setVisible(false, "unweaven_progress_" + i, "unweaven_campany_" + i, "unweaven_num_" + i);
            }
            else {
                ProgressBar progressBar = this.getControl("unweaven_progress_" + i);
                Label campany = this.getControl("unweaven_campany_" + i);
                Label num = this.getControl("unweaven_num_" + i);
                campany.setText(dataList.get(i).p1);
                num.setText(String.format(ResManager.loadKDString("%1$s张", "MergeControlMonitorPlugin_15", "fi-bcm-formplugin"), unweavenNum));
                // Bar length is proportional to the top count and truncated to an int. Example: 6
                // against a maximum of 9 gives 66.
                progressBar.setPercent((int) ((double) unweavenNum / maxNum * 100));
            }
        }
    }

    /**
     * 校验必填的维度是否填写
     *
     * @return
     */
    private boolean validPageParams() {
        // A false result also shows a notice and clears every table, label, cache entry and chart,
        // so callers only need to return.
        DynamicObject modelDy = this.getCtrl("model");
        DynamicObject scenarioDy = this.getCtrl("scenario");
        DynamicObject yearDy = this.getCtrl("year");
        DynamicObject periodDy = this.getCtrl("period");
        DynamicObject entityDy = this.getCtrl("entity");
        // All five fields are required; any single empty one fails the whole check.
        if (modelDy == null || scenarioDy == null || yearDy == null
                || periodDy == null || entityDy == null) {
            getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织不能为空。", "MergeControlMonitorPlugin_11", "fi-bcm-formplugin"));
            clearPageData();
            return false;
        }
        return true;
    }

    private DynamicObjectCollection buildReturnEntityData(FixedItem fixedItem, Set<Long> orgIds) {
        String returnType = getReturnFilterType();
        Map<Long, Integer> returnNums;
        if (returnType.equals(ENTITY_TYPE)) {
            returnNums = MergeControlMonitorService.buildOrgReturnNums(fixedItem, orgIds, getStageId());
        }
        else {
            returnNums = MergeControlMonitorService.buildReportReturnNums(fixedItem, orgIds, getStageId());
        }
        DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildReturnTableData(returnNums, fixedItem, getEntryType(RETURN_ENTITY), orgIds);
        // Orders the rows by return count, highest first, before setRank numbers them.
        dynamicObjects.sort((o1, o2) -> Long.compare(o2.getLong("returnnum"), o1.getLong("returnnum")));
        // Ranks are assigned after sorting, so the rank column follows the descending count order.
        MergeControlMonitorService.setRank(RETURN_ENTITY, dynamicObjects);
        return dynamicObjects;
    }

    private DynamicObjectCollection buildUnWeavenEntityData(FixedItem fixedItem, Set<Long> orgIds) {
        // Builds the full unprepared-report table for export, highest count first, with ranks
        // assigned after sorting.
        Map<Long, Integer> unWeaveData = MergeControlMonitorService.buildReportUnWeaveData(fixedItem, orgIds, getStageId());
        DynamicObjectCollection dynamicObjects = MergeControlMonitorService.buildUnWeaveTableData(unWeaveData, fixedItem, getEntryType(UNWEAVE_ENTITY), orgIds);
        dynamicObjects.sort((o1, o2) -> Long.compare(o2.getLong("unweavenum"), o1.getLong("unweavenum")));
        MergeControlMonitorService.setRank(UNWEAVE_ENTITY, dynamicObjects);
        return dynamicObjects;
    }

    private DynamicObjectCollection buildFlowCommitEntityData(FixedItem fixedItem, Set<Long> orgIds) {
        DynamicObjectCollection dynamicObjects;
        String fcFilterType = getFlowCommitFilterType();
        // Filter value "1" builds one row per organization; any other value builds one row per
        // report.
        if (ENTITY_TYPE.equals(fcFilterType)) {
            dynamicObjects = MergeControlMonitorService.buildOrgFlowCommitData(getEntryType(FLOWCOMMIT_ENTITY), fixedItem, orgIds, getStageId());
        }
        else {
            dynamicObjects = MergeControlMonitorService.buildReportFlowCommitData(getEntryType(FLOWCOMMIT_ENTITY), fixedItem, orgIds, getStageId());
        }
        // Rows are ordered by commit time, earliest first, before ranks are assigned.
        dynamicObjects.sort(Comparator.comparing(o -> o.getDate("fccommittime")));
        MergeControlMonitorService.setRank(FLOWCOMMIT_ENTITY, dynamicObjects);
        return dynamicObjects;
    }

    /**
     * 加载阶段数据
     *
     * @param modelId
     * @param sceneId
     * @param yearId
     * @param periodId
     */
    private void loadComboStage(Long modelId, Long sceneId, Long yearId, Long periodId) {
        boolean isShowStage = false;
        // The stage combo is shown only when the model and scenario have at least one enabled
        // stage; year and period are not used in the lookup.
        List<Tuple<Long, String, String>> stageList = StageServiceHelper.getEnableStageInfo(modelId, sceneId);
        if (!stageList.isEmpty()) {
            isShowStage = true;
        }
        // The combo's visibility follows the lookup on every load.
        this.getView().setVisible(isShowStage, COMBO_STAGE);
        if (isShowStage) {
            ComboEdit comboStage = this.getControl(COMBO_STAGE);
            List<ComboItem> data = new ArrayList<>(stageList.size());
            for (Tuple<Long, String, String> tuple : stageList) {
                // Each item shows the tuple's third value and stores the stage id as a string,
                // which getStageId converts back to a long.
                data.add(new ComboItem(new LocaleString(tuple.p3), tuple.p1.toString()));
            }
            comboStage.setComboItems(data);
            // Lets getStageId read the combo value from now on.
            getPageCache().put(IS_SHOW_STAGE, "true");
        }
        else {
            // Without stages the selection is cleared, so getStageId falls back to 0 even while
            // the cache flag is still true.
            this.setValue(COMBO_STAGE, null);
        }
    }

}
