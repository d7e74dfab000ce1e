package kd.fi.bcm.formplugin.intergration.scheme;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * List plugin for scheme data collection. It builds one grid row per scheme-and-organization pair
 * under the focused tree node and opens the collection log for selected rows.
 */
public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

    /**
     * Opens the collection log. Without exeId, a log page already open under the main view is
     * reactivated. With exeId, a new page is always opened.
     */
    private void actionCollectLog(Long exeId) {
        DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");

        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null) mainPageView = this.getView();
        String pageId = "schemecollectlog" + mainPageView.getPageId();
        IFormView childView = mainPageView.getView(pageId);
        // The lookup above always uses the main-view page id. With an exeId, the page id is
        // replaced by one based on the current time, so each execution opens its own tab.
        if (exeId != null) pageId = "schemecollectlog" + System.currentTimeMillis();
        if (childView != null && exeId == null) {
            childView.activate();
            this.getView().sendFormAction(childView);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            Map<String, Object> fmap = new HashMap<>();
            this.dealWhileFilterData(fmap);
            parameter.getCustomParams().putAll(fmap);
            parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj == null ? null : currencyObj.getLong("id"));
            DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
            int[] selectedRows = this.getSelectedEntry();
            if (selectedRows != null && selectedRows.length > 0) {
                // Only the first selected row's scheme is passed. The full selection goes through
                // temNumbers.
                DynamicObject schemeObj = ((DynamicObject) dyncol.get(selectedRows[0])).getDynamicObject("schemename");
                parameter.setCustomParam("scheme", schemeObj == null ? null : schemeObj.getLong("id"));
            }
            parameter.setBillFormId("bcm_isschemecollectlog");
            parameter.setPageId(pageId);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("exeId", exeId);
            IFormView appPageView = this.getView().getParentView();
            if (appPageView == null) appPageView = this.getView();
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), appPageView, parameter);
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);
        }
    }

    /**
     * The entries read the focus node of the current tree, so the tree is refreshed first.
     */
    private void actionRefresh() {
        refreshLeftTree(this.getModelId());
        refreshEntryEntity();
    }

    /**
     * Puts the numbers of all selected schemes into fmap under "temNumbers". Duplicates collapse,
     * and no selection gives an empty set.
     */
    private void dealWhileFilterData(Map<String, Object> fmap) {
        EntryGrid teg = (EntryGrid) getControl("entryentity");
        int[] sRows = teg.getSelectRows();
        Set<String> temNumbers = new HashSet<>(16);
        for (int i : sRows) {
            temNumbers.add(this.getModel().getEntryRowEntity("entryentity", i).getString("schemename.number"));
        }
        fmap.put("temNumbers", temNumbers);
    }

    private int[] getSelectedEntry() {
        EntryGrid teg = (EntryGrid) getControl("entryentity");
        return teg.getSelectRows();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Restricts the list to the chosen model.
        e.getQFilters().add(getFilter());
    }

    private QFilter getFilter() {
        QFilter qf = null;
        if (this.getModel().getValue("model") == null) {
            // Constant condition "2 = 1", so the list gets no rows while no model is chosen.
            qf = new QFilter("2", "=", 1);
        } else {
            Long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            qf = new QFilter("model", "=", modelid);
        }
        return qf;
    }

    private QFilter getMembFilter() {
        QFilter qf = null;
        // Builds a filter only when scenario, year, period and currency are all set. Otherwise it
        // returns the same constant condition as getFilter.
        if (this.getModel().getValue("scenario") != null &&
                this.getModel().getValue("year") != null &&
                this.getModel().getValue("period") != null &&
                this.getModel().getValue("currency") != null) {
            // This value is read from "model", so the first condition is on the model id.
            Long scenarioid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            qf = new QFilter("model", "=", scenarioid);
            Long fyid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
            qf.and(new QFilter("fy", "=", fyid));
            Long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
            qf.and(new QFilter("period", "=", periodid));
            Long currencyid = ((DynamicObject) this.getModel().getValue("currency")).getLong("id");
            qf.and(new QFilter("currency", "=", currencyid));
            Long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
            qf.and(new QFilter("scenario", "=", scenarioId));
        } else {
            qf = new QFilter("2", "=", 1);
        }
        return qf;
    }

    protected void refreshEntryEntity() {
        if (this.getModel().getValue("currency") != null) {
            // Timeout passed for RUNNING records is 3600 * 2 * 1000 = 7,200,000 ms, which is two
            // hours.
            long runningTime = 3600 * 2 * 1000L;
            String runningStatus = Integer.toString(CollectStatusEnum.RUNNING.getValue());
            String errorInfo = ResManager.loadKDString("集成服务已关闭或停止，任务执行失败。", "ISSchemeDataCollectPlugin2_49", "fi-bcm-formplugin", new Object[0]);
            checkAndResetRecStatus(runningTime, runningStatus, errorInfo);
            // Timeout passed for LINEUP records is 3600 * 30 * 1000 = 108,000,000 ms, which is
            // thirty hours. Both checks share the same error text.
            long lineupTime = 3600 * 30 * 1000L;
            String collectStatus = Integer.toString(CollectStatusEnum.LINEUP.getValue());
            checkAndResetRecStatus(lineupTime, collectStatus, errorInfo);
        }
        // The grid is cleared before the conditions are checked, so any early return leaves it
        // empty rather than showing stale rows.
        this.getModel().deleteEntryData("entryentity");
        if (validateConditionNoTip() && valicateMembConditionNoTip()) {
            TreeView tree = this.getCurrentTree();
            String focusNodeId = tree.getTreeState().getFocusNodeId();
            String rootNodeId = this.getPageCache().get("rootNodeid");
            // Focus node "0", an empty focus or the root node means no single scheme or org is
            // chosen, so no rows are loaded.
            if ("0".equals(focusNodeId) || StringUtils.isEmpty(focusNodeId)) {
                return;
            }
            if (focusNodeId.equals(rootNodeId)) {
                return;
            } else {
                Table<Long, Long, DynamicObject> schemeOrgIdMaps = null;
                Long focusid = LongUtil.toLong(focusNodeId);
                if (this.isEntityTab()) {
                    schemeOrgIdMaps = geneOrgEntity(focusid);
                } else {
                    schemeOrgIdMaps = geneSchemeEntity(focusid);
                }

                // With no scenario selected, every pair from the scheme-org table is kept
                // unfiltered.
                if (this.getModel().getValue("scenario") != null)
                {   //增加对方案适用场景的过滤
                    List<Long> schemeIds = new ArrayList<>(schemeOrgIdMaps.rowKeySet());
                    String scenarioNum = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
                    // With year and period set, schemes are narrowed by date, by year and period
                    // mappings, and by currency. Otherwise only the scenario and status "1" apply.
                    if (this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
                        String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
                        //先根据场景+年、期间进行一次过滤
                        IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
                        //再按年、期间维度的成员映射过滤
                        Long yearDimId = ((DynamicObject) this.getModel().getValue("year")).getDynamicObject("dimension").getLong("id");
                        Long periodDimId = ((DynamicObject) this.getModel().getValue("period")).getDynamicObject("dimension").getLong("id");
                        // The member list holds the year number plus the wildcard "*". Ids from
                        // all p1 lists are merged, then ids that p2 lists under the year number
                        // are dropped.
                        Pair<Map<String, List<Long>>, Map<String, List<Long>>> yearMemberPair = IntegrationUtil.filterSingleMapMems(yearDimId, schemeIds, new ArrayList<String>() {
                            {
                                add(yearNum);
                                add("*");
                            }
                        });
                        Set<Long> set = new HashSet<>();
                        yearMemberPair.p1.values().forEach(set::addAll);
                        if (yearMemberPair.p2.get(yearNum) != null) {
                            set.removeAll(yearMemberPair.p2.get(yearNum));
                        }
                        // Only schemes that survived the year pass are checked against the period,
                        // so a scheme must match both to stay.
                        Pair<Map<String, List<Long>>, Map<String, List<Long>>> periodMemberPair = IntegrationUtil.filterSingleMapMems(periodDimId, set, new ArrayList<String>() {
                            {
                                add(periodNum);
                                add("*");
                            }
                        });

                        Set<Long> set1 = new HashSet<>();
                        periodMemberPair.p1.values().forEach(set1::addAll);
                        if (periodMemberPair.p2.get(periodNum) != null) {
                            set1.removeAll(periodMemberPair.p2.get(periodNum));
                        }
                        //另外这里需要根据年、期间的过滤，加上匹配当前币种的过滤
                        schemeIds = getSchemeIdsByCur(set1);
                    }
                    else
                    {
                        //只根据场景进行过滤
                        Set<Long> scenarioSchemeIds = IntegrationUtil.filterSchemeByScenario(this.getModelId(), scenarioNum, schemeIds);
                        // The query is sorted, but the ids are put back into a plain list, and
                        // only membership is used after that.
                        QFBuilder qFBuilder = new QFBuilder();
                        qFBuilder.add("id", "in", scenarioSchemeIds);
                        qFBuilder.add("status", "=", "1");
                        DynamicObjectCollection dynamics = QueryServiceHelper.query("bcm_isscheme", "id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(),"number asc, versionnumber desc");
                        //过滤出来的数据重新保存
                        schemeIds.clear();
                        for (DynamicObject dynamic : dynamics) {
                            schemeIds.add(dynamic.getLong("id"));
                        }
                    }

                    //根据方案IDS过滤方案-组织映射
                    Set<Long> sidSet = this.filterByScenario(schemeIds, scenarioNum);
                    // Cells are collected first and removed after the loop, because removing from
                    // a Guava table while iterating its cellSet is not allowed. The key is written
                    // as "schemeId_orgId" and split back on "_".
                    List<String> needRemove = Lists.newArrayList();
                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                        if (!sidSet.contains(cell.getRowKey())) {
                            needRemove.add(Long.toString(cell.getRowKey()) + "_" + Long.toString(cell.getColumnKey()));
                        }
                    }
                    for(String s : needRemove) {
                        String[] idArray = s.split("_");
                        schemeOrgIdMaps.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
                    }
                }

                // Row index for the per-field branch. It must track the rows created by
                // batchCreateNewEntryRow.
                int count = 0;
                // On an empty result the org tab still gets its ETL task rows. Returning here
                // skips making the org columns visible.
                if (schemeOrgIdMaps.isEmpty()) {
                    if (this.isEntityTab()) {
                        this.appendEtlTaskRowsForOrgView();
                    }
                    return;
                }
                //本地缓存树
                String bytes = this.getPageCache().get("treeCacheMap");
                // Cached tree map from member number to display name. Org names for rows are
                // looked up from it by the member's number.
                Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(bytes);

                // Up to 100 pairs are filled one field at a time through the model. Larger sets
                // are built directly on the data entity and refreshed once through updateView, so
                // per-field model events are skipped.
                if (schemeOrgIdMaps.size() <= 100) {
                    if (!schemeOrgIdMaps.isEmpty()) {
                        this.getModel().batchCreateNewEntryRow("entryentity", schemeOrgIdMaps.size());
                    }
                    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, versionnumber",
                            new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
                    Map<Long, DynamicObject> schemeIdMap = schemes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                        this.getModel().setValue("schemename", cell.getRowKey(), count);
                        this.getModel().setValue("org", cell.getColumnKey(), count);
                        this.getModel().setValue("number", schemeIdMap.get(cell.getRowKey()).getString("number"), count);
                        this.getModel().setValue("name", schemeIdMap.get(cell.getRowKey()).getString("name"), count);
                        String number = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", (Long) cell.getColumnKey()).getNumber();
                        this.getModel().setValue("orgname", treeCacheMap.get(number), count);
                        // The version is shown with one decimal after converting to float. For
                        // example, 2 becomes "V2.0".
                        this.getModel().setValue("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()), count);

                        DynamicObject excutor = (DynamicObject) cell.getValue();
                        // A cell value counts as an execution record only if its entity type is
                        // bcm_isschemeexecuterec. Any other value, or null, takes the no-record
                        // branch.
                        if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
                            this.getModel().setValue("collectstatus", excutor.get("collectstatus"), count);
                            this.getModel().setValue("checkstatus", excutor.get("checkstatus"), count);
                            this.getModel().setValue("modifier", excutor.get("modifier"), count);
                            this.getModel().setValue("step", excutor.get("step"), count);
                            this.getModel().setValue("batch", excutor.get("batch"), count);
                            final Date startDate = excutor.getDate("modifydate");
                            final Date endDate = excutor.getDate("endtime");
                            this.getModel().setValue("optimestr", excutor.getDate("optime"), count);
                            this.getModel().setValue("exeip", excutor.getString("exeip"), count);
                            this.getModel().setValue("exeid", excutor.getLong("id"), count);
                            this.getModel().setValue("modifydate", startDate, count);
                            this.getModel().setValue("enddate", endDate, count);
                            if (startDate != null && endDate != null) {
                                // Elapsed time is endtime minus modifydate in milliseconds. For
                                // example, 10:00:00 to 10:01:30 gives 90,000. It is computed only
                                // when both dates exist.
                                final Long spend = endDate.getTime() - startDate.getTime();
                                StringBuffer sb = this.calculate(spend);
                                this.getModel().setValue("spend", sb.toString(), count);
                            }
                        } else {
                            //无执行记录时权限校验成功才可以执行
                            if (this.valicateMembConditionNoTip()) {
                                this.getModel().setValue("checkstatus", CheckStatusEnum.READY.getValue(), count);
                                // Rows without a record get READY and collect status 1 only when
                                // the member conditions pass. Otherwise both stay blank.
                                this.getModel().setValue("collectstatus", 1, count);
                            }
                        }
                        count++;
                    }
                } else {
                    // Rows added here bypass model setValue, so the grid shows them only after the
                    // updateView call at the end of this branch.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");

                    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, versionnumber",
                            new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
                    // Org number and name are fetched in one query for all column keys, used to
                    // build the org reference on each row.
                    DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, name",
                            new QFilter("id", "in", schemeOrgIdMaps.columnKeySet()).toArray());
                    Map<Long, DynamicObject> schemeIdMap = schemes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    Map<Long, DynamicObject> orgIdMap = orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                        DynamicObject addNew = dynamicObjectCollection.addNew();
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isscheme");
                        // The scheme and org references are built in memory from the batch query
                        // results, filling only id, number, name and version, so there is no
                        // per-row load.
                        DynamicObject schemeName = new DynamicObject(dataEntityType);
                        schemeName.set("id", schemeIdMap.get(cell.getRowKey()).getLong("id"));
                        schemeName.set("number", schemeIdMap.get(cell.getRowKey()).getString("number"));
                        schemeName.set("name", schemeIdMap.get(cell.getRowKey()).getString("name"));
                        schemeName.set("versionnumber", schemeIdMap.get(cell.getRowKey()).getString("versionnumber"));
                        addNew.set("schemename", schemeName);
                        addNew.set("number", schemeIdMap.get(cell.getRowKey()).getString("number"));
                        addNew.set("name", schemeIdMap.get(cell.getRowKey()).getString("name"));

                        String number = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", (Long) cell.getColumnKey()).getNumber();
                        addNew.set("orgname", treeCacheMap.get(number));
                        DynamicObject orgName = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
                        orgName.set("id", orgIdMap.get(cell.getColumnKey()).getLong("id"));
                        orgName.set("number", orgIdMap.get(cell.getColumnKey()).getString("number"));
                        orgName.set("name", orgIdMap.get(cell.getColumnKey()).getString("name"));
                        addNew.set("org", orgName);
                        addNew.set("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()));
                        DynamicObject excutor = (DynamicObject) cell.getValue();

                        if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
                            addNew.set("checkstatus", excutor.get("checkstatus"));
                            addNew.set("collectstatus", excutor.get("collectstatus"));
                            addNew.set("modifier", excutor.get("modifier"));
                            final Date startDate = excutor.getDate("modifydate");
                            final Date endDate = excutor.getDate("endtime");
                            addNew.set("optimestr", excutor.getDate("optime"));
                            addNew.set("exeip", excutor.getString("exeip"));
                            addNew.set("exeid", excutor.getLong("id"));
                            addNew.set("modifydate", startDate);
                            addNew.set("enddate", endDate);
                            addNew.set("step", excutor.get("step"));
                            addNew.set("batch", excutor.get("batch"));
                            if (startDate != null && endDate != null) {
                                final Long spend = endDate.getTime() - startDate.getTime();
                                StringBuffer sb = this.calculate(spend);
                                addNew.set("spend", sb.toString());
                            }
                        } else {
                            //无执行记录时权限校验成功才可以执行
                            if (this.valicateMembConditionNoTip()) {
                                addNew.set("checkstatus", CheckStatusEnum.READY.getValue());
                                addNew.set("collectstatus", 1);
                            }
                        }
                    }
                    this.getView().updateView("entryentity");
                }
                // Org columns are shown only on the entity tab, and only after rows were filled.
                if (this.isEntityTab()) {
                    this.getView().setVisible(true, "orgnumber", "org");
                    this.appendEtlTaskRowsForOrgView();
                }
            }
        }
    }

}
