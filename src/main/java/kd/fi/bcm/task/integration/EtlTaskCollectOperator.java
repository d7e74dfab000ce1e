/*
 * Starts ETL collection tasks for several organizations as a scheduled task step and waits for
 * their outcome. doOperation parses the JSON parameter map and resolves year, period, entities and
 * currency. It stores these in instance fields and calls EtlTaskCollectHelper.doEtlCollect.
 * waitComplete then reuses those fields to poll the latest run status of every task for each
 * organization once a minute. The two calls must run in that order on the same instance, since
 * waitComplete ignores its logId argument and reads only the stored fields.
 */
package kd.fi.bcm.task.integration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.scheme.EtlTaskCollectHelper;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ETL 采集算子
 * <p>
 * 采集流程：
 * 1. doOperation 解析采集配置并通过 EtlTaskCollectHelper 发起多公司采集
 * 2. waitComplete 轮询批量查询最新运行实例状态
 */
public class EtlTaskCollectOperator extends AbstractScheduleOperator {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final int SLEEP_TIME = 60000;
    /**
     * Key in the parameter map that holds the comma-separated ETL task ids.
     */
    private static final String PARAM_ETL_TASK = "etltask";
    private final static Log log = LogFactory.getLog(EtlTaskCollectOperator.class);

    /**
     * Warnings accumulate for the instance's lifetime and are returned with every doOperation
     * result.
     */
    private final Set<String> warningMsg = new HashSet<>(16);
    private Long modelId;
    private long scenarioId;
    /**
     * yearId and periodId first hold the configured ids and are overwritten with the calculated
     * pair before any lookup, so waitComplete queries the calculated period.
     */
    private long yearId;
    private long periodId;
    private long currencyId;
    private String currencyNum;
    private Set<Long> taskIds;
    private Set<Long> orgIds;

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // An empty parameter setting fails the step and returns the current warnings.
        if (StringUtils.isEmpty(planParam.getParamSetting())) {
            return Pair.onePair(false, getWarningMsg());
        }
        Map<String, String> dimMap = (Map<String, String>) SerializationUtils.fromJsonString(
                planParam.getParamSetting(), Map.class);

        modelId = planParam.getModelId();
        yearId = LongUtil.toLong(dimMap.get("year"));
        periodId = LongUtil.toLong(dimMap.get("period"));
        scenarioId = planParam.getScenarioId();
        currencyId = LongUtil.toLong(dimMap.get("currency"));

