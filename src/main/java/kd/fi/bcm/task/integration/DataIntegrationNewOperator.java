/*
 * Runs data integration schemes from a scheduled plan for one model. It reads the plan's JSON
 * settings and resolves the scenario, year, period, currency and entity members, then narrows the
 * schemes and entities by validation, permission and dimension filters. It builds a
 * scheme-by-organization table, filters it by collect status and submits one integration task.
 * doOperation assigns modelId, scenarioId, yearId, periodId and currencyId before validate,
 * filterSchemeList and getSchemeEntityMapping read them, so those helpers depend on that order.
 * Warnings gather in warningMsg and are returned with the outcome.
 */
package kd.fi.bcm.task.integration;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.servicehelper.DIIntegrateServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.event.DataIntegrationValidator;
import kd.fi.bcm.business.integration.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 数据集成
 **/
public class DataIntegrationNewOperator extends AbstractScheduleOperator {
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Sixty thousand, which is one minute when read as milliseconds.
     */
    private static final int SLEEP_TIME = 1000 * 60;
    /**
     * Key in the entity member map from getSimpleMapAndDefaultTar whose schemes apply to every
     * organization; getSchemeEntityMapping checks it alongside the specific organization number.
     */
    private static final String ALL = "*";
    /**
     * Holds entity lookup messages and validation messages; as a set, a repeated message is kept
     * once, and as an instance field it keeps growing if the same operator runs more than once.
     */
    private final Set<String> warningMsg = new HashSet<>(16);
    private Long modelId;
    private String modelNum;
    private Long scenarioId;
    // 币种
    private long currencyId;

