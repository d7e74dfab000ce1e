/*
 * Runs the automatic-entry step of a scheduled plan. It reads the plan's JSON parameter map and
 * resolves organisation, year and period. From the saved options it builds the parameters for the
 * createAutoAdjust method of the AdjustMsService micro-service, and it calls that method unless
 * the period's staged plan is archived for the scenario. The outcome is added to warningMsg as a
 * message and returned with a result flag that is always true.
 */
package kd.fi.bcm.task.adjust;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * -生成自动分录
 */
public class RptCreateAutoEntryOperator extends AbstractScheduleOperator {

    /**
     * Kept per instance and not cleared by this class, so repeated calls on one instance also
     * return earlier messages.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // Here the parameter setting is read as plain JSON, not decoded from Base64 as in the
        // continuation-entry operator.
        Map<String, String> paramSetting = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long modelId = planParam.getModelId();
        Long yearId = LongUtil.toLong(paramSetting.get("year"));
        Long periodId = LongUtil.toLong(paramSetting.get("period"));
        Long scenarioId = planParam.getScenarioId();
        Long orgId = LongUtil.toLong(paramSetting.get("entity"));
        // The saved organisation is a single id, which getOrgIdByApi may replace.
        orgId = LongUtil.toLong(getOrgIdByApi(planParam, orgId));
        // effectiverange is converted to an Integer and sent to the service as "scope".
        int effectiveRange = (Integer) ObjectConverter.convert(paramSetting.get("effectiverange"), Integer.class, false);
        // mergeset is a comma-separated list of codes; for example, "a,b" gives ["a","b"]. Each
        // flag below is true when its code appears in that list.
        List<String> mergeSet = Arrays.asList(paramSetting.get("mergeset").split(","));
        // Both id sets are Base64-serialized and default to an empty set when missing.
        Set<Long> commonPaperIds = paramSetting.get("commonpapers") == null ? new HashSet(16) : (Set<Long>) SerializationUtils.deSerializeFromBase64(paramSetting.get("commonpapers"));
        Set<Long> investedTemplateIds = paramSetting.get("investedtemplates") == null ? new HashSet(16) : (Set<Long>) SerializationUtils.deSerializeFromBase64(paramSetting.get("investedtemplates"));
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // Year and period are recomputed from the plan and the scenario number; the archiving
        // check below uses the recomputed ids.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        // 生成自动分录参数
        Map<String, Object> parameters = new HashMap(16);
        parameters.put("model", modelId);
        parameters.put("scenario", scenarioId);
        parameters.put("year", yearId);
        parameters.put("period", periodId);
        parameters.put("org", orgId);
        parameters.put("commonpapers", commonPaperIds);
        parameters.put("investedtemplates", investedTemplateIds);
        parameters.put("scope", effectiveRange);
        parameters.put("isCreateAdjust", mergeSet.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        parameters.put("isCreateElim", mergeSet.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        // This flag tests for the literal code "4" instead of an enum mapping.
        parameters.put("isCommonPaperSelected", mergeSet.contains("4"));
        parameters.put("isInvestTempSelected", mergeSet.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        parameters.put("isInvSheetPaperSelected", mergeSet.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        // An archived period yields only the warning, and the service is not called.
        if (LockScopeServiceHelper.isExistArchiving(modelId, sceneNode.getNumber(), fyNode.getNumber(), periodNode.getNumber())) {
            getWarningMsg().add(ResManager.loadKDString("当前操作失败，因为当前期间分阶段方案已归档。", "ReportAdjustShareFromPlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else {
            Map<String, Object> res = (Map) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "createAutoAdjust", new Object[]{parameters});
            // A missing successCount counts as 0, while billCount must be present.
            int successCount = Optional.ofNullable(res.get("successCount")).map(Integer.class::cast).orElseGet(() -> 0);
            int billCount = (int) res.get("billCount");
            // Example: billCount 3 with successCount 3 gives the completion message. billCount 0,
            // or 2 successes out of 3, falls through to errorMsg.
            if (billCount != 0 && successCount == billCount) {
                getWarningMsg().add(ResManager.loadKDString("生成自动分录完成。", "RptCreateAutoAdjust_1", "fi-bcm-formplugin", new Object[0]));
            } else {
                String errorMsg;
                if ((errorMsg = (String) res.get("errorMsg")) != null) {
                    // The service class name and the error marker are stripped from the text
                    // before it is reported.
                    getWarningMsg().add(errorMsg.replace("kd.fi.bcm.service.AdjustMsServiceImpl", "").replace("/**ERROR**/", ""));
                }
            }
        }
        return Pair.onePair(true, getWarningMsg());
    }
}
