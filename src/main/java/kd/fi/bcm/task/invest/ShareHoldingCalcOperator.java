/*
 * Recalculates shareholding ratios as a scheduled plan step for one merge organization, optionally
 * together with its non-leaf descendants. doOperation parses the JSON parameter setting, resolves
 * the year, period and organization, and narrows the organization set through permission,
 * period-open, submit-status and effectiveness filters. It then runs the check and the calculation
 * of InvCalculateShareRelaService and writes a recalculation log. Every message goes into the
 * instance's warningMsg set, which each return path hands back in the Pair. The Boolean is false
 * only when the service's check reports problems.
 */
package kd.fi.bcm.task.invest;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class ShareHoldingCalcOperator extends AbstractScheduleOperator {
    /**
     * Resource project name used by the ResManager lookups below.
     */
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";// 本地字符串获取

    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // With no parameter setting the whole calculation is skipped and true is returned with
        // whatever warnings the set already holds.
        if (StringUtils.isNotEmpty(planParam.getParamSetting())) {
            // The keys read here are the ones ShareHoldingCalcParamPlugin.sendConfig writes;
            // caltype and calrange go through Integer.parseInt, so a missing or non-numeric value
            // throws NumberFormatException.
            Map<String, String> dimMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
            Long modelId = planParam.getModelId();
            Long yearId = LongUtil.toLong(dimMap.get("year"));
            Long periodId = LongUtil.toLong(dimMap.get("period"));
            Long scenarioId = planParam.getScenarioId();
            // The scenario number is needed by calYearAndPeriod below.
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
            OperatorHelper.checkPermission(planParam.getModelId(), "bcm_invrelation_search", "4715a0df000000ac", planParam.getExecutor());
            boolean isCalcDynamicStock = Boolean.parseBoolean(dimMap.get("dynamicstock"));
            boolean isCalcStaticStock = Boolean.parseBoolean(dimMap.get("staticstock"));
            int calcType = Integer.parseInt(dimMap.get("caltype"));
            int calcRange = Integer.parseInt(dimMap.get("calrange"));
            // If neither stock type is chosen there is nothing to recalculate, so a warning is
            // returned as a successful result.
            if (!isCalcDynamicStock && !isCalcStaticStock) {
                getWarningMsg().add(ResManager.loadKDString("未选择重选的股比类型。", "ShareHoldingCalcOprator_1", FI_BCM_FORMPLUGIN));
                return Pair.onePair(true, getWarningMsg());
            }
            // The saved year and period are replaced by the pair that calYearAndPeriod derives
            // from the plan and the scenario number.
            Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            yearId = yearAndPeriod.p1;
            periodId = yearAndPeriod.p2;

            Long orgId = LongUtil.toLong(dimMap.get("mergeentity"));

            orgId = LongUtil.toLong(getOrgIdByApi(planParam, orgId));

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
            // NotFoundTreeNode is a sentinel and is compared by identity.
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                getWarningMsg().add(ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business"));
                return Pair.onePair(true, getWarningMsg());
            }
            Set<Long> orgSet;
            // The like pattern "longnumber!%" matches only strict descendants, so the organization
            // itself is added afterwards. For example, "A!B" matches "A!B!C" but not "A!B" or
            // "A!BC".
            if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                QFBuilder orgQf = new QFBuilder("model", "=", modelId);
                orgQf.add("isleaf", "=", "0");
                orgQf.add("longnumber", "like", orgNode.getLongNumber() + "!%");
                orgSet = QueryServiceHelper
                        .queryPrimaryKeys("bcm_entitymembertree", orgQf.toArray(), null, -1)
                        .stream().map(LongUtil::toLong).collect(Collectors.toSet());
                orgSet.add(orgId);
            } else {
                orgSet = Sets.newHashSet(orgId);
            }
            OperatorHelper.dealNoPermOrg(modelId, orgSet);
            InvRelationSearchService.dealPeriodOpen(modelId, orgSet, scenarioId, yearId, periodId);
            // The submit-status filter runs unless the model parameter
            // isStructNotCheckSubmitStatus is true.
            if (!ConfigServiceHelper.getBoolParam(modelId, "isStructNotCheckSubmitStatus")) {
                InvRelationSearchService.dealOrgSubmit(modelId, orgSet, scenarioId, yearId, periodId);
            }
            Pair<Set<Long>, String> effectiveEntity = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
            // The filtered set returned in p1 replaces orgSet, and a non-null p2 explains what was
            // dropped.
            orgSet = effectiveEntity.p1;
            if (effectiveEntity.p2 != null) {
                getWarningMsg().add(effectiveEntity.p2);
            }
            // After filtering, an empty set ends the run with a warning but still reports success.
            if (orgSet.isEmpty()) {
                getWarningMsg().add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。","IntelligentSchedulePlan_16",FI_BCM_FORMPLUGIN));
                return Pair.onePair(true, getWarningMsg());
            }

            // The config keeps the originally chosen orgId, while the service receives the
            // filtered orgSet.
            InvRelationSearchConfig config = new InvRelationSearchConfig(modelId, scenarioId, yearId, periodId, orgId);
            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock,calcType, calcRange, orgSet);
            List<String> checkRs = reCalService.doCheck();
            // Check messages are joined by newlines and returned as a failure, so nothing is
            // calculated or logged.
            if (!checkRs.isEmpty()) {
                getWarningMsg().add(String.join("\n", checkRs));
                return Pair.onePair(false, getWarningMsg());
            }
            List<String> calculateRs = reCalService.doCalculate();
            // The log is keyed by the base tree node id of the chosen organization.
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId, MemberReader.findEntityMemberById(modelId, orgId).getBaseTreeNode().getId());
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logReCalculate(isCalcStaticStock, isCalcDynamicStock,calcType, calcRange, reCalService.isSupportRuleExc());
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_CALCULATE);
            // Calculation results are joined by spaces into a single warning entry.
            getWarningMsg().add(String.join(" ", calculateRs));
        }
        return Pair.onePair(true, getWarningMsg());
    }


}