    // 年、期间
    private long yearId;
    /**
     * Year and period are resolved in doOperation and then read by validate, the scheme filters
     * and the execution record query.
     */
    private long periodId;
    /**
     * Returns the live set, so callers that add to it change what doOperation returns.
     */
    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    /**
     * Returns false with the warnings when no entity resolves, or when validation leaves no entity
     * or no scheme; otherwise submits the task and returns true, even if no organization-scheme
     * pair passed the collect status filter.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // The settings are a flat string map; the keys read are currency, isscheme, year, period,
        // entity and collectstatus.
        Map<String, String> dimMap = (Map<String, String>) SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        this.modelId = planParam.getModelId();
        // 鉴权
        OperatorHelper.checkPermission(modelId, "bcm_isschemecollectlist2", "1T8/1A25NK8=", planParam.getExecutor());
        this.scenarioId = planParam.getScenarioId();
        this.modelNum = MemberReader.findModelNumberById(modelId);
        String scenarioNumber = MemberReader.findScenaMemberById(this.modelId, this.scenarioId).getNumber();

        // A zero currency means none was chosen, and it is replaced by EC further down.
        this.currencyId = LongUtil.toLong(dimMap.get("currency"));

        // The isscheme value must be present and comma separated, for example "101,102" becomes
        // [101, 102]; a piece that is not a number throws NumberFormatException.
        List<Long> schemeList = Arrays.stream(dimMap.get("isscheme").split(","))
                .map(Long::parseLong).collect(Collectors.toList());


        // OperatorHelper derives the effective year and period from the plan, the scenario and the
        // configured ids; p1 is the year and p2 the period.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber,
                LongUtil.toLong(dimMap.get("year")), LongUtil.toLong(dimMap.get("period")));
        this.yearId = yearAndPeriod.p1;
        this.periodId = yearAndPeriod.p2;

        // 方案版本转换
        schemeList = DataIntegrationOperator.convertSchemeByPeriodVersion(schemeList, modelId, yearId, periodId);

        String entityJson = dimMap.get("entity");
        // getOrgIdByApi may replace the configured entity JSON before it is resolved.
        entityJson = (String) getOrgIdByApi(planParam, entityJson);
        // p1 holds the resolved entity ids and p2 holds messages about entities that could not be
        // used.
        Pair<Set<Long>, Set<String>> entityPair = OperatorHelper.getEntitySetWithMsg(modelId, scenarioId, yearId, periodId, entityJson);
        Set<String> entitySet = entityPair.p2;
        if (!CollectionUtil.isEmpty(entitySet)) {
            getWarningMsg().addAll(entitySet);
        }
        // Entities are mapped to their base ids and copied into a new ArrayList so that validate
        // can remove invalid ones in place.
        List<Long> entityIds = new ArrayList<>(OperatorHelper.toBaseId(modelId, "bcm_entitymembertree", entityPair.p1));
        if (CollectionUtils.isEmpty(entityIds)){
            return Pair.onePair(false, this.getWarningMsg());
        }
        // An empty status set means no collect status filter; for example "1,2" keeps only pairs
        // whose record status is 1 or 2.
        Set<String> tarCollectStatus = new HashSet<>(16);
        String collectStatusStr = dimMap.get("collectstatus");
        if (!StringUtil.isEmptyString(collectStatusStr)) {
            tarCollectStatus.addAll(Arrays.asList(collectStatusStr.split(",")));
        }
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(modelId, modelNum);
        intEntity.setScene(this.scenarioId, scenarioNumber);
        intEntity.setYear(this.yearId, MemberReader.findFyMemberById(this.modelId, this.yearId).getNumber());
        intEntity.setPeriod(this.periodId, MemberReader.findPeriodMemberById(this.modelId, this.periodId).getNumber());
        // Writing EC's id back into currencyId matters because validate and the execution record
        // queries read the field, not intEntity.
        if (0 == this.currencyId) {
            // 默认数据集成币种为默认币种EC
            this.currencyId = MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId();
            intEntity.setCurrency(MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId(), "EC");
        } else {
            intEntity.setCurrency(this.currencyId, MemberReader.findCurrencyMemberById(modelNum, this.currencyId).getNumber());
        }
        // The log id ties the submitted task to this schedule run, and OpExecuteAll marks it as a
        // full run.
        intEntity.putCustomParam("scheduleLogId", planParam.getLogId());
        intEntity.putCustomParam("operation", DIOperationEnum.OpExecuteAll);
        intEntity.putCustomParam(DIContextParam.FIRST_TYPE, 2);
        intEntity.putCustomParam(DIContextParam.SERVICE_PARAM, "1");

        // 执行前校验一次
        this.validate(entityIds, schemeList);
        // validate trims entityIds and schemeList in place, so this check sees the pruned lists.
        if (CollectionUtils.isEmpty(entityIds) || CollectionUtils.isEmpty(schemeList)){
            return Pair.onePair(false, this.getWarningMsg());
        }

        // 整理实体和方案的关系
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = this.getSchemeEntityMapping(this.filterSchemeList(intEntity,schemeList),entityIds);

        // 获取所有实体方案记录的状态，为过滤准备数据
        Map<String, String> recordStatusMap = DIIntegrateServiceHelper.collectRecordStatus(modelId, entityIds, scenarioId, yearId, periodId,
                currencyId, schemeList);

        // Rows are scheme ids and columns are organization ids. The key has the form scheme_org,
        // so scheme 101 and organization 5 give "101_5". A pair with no record counts as READY, so
        // it is kept only if READY's value is among the chosen statuses.
        for (Table.Cell<Long, Long, DynamicObject> cellRow : schemeOrgIdMaps.cellSet()) {
            // 无需重复采集
            String key = cellRow.getRowKey() + "_" + cellRow.getColumnKey();
            if (!tarCollectStatus.isEmpty() && tarCollectStatus.stream().noneMatch(status -> status.equals(recordStatusMap.getOrDefault(key, Integer.toString(CollectStatusEnum.READY.getValue()))))) {
                continue;
            }

            // 执行
            String schemeNum = BusinessDataServiceHelper.loadSingleFromCache(cellRow.getRowKey(), "bcm_isscheme").getString("number");
            // Each pair passes the organization id with its entity number and the scheme id with
            // its number; the cell's DynamicObject value is not used here.
            intEntity.addOrgSchemePair(cellRow.getColumnKey(), BcmThreadCache.findNodeById(modelNum, "Entity", cellRow.getColumnKey()).getNumber(), cellRow.getRowKey(),
                    schemeNum);
        }


        // All collected pairs go out in a single submission.
        DIIntegrateDispatcher2.submitTask2(intEntity, true, true);
        return Pair.onePair(true, this.getWarningMsg());
    }

    /**
     * Builds a validation context from the current fields and the two lists. When validation
     * fails, it removes the invalid organization and scheme ids from the caller's lists in place
     * and keeps the messages as warnings. A passing result leaves everything unchanged.
     */
    private void validate(List<Long> entityIds, List<Long> schemeList) {
        // 创建校验的上下文信息
        DataIntegrationValidator.ValidateContext validateContext = new DataIntegrationValidator.ValidateContext();
        validateContext.setModelId(modelId);
        validateContext.setScenarioId(scenarioId);
        validateContext.setYearId(yearId);
        validateContext.setPeriodId(periodId);
        validateContext.setCurrencyId(currencyId);
        validateContext.setEntityIds(entityIds);
        validateContext.setSchemeIds(schemeList);
        DataIntegrationValidator.ValidateResult validateResult = IntegrationUtil.executeDIIntegrationValidation(validateContext);
        if (!validateResult.isPassed()) {
            // 有不通过的情形
            // 校验失败的组织
            Set<Long> invalidOrgIds = validateResult.getInvalidOrgIds();
            if (!CollectionUtil.isEmpty(invalidOrgIds)) {
                entityIds.removeAll(invalidOrgIds);
            }

            // 校验失败的方案
            Set<Long> invalidSchemeIds = validateResult.getInvalidSchemeIds();
            if (!CollectionUtil.isEmpty(invalidSchemeIds)) {
                schemeList.removeAll(invalidSchemeIds);
            }

            // 校验失败的消息
            Set<String> messages = validateResult.getMessages();
            if (!CollectionUtil.isEmpty(messages)) {
                // 仅记录错误信息, 不进行任何操作
                this.getWarningMsg().addAll(messages);
            }
        }
    }