        // 解析采集任务 ID
        String etlTaskStr = dimMap.get(PARAM_ETL_TASK);
        if (StringUtils.isEmpty(etlTaskStr)) {
            getWarningMsg().add(ResManager.loadKDString("未配置采集任务。",
                    "EtlTaskCollectOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(false, getWarningMsg());
        }
        // Ids are trimmed and blank pieces dropped, so "12, ,34,12" gives the set {12, 34}; a
        // string of only commas leaves the set empty and is reported as no task configured.
        taskIds = Arrays.stream(etlTaskStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Long::parseLong)
                .collect(Collectors.toSet());
        if (taskIds.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("未配置采集任务。",
                    "EtlTaskCollectOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(false, getWarningMsg());
        }

        // 获取场景编号
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // 计算年度期间
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        // 解析组织
        String entityJson = dimMap.get("entity");
        entityJson = (String) getOrgIdByApi(planParam, entityJson);
        // Entity messages are kept as warnings and stop the run only when no organization id
        // resolves.
        Pair<Set<Long>, Set<String>> entityPair = OperatorHelper.getEntitySetWithMsg(modelId, scenarioId, yearId, periodId, entityJson);
        Set<String> entityWarnings = entityPair.p2;
        if (entityWarnings != null && !entityWarnings.isEmpty()) {
            getWarningMsg().addAll(entityWarnings);
        }
        orgIds = entityPair.p1;
        if (orgIds == null || orgIds.isEmpty()) {
            return Pair.onePair(false, getWarningMsg());
        }

        // 获取年、期、币别编号
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        currencyNum = "";
        // With no currency chosen (0), the member numbered EC is looked up and both currencyId and
        // currencyNum are replaced, so waitComplete receives a resolved id and number.
        if (currencyId != 0) {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            currencyNum = MemberReader.findCurrencyMemberById(modelNumber, currencyId).getNumber();
        } else {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            currencyId = MemberReader.findCurrencyMemberByNum(modelNumber, "EC").getId();
            currencyNum = "EC";
        }

        // 多公司采集
        EtlTaskCollectHelper.doEtlCollect(modelId, orgIds, taskIds, scenarioId, yearId, periodId, currencyId,
                yearNum, periodNum, scenarioNumber, currencyNum, false);
        // true is returned once doEtlCollect returns; the actual outcome is judged later by
        // waitComplete.
        return Pair.onePair(true, getWarningMsg());
    }

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // 解析超时时间
        String timeStr = ConfigServiceHelper.getStringParamNoModel("IntelscheduleTimeout");
        // The default timeout is 7,200,000 ms, or two hours; IntelscheduleTimeout replaces it when
        // it parses as a long, and a bad value is logged and ignored.
        long timeoutMillis = 7200000L;
        if (timeStr != null) {
            try {
                timeoutMillis = Long.parseLong(timeStr);
            } catch (NumberFormatException e) {
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
        }

        // The organization-to-currency map is built once before polling and reused for every
        // status query.
        Map<Long, Long> orgCurrencyMap = EtlTaskCollectHelper.buildOrgCurrencyMap(modelId, orgIds, currencyId, currencyNum);
        long startTime = System.currentTimeMillis();
        while (true) {
            // 批量查询所有任务（按 orgId 分组）的最新运行状态
            Map<Long, Map<Long, EtlTaskCollectHelper.TaskStatusResult>> allStatusMap =
                    EtlTaskCollectHelper.batchQueryLatestRunningStatusMultiOrg(
                            modelId, taskIds, orgCurrencyMap, scenarioId, yearId, periodId);

            // 统计
            int totalTaskCount = 0;
            int complete = 0;
            int fail = 0;
            for (Map<Long, EtlTaskCollectHelper.TaskStatusResult> orgStatusMap : allStatusMap.values()) {
                for (EtlTaskCollectHelper.TaskStatusResult statusResult : orgStatusMap.values()) {
                    // Each task of each organization counts once; a task with no run status is
                    // given the state string "F" before mapping.
                    totalTaskCount++;
                    String etlStatus = "F";
                    if (statusResult.runStatus != null) {
                        etlStatus = statusResult.runStatus.getString("state");
                    }
                    int collectStatus = EtlTaskCollectHelper.mapEtlStatusToCollectStatus(etlStatus);
                    // SUCCESS and COMPLETE both count as finished; any other mapped status except
                    // FAIL counts as still running.
                    if (collectStatus == CollectStatusEnum.SUCCESS.getValue()
                            || collectStatus == CollectStatusEnum.COMPLETE.getValue()) {
                        complete++;
                    } else if (collectStatus == CollectStatusEnum.FAIL.getValue()) {
                        fail++;
                    }
                }
            }

            // totalTaskCount must be above zero, so an empty status map keeps polling until the
            // timeout. For example, with two organizations and two tasks each, three complete and
            // one failed return true, and four failed return false.
            if (totalTaskCount > 0 && complete + fail == totalTaskCount) {
                if (complete > 0) {
                    return Pair.onePair(Boolean.TRUE, "");
                } else {
                    return Pair.onePair(Boolean.FALSE, "");
                }
            }
            if ((System.currentTimeMillis() - startTime) >= timeoutMillis) {
                return Pair.onePair(Boolean.FALSE,
                        ResManager.loadKDString("采集任务执行超时。", "EtlTaskCollectOperator_3",
                                FI_BCM_FORMPLUGIN, new Object[0]));
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
            }
        }
    }
}
