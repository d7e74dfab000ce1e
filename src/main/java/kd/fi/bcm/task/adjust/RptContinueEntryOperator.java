/*
 * Runs the continuation-entry step of a scheduled plan. It decodes the plan's Base64 string map,
 * resolves year and period against the plan's scenario, and turns the entity JSON into base member
 * ids. It then calls the continueEntry method of the AdjustMsService micro-service. Messages from
 * entity resolution and from the service result collect in warningMsg, which is returned with a
 * result flag that is always true.
 */
package kd.fi.bcm.task.adjust;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 组织分录继承调整
 */
public class RptContinueEntryOperator extends AbstractScheduleOperator {

    /**
     * Held per instance and not cleared by this class, so messages from earlier calls on the same
     * instance stay in the returned set; identical messages collapse into one.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // With no parameter setting nothing runs, and only the messages already gathered are
        // returned.
        if (StringUtils.isNotEmpty(planParam.getParamSetting())) {
            Map<String, String> dimMap = (Map) SerializationUtils.deSerializeFromBase64(planParam.getParamSetting());
            Long modelId = planParam.getModelId();
            Long yearId = LongUtil.toLong(dimMap.get("year"));
            Long periodId = LongUtil.toLong(dimMap.get("period"));

            // The scenario comes from the plan, not from the saved map.
            Long scenarioId = planParam.getScenarioId();
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
            Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            yearId = yearAndPeriod.p1;
            periodId = yearAndPeriod.p2;

            String entityJson = dimMap.get("entity");
            // getOrgIdByApi may replace the saved entity JSON before it is resolved into members.
            entityJson = (String) getOrgIdByApi(planParam, entityJson);
            Pair<Set<Long>, Set<String>> entitySet = OperatorHelper.getEntitySet(modelId, scenarioId, yearId, periodId, entityJson);
            // Warnings from resolving the entities are kept even when no entity remains.
            getWarningMsg().addAll(entitySet.p2);
            Set<Long> entityIds = new HashSet<>(OperatorHelper.toBaseId(modelId, "bcm_entitymembertree", entitySet.p1));
            // When no base entity id is left, the service is not called and no message is added
            // for that case.
            if (!entityIds.isEmpty()) {
                // 生成延续调整
                Map<String, Object> parameters = new HashMap<>(16);
                parameters.put("model", modelId);
                parameters.put("scenario", scenarioId);
                parameters.put("year", yearId);
                parameters.put("period", periodId);
                parameters.put("continueOrgScope", entityIds);
                // The flags pass through as the saved "1" or "0" strings, defaulting to "0".
                parameters.put("resetgmseq", dimMap.getOrDefault("resetgmseq", "0"));
                parameters.put("autocreateriff", dimMap.getOrDefault("autocreateriff", "0"));
                parameters.put("rebuildlinkmap", dimMap.getOrDefault("rebuildlinkmap", "0"));
                parameters.put("autoaudit", dimMap.getOrDefault("autoaudit", "0"));
                Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "continueEntry", new Object[]{parameters});
                int successCount = (int) res.get("successCount");
                int billCount = (int) res.get("billCount");
                // Full success means at least one bill and every bill succeeded; in that case a
                // detail message, if present, replaces the plain completion text. Otherwise,
                // including zero bills, only a detail message is reported, if there is one.
                if (billCount != 0 && successCount == billCount) {
                    String errorMsg;
                    if ((errorMsg = (String) res.get("detailMsg")) !=null) {
                        getWarningMsg().add(getDetailMessage(errorMsg));
                    } else {
                        getWarningMsg().add(ResManager.loadKDString("生成延续分录完成。", "GenerateContinueJournalOperator_1", "fi-bcm-formplugin", new Object[0]));
                    }
                } else {
                    String errorMsg;
                    if ((errorMsg = (String) res.get("detailMsg")) != null) {
                        getWarningMsg().add(getDetailMessage(errorMsg));
                    }
                }
            }
        }
        return Pair.onePair(true, getWarningMsg());
    }

    private String getDetailMessage(String detailMsg) {
        StringJoiner massages = new StringJoiner(";");
        // detailMsg is the JSON of an OperationResult. Its top message and each error or
        // validation message are joined with ";", and null messages are skipped.
        OperationResult result = JSON.toJavaObject(JSON.parseObject(detailMsg), OperationResult.class);
        //获取顶部的信息。
        addMessage(massages, result.getMessage());
        List<IOperateInfo> info = result.getAllErrorOrValidateInfo();
        //获取错误信息。
        for (IOperateInfo operateInfo : info) {
            addMessage(massages, operateInfo.getMessage());
        }
        // The error marker and every "。" are stripped, so a top message "A。" with one error "B。"
        // gives "A;B".
        return massages.toString().replace("/**ERROR**/", "").replace("。", "");
    }

    private void addMessage(StringJoiner massages, String message) {
        if (message != null) {
            massages.add(message);
        }
    }
}
