/*
 * Checks and schedules a period-management operation for a set of organizations from a plan's JSON
 * parameter setting. doOperation reads the scenario, year, period, operation type and entity
 * selection from that JSON and checks the executor's permission. It resolves year and period
 * through OperatorHelper, then expands the entity selection into member numbers with getEntitySet
 * before handing everything to PeriodSettingHelper. Each validation failure returns false with one
 * message. Warnings gathered along the way ride back in the same message set on success.
 */
package kd.fi.bcm.task.periodmanage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 *  @description Period manage operator.
 */
public class PeriodOperator extends AbstractScheduleOperator {
    /**
     * Always passes; every validation for this operator happens inside doOperation instead.
     */
    @Override
    public boolean check(PlanParam planParam) {
        return true;
    }

    /**
     * Returns a pair of success flag and messages; the first failed check ends the method, so at
     * most one error message is added on the failure paths.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> msgs = new HashSet<>(16);
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            msgs.add(ResManager.loadKDString("期间管理的执行参数配置有误，请检查配置。", "PeriodOperator_4", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }
        // The JSON is the one built by PeriodParamPlugin.sendConfig, keyed by scenario, year,
        // period, entity and optype.
        Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long modelId = planParam.getModelId();
        Long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // A missing year or period becomes 0 here, and that value is what
        // OperatorHelper.calYearAndPeriod receives.
        Long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        String opType = configMap.get("optype") == null ? "" : configMap.get("optype").toString();
        if(StringUtils.isBlank(opType)) {
            msgs.add(ResManager.loadKDString("期间管理的执行参数操作选项为空，请检查配置。", "PeriodOperator_3", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }
        // Which permission item is checked depends only on whether opType is "1"; every other
        // non-blank value shares the second item.
        OperatorHelper.checkPermission(modelId, "bcm_periodsetting", "1".equals(opType) ? "13X5X/B5GMEL" : "13X5Z+VF3JD+", planParam.getExecutor());

        // The resolved pair replaces the configured ids, so everything below works with the
        // returned year and period.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        Object multiEntityObj = configMap.get("entity");
        // The inherited getOrgIdByApi may replace the configured selection; only a List result is
        // accepted.
        multiEntityObj = getOrgIdByApi(planParam, multiEntityObj);
        if(!(multiEntityObj instanceof List)) {
            msgs.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。", "PeriodOperator_2", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }
        List<Map<String, String>> multiEntitys = (List<Map<String, String>>) multiEntityObj;
        if(CollectionUtil.isEmpty(multiEntitys)) {
            msgs.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。", "PeriodOperator_2", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }
        // Warnings for skipped or unauthorized organizations are added to msgs here even when some
        // numbers survive.
        Set<String> numbers = getEntitySet(modelId, scenarioId, yearId, periodId, multiEntitys, msgs);
        if(CollectionUtils.isEmpty(numbers)) {
            msgs.add(ResManager.loadKDString("解析出来的组织编码为空，请检查执行参数的组织配置。", "PeriodOperator_1", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }
        // Reaching this point reports success even if msgs already holds warnings from
        // getEntitySet.
        PeriodSettingHelper.intelDispatchPeriodManage(modelId, numbers, scenarioId, yearId, periodId, opType);
        return Pair.onePair(true, msgs);
    }

    /**
     * Turns the selected members and their scope codes into entity numbers, keeping only ids that
     * OperatorHelper reports as effective for the scenario, year and period.
     */
    private Set<String> getEntitySet(long modelId, Long scenarioId, Long yearId, Long periodId, List<Map<String, String>> multiEntitys, Set<String> msgs) {
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for(Map<String, String> item : multiEntitys) {
            // Each item needs an "id" and a numeric "scope"; a missing scope makes parseInt throw,
            // and a repeated id keeps the scope of its last occurrence.
            orgIdScopeMap.put(LongUtil.toLong(item.get("id")), Integer.parseInt(item.get("scope")));
        }
        DimensionScope ds = new DimensionScope(Long.toString(modelId), new SchemeContext(modelId).getDimensionByNumber("Entity"), orgIdScopeMap);
        Set<Long> resSet = ds.getResolveScopeIds();
        Pair<Set<Long>, String> effectiveEntityWithMsg = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, resSet);
        resSet = effectiveEntityWithMsg.p1;
        if(effectiveEntityWithMsg.p2 != null) {
            msgs.add(effectiveEntityWithMsg.p2);
        }
        // 提示执行人无写入权限的组织
        Pair<Set<Long>, Set<String>> orgSetPair = OperatorHelper.dealNoPermOrg(modelId, resSet);
        // The names returned in p2 are formatted into the message with Set.toString, e.g. "[A,
        // B]".
        if (!CollectionUtils.isEmpty(orgSetPair.p2)) {
            msgs.add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5", "fi-bcm-formplugin"), orgSetPair.p2));
        }

        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Ids with no entity member in the model map to NotFoundTreeNode and are dropped, and
        // collecting into a set merges duplicate numbers.
        return resSet.stream().map( e -> MemberReader.findEntityMemberById(modelNumber, e )).filter(e -> IDNumberTreeNode.NotFoundTreeNode != e).map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
    }
}
