/*
 * Builds and reads batch export plans for adjustment records, then hands a prepared export to a
 * background job. A plan comes from one of two places. It is either loaded from a
 * bcm_adjustexportplan record, by decoding its three JSON config columns and its org entries, or
 * assembled from defaults when the user has no saved plan. Both paths fill the same base,
 * dimension and amount field lists through getBaseFields, getDefaultRowConfigs and getAmountField.
 * getFyPeriodPairs expands a plan's start and end year and period into year|period keys, and
 * dispatch serializes the export service into a realtime job whose close is handled by
 * taskCompleteCallback.
 */
package kd.fi.bcm.formplugin.adjust.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.export.AdjustExportConstant;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

import org.jetbrains.annotations.NotNull;

public class AdjustBatchExportPlanHelper {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustBatchExportPlanHelper.class);

    /**
     * Separator between the fiscal-year member number and the period member number in the keys
     * built by getFyPeriodPairs, for example FY2023|M01.
     */
    public static final String SPLITSTR = "|";

    /**
     * 复选框标识 与 单据状态 的对应关系
     */
    public static final Map<String,String> BOX_STATUS = MapInitHelper.ofMap(
            "box_tempsave", RptAdjustStatusEnum.TEMPSAVE.status(),
            "box_save", RptAdjustStatusEnum.SAVE.status(),
            "box_audit", RptAdjustStatusEnum.AUDIT.status(),
            "box_commit", RptAdjustStatusEnum.COMMIT.status(),
            "box_back", RptAdjustStatusEnum.BACK.status());

    
    /**
     * Lists the plan properties, including the org entry columns, that getExportPlanById loads;
     * since a HashSet collects them, the order of names in the comma-joined result follows the
     * set's iteration order, not the order they were added.
     */
    public static String getSelectField() {
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        fields.add("name");
        fields.add("applyscope");
        fields.add("model");
        fields.add("description");
        fields.add("creator");
        fields.add("createtime");
        fields.add("modifier");
        fields.add("modifytime");

        fields.add("dataconfig");
        fields.add("rowconfig");
        fields.add("columnconfig");

        fields.add("entryentity");
        fields.add("entryentity.entity");
        fields.add("entryentity.propertyvalue");
        fields.add("entryentity.scope");
        return String.join(",",fields);
    }
    /**
     * 根据id查询得到导出方案
	 */
    public static AdjustBatchExportPlan getExportPlanById(Long id) {
        // A zero id, or an id with no stored record, yields null, which getDefaultExportPlan
        // treats as a signal to build a default plan instead.
        if (id == 0 || !QueryServiceHelper.exists("bcm_adjustexportplan", id)) {
            return null;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "bcm_adjustexportplan",getSelectField());
        if (dyn == null) {
            return null;
        }
        AdjustBatchExportPlan plan = new AdjustBatchExportPlan();
        plan.setId(dyn.getLong("id"));
        plan.setName(dyn.getString("name"));
        plan.setApplyScope(dyn.getString("applyscope"));
        plan.setModelId(dyn.getLong("model.id"));
        // dataconfig holds the file output settings as a flat string map; missing keys fall back
        // to the defaults given here, such as excelFileType 1, fileType 3 and packed download on.
        String dataConfigStr = dyn.getString("dataconfig");
        if (StringUtils.isNotEmpty(dataConfigStr)) {
            Map<String, String> map = ObjectSerialUtil.parseObject(dataConfigStr, new TypeReference<Map<String, String>>() {
            });
            plan.setExcelFileType(map.getOrDefault("excelFileType", "1"));
            plan.setFileType(map.getOrDefault("fileType","3"));
            plan.setPackDownload(Boolean.parseBoolean(map.getOrDefault("isPackDownload", "true")));
            String sheetJoiner = map.getOrDefault("sheetconectstr", "");
            String fileJoiner = map.getOrDefault("connectstr", "");
            // Both rule lists are JSON arrays of option numbers from getFileNameStyleMap, where
            // the number txt stands for the user's fixed text held in sheetruletxt or fileruletxt.
            List<String> sheetRuleList = ObjectSerialUtil.parseObject(map.get("sheetRuleList"), new TypeReference<List<String>>() {  });
            List<String> fileRuleList = ObjectSerialUtil.parseObject(map.get("fileRuleList"), new TypeReference<List<String>>() {});
            String sheetTex = map.getOrDefault("sheetruletxt", "");
            String fileTex = map.getOrDefault("fileruletxt", "");
            // Example: fileRuleList [yearname, periodname] with connectstr _ gives filerule
            // yearname_periodname, while getLableName turns the same list into the localized
            // year-name and period-name labels joined by _ for display.
            String fileRue = String.join(fileJoiner,fileRuleList);
            String sheetRue = String.join(sheetJoiner,sheetRuleList);
            String fileRuleSelect = ObjectSerialUtil.toByteSerialized(fileRuleList);
            String sheetRuleSelect = ObjectSerialUtil.toByteSerialized(sheetRuleList);
            String sheetLabeName = getLableName(sheetRuleList,sheetTex,sheetJoiner);
            String fileLabeName = getLableName(fileRuleList,fileTex,fileJoiner);
            // The derived values are written back into the same map, so the file-and-sheet cache
            // holds both the stored settings and the joined rule strings, serialized selections
            // and display labels computed here.
            map.put("filerule",fileRue);
            map.put("sheetrule",sheetRue);
            map.put("fileruleselect",fileRuleSelect);
            map.put("sheetruleselect",sheetRuleSelect);
            map.put("sheetclick",sheetLabeName);
            map.put("fileclick",fileLabeName);
            plan.setFileAndSheetCache(map);
            plan.setFileruleStr(fileRue);
            plan.setSheetruleStr(sheetRue);
            plan.setFiletxt(fileTex);
            plan.setSheettxt(sheetTex);
        }
        // rowconfig flags default to including links and not repeating the header; when rowconfig
        // itself is empty, neither these flags nor the select status are set on the plan.
        String rowConfigStr = dyn.getString("rowconfig");
        if (StringUtils.isNotEmpty(rowConfigStr)) {
            Map<String, String> map = ObjectSerialUtil.parseObject(rowConfigStr, new TypeReference<Map<String, String>>() {
            });
            plan.setIncludeLink(Boolean.parseBoolean(map.getOrDefault("isIncludeLink","true")));
            plan.setRepeatHead(Boolean.parseBoolean(map.getOrDefault("isRepeatHead", "false")));
            String status = map.get("selectStatus");
            // selectStatus is a comma separated list of status values; when it is empty, every
            // status in BOX_STATUS is selected, so all adjustment states are exported.
            if (StringUtils.isNotEmpty(status)) {
                plan.setSelectStatus(Arrays.stream(status.split(",")).collect(Collectors.toSet()));
            }else{
                plan.setSelectStatus(new HashSet<>(BOX_STATUS.values()));
            }
        }
        String columnConfigStr = dyn.getString("columnconfig");
        if (StringUtils.isNotEmpty(columnConfigStr)) {
            Map<String, String> map = ObjectSerialUtil.parseObject(columnConfigStr, new TypeReference<Map<String, String>>() {
            });
            // allBaseFieldList keeps every base field with its enabled flag in saved display
            // order; baseFieldList keeps only the enabled ones, each paired with its label from
            // getBaseFields(false).
            String allBaseFieldListStr = map.get("allBaseFieldList");
            if (StringUtils.isNotEmpty(allBaseFieldListStr)) {
                List<Pair<String, Boolean>> allBaseFieldList = ObjectSerialUtil.parseObject(allBaseFieldListStr, new TypeReference<List<Pair<String, Boolean>>>() {
                });
                plan.setAllBaseFieldList(allBaseFieldList);
                plan.setBaseFieldList(allBaseFieldList.stream().filter(p -> p.p2).map(e -> Pair.onePair(e.p1, AdjustExportConstant.getBaseFields(false).get(e.p1).p1)).collect(Collectors.toList()));
            }

            String allDimFieldListStr = map.get("allDimFieldList");
            if (StringUtils.isNotEmpty(allDimFieldListStr)) {
                // Current dimension defaults for the model are used twice: to append dimensions
                // the stored list lacks, and to supply each enabled field's display name.
                Map<String, kd.fi.bcm.common.Tuple<String, String, Boolean>> dimFieldMap = getDefaultRowConfigs(dyn.getLong("model.id"),false);
                List<kd.fi.bcm.common.Tuple<String, String, Boolean>> allDimFieldList = ObjectSerialUtil.parseObject(allDimFieldListStr, new TypeReference<List<kd.fi.bcm.common.Tuple<String, String, Boolean>>>() {
                });
                // Any default key missing from the stored list, such as a model dimension the
                // saved config never mentions, is appended with its default display mode and
                // enabled flag, so it appears after the saved entries.
                dimFieldMap.entrySet().stream()
                        .filter(entry -> !allDimFieldList.stream().map(e -> e.p1).collect(Collectors.toSet()).contains(entry.getKey()))
                        .forEach(entry -> {
                            allDimFieldList.add(kd.fi.bcm.common.Tuple.create(entry.getKey(),entry.getValue().p2,entry.getValue().p3));
                        });
                plan.setAllDimFieldList(allDimFieldList);
                // Enabled entries still in the model become tuples of key, the current name from the
                // model and the stored display mode; the name is never taken from the stored config.
                plan.setDimFieldList(allDimFieldList.stream().filter(t -> t.p3 && dimFieldMap.containsKey(t.p1)).map(e -> kd.fi.bcm.common.Tuple.create(e.p1, dimFieldMap.get(e.p1).p1, e.p2)).collect(Collectors.toList()));
            }

            String allAmountFieldListStr = map.get("allAmountFieldList");
            if (StringUtils.isNotEmpty(allAmountFieldListStr)) {
                List<Pair<String, Boolean>> allAmountFieldList = ObjectSerialUtil.parseObject(allAmountFieldListStr, new TypeReference<List<Pair<String, Boolean>>>() {
                });
                plan.setAllAmountFieldList(allAmountFieldList);
                // Only enabled amount keys reach getAmountField, which expands them into concrete
                // column keys and labels.
                plan.setAmountFieldList(getAmountField(allAmountFieldList.stream().filter(p -> p.p2).collect(Collectors.toList())));
            }
        }
        // Each org entry row holds either an org or a property value. A row with only a property
        // value, for example entity 0 and propertyvalue 12, becomes {id=12, pid=, scope}. A row
        // with only an org becomes an entry with id and scope but no pid key, and rows with both
        // or neither are dropped.
        DynamicObjectCollection orgs = dyn.getDynamicObjectCollection("entryentity");
        if (!orgs.isEmpty()) {
            List<Map<String, String>> orgList = new ArrayList<>(16);
            orgs.forEach(o -> {
                Map<String, String> m = new HashMap<>(16);
                long orgId = o.getLong("entity.id");
                long propertyValueId = o.getLong("propertyvalue.id");
                String scope = o.getString("scope");
                if(orgId == 0 && propertyValueId != 0){
                    m.put("id", propertyValueId+"");
                    m.put("pid","");
                    m.put("scope", scope);
                }else if(orgId != 0 && propertyValueId == 0){
                    m.put("id", orgId+"");
                    m.put("scope",scope);
                }
				if (!m.isEmpty()){
					orgList.add(m);
				}
            });
            plan.setOrgList(orgList);
        }
        return plan;
    }

    /**
     * Builds the readable form of a rule list. Each option number is replaced by its localized
     * name from getFileNameStyleMap, txt by the fixed text tex, and an unknown number by an empty
     * string. The parts are then joined with joiner. Example: [orgnumber, txt] with tex ABC and
     * joiner - gives the orgnumber label followed by -ABC.
     */
    public static String getLableName(List<String> ruleList,String tex,String joiner){
        List<String> name = new ArrayList<>(16);
        // The merge function keeps the first name if a number repeats across groups; the numbers
        // defined in getFileNameStyleMap are all distinct, so each resolves to its own label.
        Map<String,String> nameMap = getFileNameStyleMap().values().stream().flatMap(Collection::stream).collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName(), (v1, v2) -> v1));
        ruleList.forEach(num ->{
            if("txt".equals(num)){
                name.add(tex);
            }else{
                name.add(nameMap.getOrDefault(num,""));
            }
        });
        return String.join(joiner,name);
    }
    
    /**
     * 获取默认导出方案
     */
    public static AdjustBatchExportPlan getDefaultExportPlan(Long modelId) {
        // The user's saved plan choice for this model wins; if no config exists or it points to a
        // plan getExportPlanById cannot load, the defaults below are built.
        DynamicObject config = AdjustUserConfigHelper.queryAdjustUserConfig(modelId, LongUtil.toLong(RequestContext.get().getUserId()), "id,adjustexportplan.id");
        if(config != null){
            AdjustBatchExportPlan exportPlan = AdjustBatchExportPlanHelper.getExportPlanById(config.getLong("adjustexportplan.id"));
            if(exportPlan != null){
                return exportPlan;
            }
        }
        // The default plan has no id, name or file-and-sheet cache. Sheets are named by org
        // number, files by year name and period name joined with _, and all statuses are selected.
        AdjustBatchExportPlan plan = new AdjustBatchExportPlan();
        plan.setModelId(modelId);
        plan.setExcelFileType("1");
        plan.setFileType("3");
        List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
        List<String> fileRuleNumbers = Lists.newArrayList("yearname","periodname");
        plan.setFileruleStr(String.join("_",fileRuleNumbers));
        plan.setSheetruleStr(String.join("_",sheetRuleNumbers));
        plan.setFiletxt("");
        plan.setSheettxt("");
        plan.setPackDownload(true);
        plan.setIncludeLink(true);
        plan.setSelectStatus(new HashSet<>(BOX_STATUS.values()));

        // getBaseFields(true) supplies the default plan's fields; in each entry, p2 is the enabled
        // flag kept in the full list and p1 is the label used for enabled fields.
        List<Pair<String,Boolean>> allBaseFields = AdjustExportConstant.getBaseFields(true).entrySet().stream().map(entry -> Pair.onePair(entry.getKey(),entry.getValue().p2)).collect(Collectors.toList());
        plan.setAllBaseFieldList(allBaseFields);
        plan.setBaseFieldList(allBaseFields.stream().filter(p -> p.p2).map(e -> Pair.onePair(e.p1, AdjustExportConstant.getBaseFields(true).get(e.p1).p1)).collect(Collectors.toList()));
        // With isDefaultPlan true, description and olaporg are enabled alongside every model
        // dimension, so the default export shows them all.
        Map<String, kd.fi.bcm.common.Tuple<String, String, Boolean>> dimFieldMap = getDefaultRowConfigs(modelId,true);
        List<kd.fi.bcm.common.Tuple<String, String, Boolean>> dimFields = new ArrayList<>(16);
        dimFieldMap.forEach((key, value) -> {
            dimFields.add(kd.fi.bcm.common.Tuple.create(key, value.p2, value.p3));
        });
        plan.setAllDimFieldList(dimFields);
        plan.setDimFieldList(dimFields.stream().filter(t -> t.p3).map(e -> kd.fi.bcm.common.Tuple.create(e.p1, dimFieldMap.get(e.p1).p1, e.p2)).collect(Collectors.toList()));

        // Amount fields keep the order and enabled flags given by getAmountFields; getAmountField
        // then expands only the enabled ones into output columns.
        List<Pair<String,Boolean>> amountFields = AdjustExportConstant.getAmountFields().entrySet().stream().map(entry -> Pair.onePair(entry.getKey(),entry.getValue().p2)).collect(Collectors.toList());
        plan.setAllAmountFieldList(amountFields);
        plan.setAmountFieldList(getAmountField(amountFields.stream().filter(p -> p.p2).collect(Collectors.toList())));

        return plan;
    }

    /**
     * 获取模型起止财年期间的财年期间  的组合
     */
    public static List<FYPeriodPair> getFyPeriodPairs(AdjustBatchExportPlan plan) {
        // An empty list is returned whenever a bound is missing, a year or period member is not
        // found, or either bound period is not among the scenario's periods.
        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        if(plan.getModelId() == null || plan.getScenarioId() == null || plan.getStartYearId() == null || plan.getStartPeriodId() == null || plan.getEndYearId() == null || plan.getEndPeriodId() == null){
            return fyPeriodKeys;
        }
        IDNumberTreeNode startYearNode = MemberReader.findFyMemberById(plan.getModelId(), plan.getStartYearId());
        IDNumberTreeNode endYearNode = MemberReader.findFyMemberById(plan.getModelId(), plan.getEndYearId());
        IDNumberTreeNode startPeriodNode = MemberReader.findPeriodMemberById(plan.getModelId(), plan.getStartPeriodId());
        IDNumberTreeNode endPeriodNode = MemberReader.findPeriodMemberById(plan.getModelId(), plan.getEndPeriodId());
        if(startYearNode == IDNumberTreeNode.NotFoundTreeNode
        || endYearNode == IDNumberTreeNode.NotFoundTreeNode
        || startPeriodNode == IDNumberTreeNode.NotFoundTreeNode
        || endPeriodNode == IDNumberTreeNode.NotFoundTreeNode){
            return fyPeriodKeys;
        }
        // Years are chosen by comparing member numbers as strings, inclusive of both bound
        // numbers; a single matching year switches to the one-year path below.
        List<DynamicObject> years = getEffectiveYear(plan.getModelId(), startYearNode, endYearNode);
        boolean isOneYear = years.size() == 1;

        List<DynamicObject> periods = getEffectivePeriodByScenario(plan.getModelId(), plan.getScenarioId());
        Optional<DynamicObject> startOp = periods.stream().filter(e -> startPeriodNode.getId().equals(e.get("id"))).findFirst();
        Optional<DynamicObject> endOp = periods.stream().filter(e -> endPeriodNode.getId().equals(e.get("id"))).findFirst();
        if(!startOp.isPresent() || !endOp.isPresent()){
            return fyPeriodKeys;
        }
        // largePs holds periods whose effective month/day is on or after the start period's, and
        // lessPs those whose expiry month/day is on or before the end period's. retainPs is their
        // intersection, used only when the range lies in one year.
        List<DynamicObject> largePs = periods.stream().filter(getLargePeriodPredicate(startOp.get())).collect(Collectors.toList());
        List<DynamicObject> lessPs = periods.stream().filter(getLessPeriodPredicate(endOp.get())).collect(Collectors.toList());
        List<DynamicObject> retainPs = new ArrayList<>(largePs);
        retainPs.retainAll(lessPs);
        // Example: start FY2021 with a period effective from month 10, end FY2023 with a period
        // expiring in month 3. FY2021 gets periods effective from month 10 on, FY2022 gets every
        // scenario period, and FY2023 gets periods expiring by month 3, each keyed as year|period.
        for (DynamicObject year : years) {
            if (year.getString("number").equals(startYearNode.getNumber())) {
                if (isOneYear) {
                    retainPs.forEach(p -> {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                        fyPeriodKeys.add(fyPeriodPair);
                    });
                } else {
                    largePs.forEach(p -> {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                        fyPeriodKeys.add(fyPeriodPair);
                    });
                }
            } else if (year.getString("number").equals(endYearNode.getNumber())) {
                lessPs.forEach(p -> {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                    fyPeriodKeys.add(fyPeriodPair);
                });
            } else {
                periods.forEach(p -> {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                    fyPeriodKeys.add(fyPeriodPair);
                });
            }
        }

        return fyPeriodKeys;
    }

    /**
     * Tests whether a period expires no later than end. It compares expmonth first and uses expday
     * only when the months are equal; for example, expiry 6/30 against an end of 6/30 passes,
     * while 7/31 fails.
     */
    @NotNull
    private static Predicate<DynamicObject> getLessPeriodPredicate(DynamicObject end) {
        return dy -> {
            int startMonth = dy.getInt("expmonth");
            int startDay = dy.getInt("expday");
            int startMonth2 = end.getInt("expmonth");
            int startDay2 = end.getInt("expday");
            int diffMonth = startMonth - startMonth2;
            if (diffMonth == 0) {
                return startDay - startDay2 <= 0;
            } else {
                return diffMonth <= 0;
            }
        };
    }

    /**
     * Tests whether a period becomes effective no earlier than start. It compares effmonth first
     * and effday only on equal months; for example, effective 4/1 against a start of 4/1 passes,
     * while 3/1 fails.
     */
    @NotNull
    private static Predicate<DynamicObject> getLargePeriodPredicate(DynamicObject start) {
        return dy -> {
            int startMonth = dy.getInt("effmonth");
            int startDay = dy.getInt("effday");
            int startMonth2 = start.getInt("effmonth");
            int startDay2 = start.getInt("effday");
            int diffMonth = startMonth - startMonth2;
            if (diffMonth == 0) {
                return startDay - startDay2 >= 0;
            } else {
                return diffMonth >= 0;
            }
        };
    }

    /**
     * 获取开始财年和结束财年之间的 财年成员 可选
     */
    private static List<DynamicObject> getEffectiveYear(Long modelId, IDNumberTreeNode startYearNode, IDNumberTreeNode endYearNode) {
        // Reads year members of the model through the cache, keeping those whose number lies
        // between the two bound numbers, inclusive.
        String selectProperties = "id,number,name,dimension.membermodel";
        QFilter filter3 = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", ">=", startYearNode.getNumber());
        QFilter filter2 = new QFilter("number", "<=", endYearNode.getNumber());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties, new QFilter[]{filter3,filter1,filter2});
        return Lists.newArrayList(map.values());
    }

    /**
     * 获取方案有效期间内 的 期间成员
     */
    public static List<DynamicObject> getEffectivePeriodByScenario(Long modelId, Long scenarioId) {
        // Periods are limited to those linked to the scenario through the fbasedataid column of
        // getScenePeriod. They are loaded with the effective and expiry month/day fields the range
        // predicates read, and requested in dseq order.
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObjectCollection coll =  DimensionServiceHelper.getScenePeriod(modelId, scenarioId);
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter("model", "=", modelId);
        QFilter filter0 = new QFilter("id", "in", periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties, new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }
    
    /**
     * 属性字段按设置顺序排序
     */
    public static Map<String,Pair<String,Boolean>> orderFieldMapByConfig(Map<String, Pair<String, Boolean>> baseFieldMap,List<Pair<String,Boolean>> fieldOrderConfig){
        // Without an order config, the original map is returned unchanged rather than copied.
        if(fieldOrderConfig == null || fieldOrderConfig.isEmpty()){
            return baseFieldMap;
        }
        // Config entries come first, in config order, keeping the map's label but the config's
        // enabled flag. Config keys absent from the map are dropped, and map keys absent from the
        // config follow in their original order. Example: map {a,b,c} with config
        // [(c,false),(x,true)] gives c disabled, then a and b.
        LinkedHashMap<String, Pair<String, Boolean>> result = new LinkedHashMap<>(baseFieldMap.size());
        for (Pair<String, Boolean> dbConfig : fieldOrderConfig) {
            Pair<String, Boolean> temp = baseFieldMap.get(dbConfig.p1);
            if (temp != null) {
                result.put(dbConfig.p1, Pair.onePair(temp.p1,dbConfig.p2));
            }
        }
        baseFieldMap.forEach((k,v) ->{
            if(!result.containsKey(k)){
                result.put(k,v);
            }
        });
        return result;
    }

    /**
     * 维度字段按设置顺序排序
     */
    public static Map<String,kd.fi.bcm.common.Tuple<String,String,Boolean>> orderDimFieldMapByConfig(Map<String,kd.fi.bcm.common.Tuple<String,String,Boolean>> dimFieldMap,AdjustBatchExportPlan exportPlan){
        // Applies the same ordering rule to dimensions. Stored entries come first, keeping the
        // map's display name but the stored display mode and enabled flag. A null or empty stored
        // list keeps the map's order, though in a new map.
        List<kd.fi.bcm.common.Tuple<String,String,Boolean>> allDimFieldList = exportPlan.getAllDimFieldList();
        LinkedHashMap<String, kd.fi.bcm.common.Tuple<String, String, Boolean>> result = new LinkedHashMap<>(dimFieldMap.size());
        if(allDimFieldList != null && !allDimFieldList.isEmpty()){
            for (kd.fi.bcm.common.Tuple<String, String, Boolean> dbConfig : allDimFieldList) {
                kd.fi.bcm.common.Tuple<String, String, Boolean> temp = dimFieldMap.get(dbConfig.p1);
                if (temp != null) {
                    result.put(dbConfig.p1, kd.fi.bcm.common.Tuple.create(temp.p1,dbConfig.p2,dbConfig.p3));
                }
            }
        }
        dimFieldMap.forEach((k,v) ->{
            if(!result.containsKey(k)){
                result.put(k,v);
            }
        });
        return result;
    }
    
    /**
     * 默认导出维度 行列设置
     */
    public static Map<String, kd.fi.bcm.common.Tuple<String, String, Boolean>> getDefaultRowConfigs(long modelId,boolean isDefaultPlan) {
        // The order is fixed: description first, then the model's dimensions in SchemeContext
        // order keyed by their mapped field, then olaporg last. Tuples hold label, display mode
        // and enabled flag. Description and olaporg show by name and are enabled only for the
        // default plan, while dimensions always show number and name and are enabled.
        Map<String, kd.fi.bcm.common.Tuple<String, String, Boolean>> dimFieldMap = new LinkedHashMap<>(16);
        dimFieldMap.put("description", kd.fi.bcm.common.Tuple.create(ResManager.loadKDString("摘要", "AdjustBatchExportPlanHelper_1", "fi-bcm-formplugin", new Object[0]), IntrDimDisplayModeEnum.NAME.value, isDefaultPlan));
        SchemeContext.getInstanceThreadCahce(modelId).getDimensions().forEach((dim) -> {
            dimFieldMap.put(dim.getFieldmapped(), kd.fi.bcm.common.Tuple.create(dim.getName(), IntrDimDisplayModeEnum.NUMBERANDNAME.value, true));
        });
        dimFieldMap.put("olaporg", kd.fi.bcm.common.Tuple.create(ResManager.loadKDString("入库组织", "AdjustBatchExportPlanHelper_2", "fi-bcm-formplugin", new Object[0]), IntrDimDisplayModeEnum.NAME.value, isDefaultPlan));
        return dimFieldMap;
    }


    /**
     * 导出服务 分发调度任务
     */
    public static void dispatch(AdjustBatchExportService service, AbstractFormPlugin plugin) {

        // Builds a realtime job that runs the task class from getTaskClassName in the caller's
        // app, with the current language and user, under a fresh random id.
        JobInfo jobInfo = new JobInfo();

        // 创建jobinfo
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());

        // 参数
        jobInfo.setTaskClassname(getTaskClassName());
        // The export service travels to the task only in byte-serialized form under the key
        // service, so its whole state must survive ObjectSerialUtil serialization.
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", ObjectSerialUtil.toByteSerialized(service));
        jobInfo.setParams(params);

        // 用户信息
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        // 回调方法信息
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");

        // When the job form closes, the plugin is called back with action id taskcloseback;
        // taskCompleteCallback is the method here that reads that close event's return data.
        dispatch(jobInfo, plugin.getView(), closeCallBack);
    }
    
    /**
     * 提交分发用户任务调度
     */
    private static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {

        // Wraps the job in a progress form that can be sent to the background or stopped, with a
        // timeout of 3600, a click handler class and the calling page as parent.
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.adjust.export.AdjustExportTaskClickPlugin");
		clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }
    
    /**
     * Names the class the scheduler runs for the export; because it is a plain string, renaming
     * that class needs this value changed too.
     */
    private static String getTaskClassName() {

        return "kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportTask";
    }

    /**
     * Localized title shown on the job progress form.
     */
    private static String getTaskJobInfoName() {

        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * 任务回调
     * 在回调方法中向页面返回导出文件的下载地址已经下载文件放到页面缓存
     * 判断缓存中有没有数据判断是否需要下载
     */
    public static void taskCompleteCallback(ClosedCallBackEvent e, AbstractFormPlugin plugin,Long modelId) {
        // Each guard returns silently: no return data, no taskinfo entry, empty task info, a task
        // that has not ended, or no data payload.
        if (e.getReturnData() == null) {
            return;
        }
        Object returnData = e.getReturnData();
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (!result.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if (!kd.bos.util.StringUtils.isNotEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        // The download flag in the page cache lets the result be handled at most once; once it is
        // set below, later calls on the same page return here.
        if(plugin.getPageCache().get("download") != null){
            return;
        }
        String data = taskInfo.getData();
        if (data == null) {
            return;
        }
        // The task data is JSON with data as an array of file URLs, message as failure text and
        // excelMsg as partial generation errors.
        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
        JSONArray urls = dataObj.getJSONArray("data");
        String message = (String)dataObj.get("message");
        String excelMsg = (String)dataObj.get("excelMsg");
        // The flag is set before logging, notifications and downloads, so a failed export is also
        // handled only once.
        plugin.getPageCache().put("download", "1");
        // A non-empty message logs a failed export and shows the error; otherwise the export is
        // logged as successful. In both cases any URLs present are still downloaded below.
        if(kd.bos.util.StringUtils.isNotEmpty(message)){
            writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName(),modelId, "bcm_rptadjust");
            plugin.getView().showErrorNotification(message);
        }else{
            writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName(),modelId, "bcm_rptadjust");
        }
        // Partial generation errors are shown as a tip after a localized prefix, independent of
        // the success or failure log.
        if(kd.bos.util.StringUtils.isNotEmpty(excelMsg)){
            String str = ResManager.loadKDString("有部分数据生成异常，信息如下：" + "\n", "AdjustBatchExportPlugin_30", "fi-bcm-formplugin", new Object[0]);
            plugin.getView().showTipNotification(str + excelMsg);
        }
        // 触发下载地址
        if (urls != null && urls.size() > 0) {
            for (Object o : urls.toArray()) {
                DownFileUtil.authorizedDownLoadFileUrl(o.toString(),modelId,plugin.getView().getFormShowParameter().getAppId(),"bcm_rptadjust_list","44W56EJ0U031");
                IClientViewProxy cp = plugin.getView().getService(IClientViewProxy.class);
                cp.addAction("download", o.toString());
            }
        } else {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有找到可导出的分录数据，请检查导出设置。", "AdjustBatchExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Expands amount config keys into output columns. debit-credit becomes debit and credit.
     * cvtbefore becomes the pre-conversion columns matching whichever of debit-credit and summoney
     * are also present. Any other key maps to its label from getAmountFields.
     */
    public static List<Pair<String,String>> getAmountField(List<Pair<String,Boolean>> amountfieldnum){
        List<Pair<String,String>> result = new ArrayList<>(16);
        // temfields keeps the matching keys in input order, so the pre-conversion columns follow
        // that order. For example, [summoney, debit-credit, cvtbefore] yields summoney, debit,
        // credit, cvtbeforesummoney, cvtbeforedebit, cvtbeforecredit, while cvtbefore alone yields
        // no column.
        List<String> temfields = amountfieldnum.stream().map(e -> e.p1).filter(
                e -> "debit-credit".equalsIgnoreCase(e) || "summoney".equalsIgnoreCase(e)).collect(Collectors.toList());
        for (Pair<String, Boolean> field : amountfieldnum) {
            if("debit-credit".equalsIgnoreCase(field.p1)){
                result.add(Pair.onePair("debit", ResManager.loadKDString("借方", "AdjustBatchExportPlugin_25", "fi-bcm-formplugin", new Object[0])));
                result.add(Pair.onePair("credit", ResManager.loadKDString("贷方", "AdjustBatchExportPlugin_26", "fi-bcm-formplugin", new Object[0])));
            }else if ("cvtbefore".equalsIgnoreCase(field.p1)) {
                for (String temfield : temfields) {
                    if ("debit-credit".equalsIgnoreCase(temfield)) {
                        result.add(Pair.onePair("cvtbeforedebit", ResManager.loadKDString("折算前借方", "AdjustBatchExportPlugin_27", "fi-bcm-formplugin", new Object[0])));
                        result.add(Pair.onePair("cvtbeforecredit", ResManager.loadKDString("折算前贷方", "AdjustBatchExportPlugin_28", "fi-bcm-formplugin", new Object[0])));
                    }
                    if ("summoney".equalsIgnoreCase(temfield)) {
                        result.add(Pair.onePair("cvtbeforesummoney", ResManager.loadKDString("折算前金额", "AdjustBatchExportPlugin_29", "fi-bcm-formplugin", new Object[0])));
                    }
                }
            }else{
                result.add(Pair.onePair(field.p1, AdjustExportConstant.getAmountFields().get(field.p1).p1));
            }
        }
        return result;
    }
    
    /**
     * Records one operation log entry for the model and entity through the platform log service.
     */
    private static void writeLog(String opName, String opDescriotion, Long modelId, String entityNumber) {
		// log service
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
		logService.addLog(logInfo);
	}

    /** 获取 文件名设置 下拉内容 */
    public static Map<Character, List<FileNameStyle>> getFileNameStyleMap() {
        // Builds a new map on each call, grouping file and sheet naming options by group key: 1
        // for org, 2 for fiscal year and period, and 3 for fixed text, currency and system time.
        // Each option's number is what rule lists store and getLableName resolves, and txt marks
        // the fixed-text slot.
        Map<Character, List<FileNameStyle>> rihtSelects = Maps.newHashMap();
        // 取组织维度 选择内容
        List<FileNameStyle> ls1 = Lists.newArrayList();
        FileNameStyle fns11 = new FileNameStyle('1', "orgnumber", ResManager.loadKDString("组织编码", "MultiExportFileRulePlugin_2", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns12 = new FileNameStyle('1', "orgname", ResManager.loadKDString("组织名称", "MultiExportFileRulePlugin_3", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns13 = new FileNameStyle('1', "orgsimplename", ResManager.loadKDString("组织简称", "MultiExportFileRulePlugin_4", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns14 = new FileNameStyle('1', "orgcode", ResManager.loadKDString("组织机构代码", "MultiExportFileRulePlugin_5", "fi-bcm-formplugin", new Object[0]));
        ls1.add(fns11);
        ls1.add(fns12);
        ls1.add(fns13);
        ls1.add(fns14);
        // 取财年期间 选择内容
        List<FileNameStyle> ls2 = Lists.newArrayList();
        FileNameStyle fns21 = new FileNameStyle('2', "yearnumber", ResManager.loadKDString("财年编码", "MultiExportFileRulePlugin_6", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns22 = new FileNameStyle('2', "yearname", ResManager.loadKDString("财年名称", "MultiExportFileRulePlugin_7", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns23 = new FileNameStyle('2', "periodnumber", ResManager.loadKDString("期间编码", "MultiExportFileRulePlugin_8", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns24 = new FileNameStyle('2', "periodname", ResManager.loadKDString("期间名称", "MultiExportFileRulePlugin_9", "fi-bcm-formplugin", new Object[0]));
        ls2.add(fns21);
        ls2.add(fns22);
        ls2.add(fns23);
        ls2.add(fns24);
        // 取其他1 选择内容
        List<FileNameStyle> ls3 = Lists.newArrayList();
        FileNameStyle fns31 = new FileNameStyle('3', "txt", ResManager.loadKDString("固定值", "MultiExportFileRulePlugin_10", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns32 = new FileNameStyle('3', "currencynumber", ResManager.loadKDString("币种编码", "MultiExportFileRulePlugin_11", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns33 = new FileNameStyle('3', "currencyname", ResManager.loadKDString("币种名称", "MultiExportFileRulePlugin_12", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns34 = new FileNameStyle('3', "systemtime", ResManager.loadKDString("系统时间", "MultiExportFileRulePlugin_13", "fi-bcm-formplugin", new Object[0]));
        ls3.add(fns31);
        ls3.add(fns32);
        ls3.add(fns33);
        ls3.add(fns34);
        rihtSelects.put('1', ls1);
        rihtSelects.put('2', ls2);
        rihtSelects.put('3', ls3);
        return rihtSelects;
    }
}
