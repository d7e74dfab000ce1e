/*
 * Runs a scheduled exchange-rate copy for one model. It checks the executor's permission, reads
 * the JSON settings, and works out the target year and period. It then keeps only the rate
 * organisations the user may access whose period is open, and finds the source year and period
 * from the configured offsets. For each remaining organisation it copies rates from the source
 * context to the target context. It returns a success flag with the collected messages.
 */
package kd.fi.bcm.task.exchangerate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

public class ExchangeRateCopyOperator extends AbstractScheduleOperator {

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // Collects messages for the user; the run counts as successful only if this set stays
        // empty.
        Set<String> msgS = new HashSet<>(16);

        //权限校验
        long modelId = planParam.getModelId();
        MemberReader.findModelNumberById(modelId);

        long executor = planParam.getExecutor();
        // The keys read below are year, period, entity, source_scenario, yearoffset and
        // periodoffset, the same keys ExchangeRateCopyPlugin.sendConfig writes.
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        //权限识别对象
        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "4730fc9f000025ae", executor);


        //情景自带，参数中获取
        long scenarioId = planParam.getScenarioId();
        // getScenarioId returns the open-API scene instead of the stored scenario when the task
        // came from the open API with a positive scene id. The period-open filter and the target
        // context both use this id.
        IDNumberTreeNode scenarioIdNumberTreeNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        String scenarioNumber = scenarioIdNumberTreeNode.getNumber();
        // A missing year or period becomes 0 before OperatorHelper.calYearAndPeriod supplies the
        // values used from here on.
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));

        // 为保持代码统一调用方法。
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId,
                periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;


        long rateEntityId = LongUtil.toLong(configMap.get("entity"));
        // The configured entity is passed through getOrgIdByApi. A result of 0, whether from
        // missing config or from that call, ends the run with a configuration message.
        rateEntityId = LongUtil.toLong(getOrgIdByApi(planParam, rateEntityId));
        if (rateEntityId == 0) {
            msgS.add(ResManager.loadKDString("汇率复制执行参数配置有误，汇率组织未设置，请检查配置。", "ExchangeRateCopyOperator_1", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgS);
        }

        // Starts with one organisation. Each filter below may shrink it, and if either leaves it
        // empty, the run stops with that filter's own message.
        Set<Long> memberIds = new HashSet<>(16);

        memberIds.add(rateEntityId);
        // 过滤无数据权限的汇率组织
        OperatorHelper.dealNoPermOrg(modelId, memberIds);
        if (CollectionUtils.isEmpty(memberIds)) {
            msgS.add(ResManager.loadKDString("执行汇率复制的用户没有可执行汇率组织的数据权限，请检查该用户的数据权限范围。", "ExchangeRateCopyOperator_2", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgS);
        }
        // 过滤期间为关闭的组织
        InvRelationSearchService.dealPeriodOpen(modelId, memberIds, scenarioId, yearId, periodId);
        if (CollectionUtils.isEmpty(memberIds)) {
            msgS.add(ResManager.loadKDString("当前执行汇率组织期间未开启，请检查汇率组织期间状态。", "ExchangeRateCopyOperator_3", "fi-bcm-formplugin"));
            return Pair.onePair(false, msgS);
        }

        // The defaults 0 and -1 match those the plugin puts on a new form. Both are parsed as ints
        // and applied to the target year and period.
        String yearOffset = (String) configMap.getOrDefault("yearoffset", "0");
        String periodOffset = (String) configMap.getOrDefault("periodoffset", "-1");
        Tuple<Long, Long> sourceYearPeriod = PeriodUtils.getPeriodByOffset(modelId, planParam.getScenarioMemberEnum(), yearId, periodId, Integer.parseInt(yearOffset), Integer.parseInt(periodOffset));
        // A zero in either half of the tuple means no source period was found. Unlike the checks
        // above, this throws instead of returning a message.
        if (sourceYearPeriod.item1 == 0L || sourceYearPeriod.item2 == 0L) {
            // “来源财年或期间不存在。”
            throw new KDBizException(ResManager.loadKDString("来源财年或期间不存在。", "ExchangeRateCopyOperator_4", "fi-bcm-formplugin"));
        }

        Long sourceYearId = sourceYearPeriod.item1;
        Long sourcePeriodId = sourceYearPeriod.item2;

        for (Long orgId : memberIds) {
            // Each organisation gets a source context and a target context with the same entity.
            // An error on one copy adds its message text but does not stop the loop.
            Long sourceScenarioId = LongUtil.toLong(configMap.getOrDefault("source_scenario", 0L));
            FixedItem sourceContext = buildContext(modelId, sourceScenarioId, sourceYearId, sourcePeriodId, orgId);
            FixedItem tarContext = buildContext(modelId, scenarioId, yearId, periodId, orgId);
            ResultBox result = ExchangeRateCopyServiceHelper.copyData(sourceContext, tarContext);
            if (CollectionUtils.isNotEmpty(result.getErrorList())) {
                msgS.add(result.getMessageText());
            }
        }

        return Pair.onePair(msgS.isEmpty(), msgS);

    }

    /**
     * Looks up the model number and the scenario, year, period and entity nodes through
     * MemberReader. It then packs each id with its number into a FixedItem in that order, so
     * source and target reach copyData in the same shape.
     */
    private FixedItem buildContext(Long modelId, Long scenarioId, Long yearId, Long periodId, Long entityId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        IDNumberTreeNode rateEntityNode = MemberReader.findEntityMemberById(modelId, entityId);
        return FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(sceneNode.getId(), sceneNode.getNumber()),
                SimpleItem.newOne(fyNode.getId(), fyNode.getNumber()),
                SimpleItem.newOne(periodNode.getId(), periodNode.getNumber()),
                SimpleItem.newOne(rateEntityNode.getId(), rateEntityNode.getNumber()));
    }

}
