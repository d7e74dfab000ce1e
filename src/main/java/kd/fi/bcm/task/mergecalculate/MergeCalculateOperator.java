/*
 * Runs a scheduled merge calculation, followed by currency translation, for each selected
 * organization. doOperation reads the JSON parameter map with the same keys that
 * MergeCalculatePlugin.sendConfig writes: scenario, year, period, entity and currency. It checks
 * permission, resolves the year and period, and then narrows the organization set through four
 * filters in turn: effective members, data permission, period open, and process not submitted. If
 * a filter leaves nothing, it returns early with an explanation. Each remaining organization is
 * calculated, and is translated when a target currency can be derived. Failures are collected as
 * messages rather than thrown, and the run succeeds only when no message was added.
 */
package kd.fi.bcm.task.mergecalculate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 合并计算任务执行器
 */
public class MergeCalculateOperator extends AbstractScheduleOperator {

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // The set drops identical texts, and whether it is empty at the end decides the overall
        // success flag.
        Set<String> messages = new HashSet<>(16);
        long modelId = planParam.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        long executor = planParam.getExecutor();
        Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);

        // 权限校验
        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "4730fc9f000025ae", executor);

        long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(Long.valueOf(modelId), Long.valueOf(scenarioId)).getNumber();
        // 参数配置中获取的维度值
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        // 计算得到维度值
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        // 获取组织成员数据
        Object multiEntityObj = configMap.get("entity");

        // 需要时调用api获取组织成员
        multiEntityObj = getOrgIdByApi(planParam, multiEntityObj);

        // A non-list value and an empty list both fail with the same configuration message and a
        // false result.
        if (!(multiEntityObj instanceof List)) {
            messages.add(ResManager.loadKDString("计算折算操作执行参数配置有误，请检查配置。", "MergeCalculateOperator_0", "fi-bcm-formplugin"));
            return Pair.onePair(false, messages);
        }
        List<Map<String, String>> entityList = (List<Map<String, String>>) multiEntityObj;
        if (CollectionUtils.isEmpty(entityList)) {
            messages.add(ResManager.loadKDString("计算折算操作执行参数配置有误，请检查配置。", "MergeCalculateOperator_0", "fi-bcm-formplugin"));
            return Pair.onePair(false, messages);
        }
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", entityList);
        // p1 holds the ids still usable in this year and period, and p2 holds the disposed or
        // disabled members that are reported.
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId, periodId, memberIds);
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        memberIds = effectiveFilterResult.p1;
        if (noEffectiveSet != null && !noEffectiveSet.isEmpty()) {
            messages.add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "MergeCalculateOperator_1", "fi-bcm-formplugin"), noEffectiveSet));
        }
        // When every member was filtered out as disposed or disabled, the run ends as successful,
        // with only the warning. If the set is empty but no warning exists, execution continues
        // and is caught by the permission check below.
        if (memberIds.isEmpty() && !messages.isEmpty()) {
            return Pair.onePair(true, messages);
        }
        // 处理智能计划用户无组织权限问题
        OperatorHelper.dealNoPermOrg(modelId, memberIds);
        if (CollectionUtils.isEmpty(memberIds)) {
            messages.add(ResManager.loadKDString("执行智能调度的用户没有可执行组织的数据权限，请检查该用户的数据权限范围。", "MergeCalculateOperator_2", "fi-bcm-formplugin"));
            return Pair.onePair(true, messages);
        }

        // 保留期间开启的组织
        InvRelationSearchService.dealPeriodOpen(modelId, memberIds, scenarioId, yearId, periodId);
        if (CollectionUtils.isEmpty(memberIds)) {
            messages.add(ResManager.loadKDString("当前执行范围内组织，不存在期间开启的组织，请检查组织期间状态。", "MergeCalculateOperator_3", "fi-bcm-formplugin"));
            return Pair.onePair(true, messages);
        }

        // 保留流程未提交的组织
        InvRelationSearchService.dealOrgSubmit(modelId, memberIds, scenarioId, yearId, periodId);
        if (CollectionUtils.isEmpty(memberIds)) {
            messages.add(ResManager.loadKDString("当前执行范围内组织，不存在流程未提交的组织，请检查组织流程状态。", "MergeCalculateOperator_4", "fi-bcm-formplugin"));
            return Pair.onePair(true, messages);
        }
        // The year and period numbers are resolved once, because every organization shares them.
        String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
        String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
        // 0 means no currency was chosen, which makes each organization fall back to its parent's
        // currency below.
        long cvtCurrencyId = LongUtil.toLong(configMap.getOrDefault("currency", 0L));
        // 循环逐一执行合并计算/折算服务
        for (Long orgId : memberIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
            String orgNumber = orgNode.getNumber();
            FixedItem fixedItem = FixedItem.newOne(
                    SimpleItem.newOne(modelId, modelNumber),
                    SimpleItem.newOne(scenarioId, scenarioNumber),
                    SimpleItem.newOne(yearId, yearNumber),
                    SimpleItem.newOne(periodId, periodNumber),
                    SimpleItem.newOne(orgId, orgNumber)
            );
            // The default calculation condition is filled for this organization, then narrowed to
            // a single-organization calculation.
            MergeCondition condition = MergeControlService.getInstance().getDefaultCalculateCondition();
            ExecuteContext executeContext = MergeControlService.getInstance().fillExecuteContextForTask(fixedItem, condition);
            executeContext.setOrg(SimpleItem.newOne(orgId, orgNumber));
            // 设置为单户
            executeContext.setSingleCalc(true);
            // A non-empty return string is error text. In that case, translation is skipped for
            // this organization.
            String calResult = MsServiceHelper.invokeMcCalculateService(executeContext.toString());
            if (StringUtils.isNotEmpty(calResult)) {
                messages.add(String.format(ResManager.loadKDString("组织 %1$s 执行计算失败：%2$s", "MergeCalculateOperator_5", "fi-bcm-formplugin"), orgNode.getNumber(), calResult));
                continue;
            }
            // Target currency rule, for example with an organization in CNY under a parent in USD.
            // If no currency is chosen, or EC or DC is chosen, the target is USD. If CNY is
            // chosen, the target is "" and there is no translation. If EUR is chosen, the target
            // is EUR.
            String cvtCurrencyNumber = "";
            if (cvtCurrencyId > 0) {
                cvtCurrencyNumber = MemberReader.findCurrencyMemberById(modelNumber, cvtCurrencyId).getNumber();
                if ("EC".equals(cvtCurrencyNumber) || "DC".equals(cvtCurrencyNumber)) {
                    cvtCurrencyNumber = getParentCurrencyNumber(orgNode);
                } else {
                    cvtCurrencyNumber = orgNode.getCurrency().equals(cvtCurrencyNumber) ? "" : cvtCurrencyNumber;
                }
            } else {
                cvtCurrencyNumber = getParentCurrencyNumber(orgNode);
            }
            if (!StringUtil.isEmptyString(cvtCurrencyNumber)) {
                // The path always holds two steps: the organization's own currency as the source,
                // then the derived target.
                List<Pair<Long, String>> convertPath = new ArrayList<>(2);
                IDNumberTreeNode sourceCurrencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency());
                convertPath.add(Pair.onePair(sourceCurrencyNode.getId(), sourceCurrencyNode.getNumber()));
                IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, cvtCurrencyNumber);
                convertPath.add(Pair.onePair(targetCurrencyNode.getId(), targetCurrencyNode.getNumber()));
                executeContext.setNowPaths(convertPath);
                // Extension-dimension models are translated first, and a failure there skips the
                // main translation service.
                ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(executeContext, true);
                if (!resultBox.isSuccess()) {
                    messages.add(String.format(ResManager.loadKDString("组织 %1$s 执行拓展维折算失败：%2$s", "MergeCalculateOperator_6", "fi-bcm-formplugin"), orgNode.getNumber(), resultBox.getMessageText()));
                    continue;
                }
                // A non-empty result is added to the messages unchanged, without the organization
                // prefix.
                String cvtErrorInfo = MsServiceHelper.invokeMcConvertService(executeContext.toString());
                if (StringUtils.isNotEmpty(cvtErrorInfo)) {
                    messages.add(cvtErrorInfo);
                }
            }
        }
        // The early returns above report true even with messages, but here any message makes the
        // result false.
        return Pair.onePair(messages.isEmpty(), messages);
    }

    /**
     * Returns the parent's currency only when a parent exists and uses a different currency.
     * Otherwise it returns "", and the caller then skips translation.
     */
    private String getParentCurrencyNumber(IDNumberTreeNode orgNode) {
        String parentCurrencyNumber = "";
        IDNumberTreeNode parentNode = orgNode.getParent();
        if (parentNode != null && !orgNode.getCurrency().equals(parentNode.getCurrency())) {
            parentCurrencyNumber = parentNode.getCurrency();
        }
        return parentCurrencyNumber;
    }

}
