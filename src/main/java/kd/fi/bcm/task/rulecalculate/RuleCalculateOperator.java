/*
 * Runs business-rule calculation as a scheduled step. doOperation parses the JSON parameters,
 * checks the menu permission and resolves year and period. It then checks that the configured
 * entity and process lists are non-empty lists. Entities become member ids: if any lack write
 * permission the run fails, while entities with a closed period or a submitted process are
 * filtered out. The survivors, with the process ids and currency, go to
 * BizRuleExecuteHelper.executeBizRule. The result pairs a success flag with user messages.
 */
package kd.fi.bcm.task.rulecalculate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

public class RuleCalculateOperator extends AbstractScheduleOperator {

    @Override
    public boolean check(PlanParam planParam) {
        // No pre-check is done here; all validation happens inside doOperation.
        return true;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {

        Set<String> msgS = new HashSet<>(16);
        long modelId = planParam.getModelId();
        long executor = planParam.getExecutor();
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        //权限点校验
        OperatorHelper.checkPermission(modelId, "bcm_form_list", "4730fc9f000025ae", executor);
        long scenarioId = planParam.getScenarioId();

        String scenarioNumber = MemberReader.findScenaMemberById(Long.valueOf(modelId), Long.valueOf(scenarioId)).getNumber();
        // A missing year or period defaults to 0 before calYearAndPeriod resolves the ids actually
        // used for this run.
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        Object multiEntityObj = configMap.get("entity");
        // 获取最新的组织id
        multiEntityObj = getOrgIdByApi(planParam, multiEntityObj);

        Object multiProcessObj = configMap.get("process");

        // Anything other than a list for either entity or process fails the run with a
        // configuration message.
        if (!(multiEntityObj instanceof List) || !(multiProcessObj instanceof List)) {
            msgS.add(ResManager.loadKDString("规则计算执行参数配置有误，请检查配置。",
                    "RuleCalculateOperator_0", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }

        List<Map<String, String>> entityRows = (List<Map<String, String>>) multiEntityObj;
        List<Map<String, String>> processRows = (List<Map<String, String>>) multiProcessObj;
        if (CollectionUtils.isEmpty(entityRows) || CollectionUtils.isEmpty(processRows)) {
            msgS.add(ResManager.loadKDString("规则计算执行参数配置有误，请检查配置。",
                    "RuleCalculateOperator_0", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }

        // 获取多选基础资料值（组织数据）
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", entityRows);
        // The copy is taken before the permission filter shrinks memberIds in place. For example,
        // if {1,2,3} are selected and 2 lacks permission, the loop below reports the number of
        // member 2 and the run fails.
        Set<Long> srcIds = new HashSet<>(memberIds);

        Set<String> noWritePermSet = new HashSet<>();
        // 判断是否具有组织权限
        OperatorHelper.dealNoPermOrg(modelId, memberIds);

        for (Long srcId : srcIds) {
            if (!memberIds.contains(srcId)) {
                noWritePermSet.add(MemberReader.findEntityMemberById(Long.valueOf(modelId), srcId).getNumber());
            }
        }

        if (!noWritePermSet.isEmpty()) {
            msgS.add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。",
                    "RuleCalculateOperator_1", "fi-bcm-formplugin", new Object[0]), noWritePermSet));
            return Pair.onePair(false, msgS);
        }

        // 过滤掉期间未开启的组织
        InvRelationSearchService.dealPeriodOpen(modelId, memberIds, scenarioId, yearId, periodId);
        // An empty set after period filtering returns success with a message: nothing to calculate
        // is not treated as an error.
        if (CollectionUtils.isEmpty(memberIds)) {
            String yearNumber = MemberReader.findFyMemberById(Long.valueOf(modelId), Long.valueOf(yearId)).getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(Long.valueOf(modelId), Long.valueOf(periodId)).getNumber();

            msgS.add(String.format(ResManager.loadKDString("当前执行范围内组织，财年%1$s, 期间%2$s, " +
                            "不存在期间开启的组织，请检查组织期间状态。", "RuleCalculateOperator_3",
                    "fi-bcm-formplugin", new Object[0]), yearNumber, periodNumber));
            return Pair.onePair(true, msgS);
        }

        // 过滤掉流程已提交的组织
        InvRelationSearchService.dealOrgSubmit(modelId, memberIds, scenarioId, yearId, periodId);

        // The same applies when every remaining entity has already submitted its process.
        if (CollectionUtils.isEmpty(memberIds)) {
            msgS.add(ResManager.loadKDString("当前执行范围内组织，" +
                            "不存在流程未提交的组织，请检查组织流程状态。", "RuleCalculateOperator_4",
                    "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(true, msgS);
        }

        // 获取多选基础资料值（流程数据）
        Set<Long> processIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId,
                "bcm_processmembertree", processRows);

        // Currency defaults to 0 when absent from the config.
        long currencyId = LongUtil.toLong(configMap.getOrDefault("currency", 0L));

        List<Long> entityIds = new ArrayList<>(memberIds);

        BizRuleExecuteHelper.executeBizRule(modelId, entityIds, scenarioId, yearId, periodId,
                new ArrayList<>(processIds), currencyId);

        return Pair.onePair(true, msgS);
    }

}
