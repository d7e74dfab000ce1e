/*
 * Runs the opening-balance carry-forward as a scheduled task. doOperation reads the JSON parameter
 * setting, checks the executor's permission and resolves year and period. It then narrows the
 * configured organisations in stages: disposed or disabled ones, ones without data permission,
 * ones whose period is not open, and by process submission status. Any stage that leaves no
 * organisation returns early with a message; otherwise the carry-forward runs on what remains.
 */
package kd.fi.bcm.task.carryperiod;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 期初结转-智能调度任务处理器
 *
 */
public class CarryPeriodOperator extends AbstractScheduleOperator {

    @Override
    public boolean check(PlanParam planParam) {
        return true;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // 数据源: bcm_carrylist 权限控制点: PB06
        Set<String> msgS = new HashSet<>(16);
        long modelId = planParam.getModelId();
        long executor = planParam.getExecutor();
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        // Permission for the executing user is checked before any member lookup, year/period
        // resolution or carry-forward call.
        OperatorHelper.checkPermission(modelId,"bcm_carrylist","/=NAF=U/PB06",executor);

        // 处理年度和期间参数
        long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // Year and period fall back to 0 when missing, and the settings page also writes 0 for an
        // empty field. Later steps use the pair returned by calYearAndPeriod, not these raw ids.
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        Pair<Long, Long> dealYearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = dealYearAndPeriod.p1;
        periodId = dealYearAndPeriod.p2;
        // 处理组织参数
        Object multiEntityObj = configMap.get("entity");
        // getOrgIdByApi may replace the entity value before the type check. Anything other than a
        // non-empty list counts as bad configuration and returns false.
        multiEntityObj = getOrgIdByApi(planParam, multiEntityObj);
        if(!(multiEntityObj instanceof List)){
            msgS.add(ResManager.loadKDString("年初结转执行参数配置有误，请检查配置。","CarryPeriodOperator_0",
                    "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }
        List<Map<String, String>> entityList = (List<Map<String, String>>) multiEntityObj;
        if (CollectionUtils.isEmpty(entityList)) {
            msgS.add(ResManager.loadKDString("年初结转执行参数配置有误，请检查配置。","CarryPeriodOperator_0",
                    "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }
        // 根据组织参数获取组织成员ID
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId,
                "bcm_entitymembertree", entityList);

        // 过滤已处置/禁用的组织
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId,
                periodId, memberIds);
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        memberIds = effectiveFilterResult.p1;
        if (null != noEffectiveSet && !noEffectiveSet.isEmpty()) {
            msgS.add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。","MergeFlowNewOperator_4",
                    "fi-bcm-formplugin", new Object[0]), noEffectiveSet));
        }

        // Returns false when every resolved organisation was dropped as disposed or disabled. For
        // example, a list resolving to {A, B} with both disposed leaves an empty set and one
        // message. An empty set with no message continues to the permission step.
        if(memberIds.isEmpty() && !msgS.isEmpty()){
            return Pair.onePair(Boolean.FALSE, msgS);
        }

        // 过滤无权限的组织
        OperatorHelper.dealNoPermOrg(modelId, memberIds);

        // dealNoPermOrg returns nothing, so this test relies on it removing ids from memberIds in
        // place; the two InvRelationSearchService filters below work the same way. An empty set
        // ends the task with true plus a notice rather than a failure.
        if(CollectionUtils.isEmpty(memberIds)){
            msgS.add(ResManager.loadKDString("执行智能调度的用户没有可执行组织的数据权限，请检查该用户的数据权限范围。",
                    "CarryPeriodOperator_1", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(true, msgS);
        }
        // 过滤组织，是否期间已经关闭，校验提示并过滤
        InvRelationSearchService.dealPeriodOpen(modelId, memberIds, scenarioId, yearId, periodId);
        if(CollectionUtils.isEmpty(memberIds)){
            msgS.add(ResManager.loadKDString("当前执行范围内组织，不存在期间开启的组织，请检查组织期间状态。",
                    "CarryPeriodOperator_2", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(true, msgS);
        }
        // 过滤组织流程是否提交，如果未提交，需校验提示并过滤
        InvRelationSearchService.dealOrgSubmit(modelId, memberIds, scenarioId, yearId, periodId);
        if(CollectionUtils.isEmpty(memberIds)){
            msgS.add(ResManager.loadKDString("当前执行范围内组织，不存在流程未提交的组织，请检查组织流程状态。",
                    "CarryPeriodOperator_3", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(true, msgS);
        }
        // 执行期初结转
        CarryServiceHelper.carryYear(modelId, scenarioId, yearId, periodId, memberIds);
        return Pair.onePair(true, msgS);
    }
}