    /**
     * 过滤方案
     *
     * @param intEntity
     * @param schemeList
     * @return
     */
    private List<Long> filterSchemeList(IntegrateEntity intEntity,List<Long> schemeList) {
        // Removes, in the caller's list, every scheme the current user has no permission to run.
        List<Long> noPerms = DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.modelId);
        schemeList.removeAll(noPerms);

        // 去掉不生效的数据集成方案
        if (CollectionUtils.isEmpty(schemeList)) {
            // Returns early, so no dimension lookups run for an empty list.
            return schemeList;
        }

        // The return value is not assigned, so any narrowing reaches the next steps only through
        // schemeList.
        DIIntegrationUtil.filterSchemeByScenarioAndDate(this.modelId, intEntity.getScene().p2, intEntity.getPeriod().p2, intEntity.getYear().p2, schemeList,
                Boolean.TRUE);

        // 年
        SchemeContext schemeContext = SchemeContext.getInstance(this.modelId);
        // For the year dimension, p1 maps members to the schemes that include them and p2 to
        // schemes excluded for a target. The kept set is the union of p1 minus the current year's
        // p2 entry, so p1 values {1,2} and {3} with p2 {2} give {1,3}.
        Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> yearMemberPair = DIIntegrationUtil.getSimpleMapAndDefaultTar(
                schemeContext.getDimensionByNumber("Year").getId(), schemeList, new ArrayList<String>() {
                    {
                        this.add(intEntity.getYear().p2);
                    }
                });

        // If p1 is empty, yearSchemeIds stays empty and so do the period and currency steps that
        // follow.
        Set<Long> yearSchemeIds = new HashSet<>();
        yearMemberPair.p1.values().forEach(yearSchemeIds::addAll);
        if (yearMemberPair.p2.get(intEntity.getYear().p2) != null) {
            yearSchemeIds.removeAll(yearMemberPair.p2.get(intEntity.getYear().p2));
        }

        // 期间
        Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> periodMemberPair = DIIntegrationUtil.getSimpleMapAndDefaultTar(
                schemeContext.getDimensionByNumber("Period").getId(), yearSchemeIds, new ArrayList<String>() {
                    {
                        this.add(intEntity.getPeriod().p2);
                    }
                });
        // Same rule as the year step, applied only to the schemes that passed the year step.
        Set<Long> periodSchemeIds = new HashSet<>();
        periodMemberPair.p1.values().forEach(periodSchemeIds::addAll);
        if (periodMemberPair.p2.get(intEntity.getPeriod().p2) != null) {
            periodSchemeIds.removeAll(periodMemberPair.p2.get(intEntity.getPeriod().p2));
        }

        // 币种
        // 判断是否使用币种，没使用币种的不校验
        String currencyNum = intEntity.getCurrency().p2;
        Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> currencyMemberPair = DIIntegrationUtil.getSimpleMapAndDefaultTar(
                schemeContext.getDimensionByNumber("Currency").getId(), periodSchemeIds, new ArrayList<String>() {
                    {
                        this.add(currencyNum);
                    }
                });
        // Same rule again on the period survivors, using the currency resolved in doOperation.
        Set<Long> currencySchemeIds = new HashSet<>();
        currencyMemberPair.p1.values().forEach(currencySchemeIds::addAll);
        if (currencyMemberPair.p2.get(currencyNum) != null) {
            currencySchemeIds.removeAll(currencyMemberPair.p2.get(currencyNum));
        }

        // Built from a HashSet, so the original scheme order is not kept.
        schemeList = new ArrayList<>(currencySchemeIds);
        // The last step filters by scenario, keyed by model number rather than model id.
        return new ArrayList<>(DIIntegrationUtil.filterByScenario(this.modelNum, schemeList, intEntity.getScene().p2));
    }

    /**
     * 获取方案与组织之间的一对多关系
     *
     * @param schemeids
     * @param entityIds
     * @return
     */
    private Table<Long, Long, DynamicObject> getSchemeEntityMapping(Collection<Long> schemeids,List<Long> entityIds) {

        // Loads only the assignment rows of the schemes that passed filterSchemeList.
        QFBuilder qfBuilder = new QFBuilder("scheme", "in", schemeids);
        // 加载方案分配组织
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, qfBuilder.toArray());

        // 整理实体数据编号对应范围 ID
        Map<String,Long> orgRangeId = new HashMap<>();
        // Maps each entity number to an id; a shared node maps to the id it was copied from, so a
        // shared entity and its source land in the same column. If two ids share a number, the
        // later one wins.
        for (Long entityId : entityIds){
            IDNumberTreeNode entityNode = BcmThreadCache.findNodeById(modelNum,"Entity",entityId);
            orgRangeId.put(entityNode.getNumber(),entityNode.isShare()?entityNode.getCopyfromId():entityNode.getId());
        }


        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        // The lambda below needs an effectively final reference, and schemeOrgIdMaps is reassigned
        // later, so this alias points to the same first table.
        Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps =schemeOrgIdMaps;
        // 解析特征，匹配组织，并记录关系
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            // A row with no entity is a custom assignment; its member comes from propertyvalue and
            // isCustom is set.
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn == null) {
                continue;
            }
            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            // Expands the assigned member by its range, for example the member alone or its
            // descendants, in the entity member tree.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree",
                    mId, mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")),
                    isCustom, modelId);
            // Every expanded member whose number is one of the requested entities adds a
            // scheme-organization cell; repeated matches overwrite the same cell.
            rangItem.matchItems(c -> {
                if (orgRangeId.containsKey(c.number)){
                    tempSchemeOrgIdMaps.put(schemeDyn.getLong("id"),orgRangeId.get(c.number),schemeDyn);
                }
            });


        }

        // 靠范围编号，找到本体组织
        Map<Long,String> shareOrg =orgRangeId.entrySet().stream().filter(o->tempSchemeOrgIdMaps.columnKeySet().contains(o.getValue())).collect(Collectors.toMap(k->k.getValue(),v->v.getKey(),(v1,v2)->v1));
        // These are the numbers of the organizations that matched at least one scheme; when two
        // numbers share an id, the first one wins.
        List<String> orgNums =new ArrayList<>(shareOrg.values());
        // Scheme ids come from every loaded assignment row, so the same id can appear more than
        // once.
        List<Long> schemeIds =Arrays.stream(schemeAssignEntitys).map(s->s.getDynamicObject("scheme").getLong("id")).collect(Collectors.toList());

        // 排除组织
        Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> orgMember2Pair = DIIntegrationUtil.getSimpleMapAndDefaultTar(MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()), schemeIds, orgNums);

       // A cell is kept when its scheme is listed for the organization's number or under ALL, and
       // is not in the exclusion set for that number.
       Table<Long, Long, DynamicObject> result =HashBasedTable.create();
        // 循环，过滤矩阵
        for (Table.Cell<Long, Long, DynamicObject> c : schemeOrgIdMaps.cellSet()) {
            String orgNum = shareOrg.get(c.getColumnKey());
            if ((orgMember2Pair.p1.get(orgNum) != null && orgMember2Pair.p1.get(orgNum).contains(c.getRowKey()))
                    || (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(c.getRowKey()))) {
                if (orgMember2Pair.p2.get(orgNum) == null || !orgMember2Pair.p2.get(orgNum).contains(c.getRowKey())) {
                    result.put(c.getRowKey(),c.getColumnKey(),c.getValue());
                }
            }
        }
        // From here on, only the filtered table is used and returned.
        schemeOrgIdMaps =result;


        // 加载执行记录，替换已有记录的方案组织关系值
        selectProperties = "org, scheme,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";

        // The builder is reused, so clear drops the earlier scheme filter before the record
        // filters are added.
        qfBuilder.clear();
        qfBuilder.add(new QFilter("model", "=", this.modelId));
        qfBuilder.add(new QFilter("scenario", "=", this.scenarioId));
        qfBuilder.add(new QFilter("fy", "=", this.yearId));
        qfBuilder.add(new QFilter("period", "=", this.periodId));
        qfBuilder.add(new QFilter("currency", "=", this.currencyId));
        qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
        qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
        DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties, qfBuilder.toArray());
        for (DynamicObject excutor : excutors) {
            Long schemeId = excutor.getLong("scheme.id");
            Long orgId = excutor.getLong("org.id");
            if (schemeOrgIdMaps.contains(schemeId, orgId)) {
                // Replaces the scheme object with the existing execution record for that pair,
                // without adding any new pair.
                schemeOrgIdMaps.put(schemeId, orgId, excutor);
            }
        }




        // Values are either scheme objects or execution records; doOperation uses only the row and
        // column keys.
        return schemeOrgIdMaps;
    }


    /**
     * Reports completion at once with an empty message, so the scheduler does not wait for the
     * submitted task.
     */
    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        return Pair.onePair(Boolean.TRUE, "");
    }
}
