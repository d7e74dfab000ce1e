/*
 * Runs one intelligent schedule plan. Under a distributed lock keyed by the plan id, it loads the
 * plan and walks the plan's operation entries in collection order. For each entry it builds a
 * PlanParam, hands it to the operator chosen for the entry's operation, waits for completion and
 * records the outcome in log records. The status of each run entry is carried to the next entry in
 * preStatus, and that entry's dispatch strategy decides whether it runs. A message goes out per
 * entry when its log status matches the entry's configured result types, and a closing notice
 * reports the status left in preStatus.
 */
package kd.fi.bcm.task;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.task.common.ISchedulePlanOperator;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 智能调度计划处理
 */
public class IntelligentSchedulePlan {

    private final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(IntelligentSchedulePlan.class);

    /**
     * The language is set on the request context first, so every ResManager text loaded later uses
     * it. param is handed unchanged to each doOperation call, where its sceneId, yearId, periodId
     * and entityId values are read.
     */
    public void process(Long planId, boolean executeByHand, Lang lang, Map<String,Object> param) {
        if (null != lang){
            logger.debug("this new plan id:"+planId+";lang:"+lang.getLocale().toString());
            RequestContext.get().setLang(lang);
        }
       //被锁检测完以后销毁的
        try (DLock lock = DLock.create("IntelligentSchedulePlanKey" + planId).fastMode()) {
            if (lock.tryLock()) {
                // Returns null when the plan is missing or disabled, or, for a scheduled run, when
                // its end date has passed.
                DynamicObject plan = getIntelligentPlan(planId, executeByHand);
                if (plan == null) {
                    logger.error(String.format("该方案[%s]已失效或已禁用！", planId));
                    return;
                }
                DynamicObjectCollection doc = plan.getDynamicObjectCollection("intelscheduleentry");
                if (doc.isEmpty()) {
                    logger.error(String.format("该方案[%s]下没有设置执行操作！", planId));
                    return;
                }
                // Scheduled runs execute as the executor stored on the plan. Manual runs execute
                // as the user who triggered them.
                long executor = plan.getLong("executor.id");
                // preStatus starts false, but the first entry (seq 1) always passes the strategy
                // check. Only entries that throw or reach an operator change it, so skipped
                // entries pass the earlier status on to the next entry.
                boolean preStatus = false;
                Map<String,Object> paramMap = null;
                long realExecutor = executeByHand ? LongUtil.toLong(RequestContext.get().getUserId()) : executor;

                // All distinct parameter ids are gathered so every sub-page config is fetched in
                // one query. Records whose subpageconfig is null are left out of id2Config, so
                // those entries get a null config.
                Set<Long> execParamIds = doc.parallelStream().map(op -> op.getLong("execparamid")).collect(Collectors.toSet());
                QFBuilder qfBuilder = new QFBuilder("id", "in", execParamIds);
                DynamicObjectCollection queryDspParam = QueryServiceHelper.query("bcm_dspparamentity", "id,subpageconfig", qfBuilder.toArray());
                Map<Long, String> id2Config= queryDspParam.stream().filter(dy ->dy.getString("subpageconfig")!=null).collect(Collectors.toMap(dy ->dy.getLong("id"), dy ->dy.getString("subpageconfig")));

                for (DynamicObject operator : doc) {
                    String execOperation = operator.getString("execoperation");
                    String execStrategy = operator.getString("execstrategy");
                    String operationName = operator.getString("operationname");
                    int seq = operator.getInt("seq");
                    DynamicObject[] logInfo = null;
                    boolean entryStatus = false;
                    try {
                        // If logBegin throws, logInfo stays null and the finally block sends no
                        // message for this entry.
                        logInfo = IntelligentScheduleHelper.logBegin(plan, execOperation, operationName);
                        DispatchStrategyEnum operationStrategy = DispatchStrategyEnum.getDispatchStrategyEnum(execStrategy);
                        // Example: an entry with strategy SUCCESS that follows a failed entry is
                        // logged as failed and skipped. preStatus keeps its false value for the
                        // next entry.
                        if (!checkOperationStatus(operationStrategy, preStatus, seq)) {
                            IntelligentScheduleHelper.logFail(logInfo, ResManager.loadKDString("前一执行操作状态不满足,本次任务不执行。", "IntelligentSchedulePlan_3",
                                    "fi-bcm-formplugin", new Object[0]));
                            continue;
                        }
                        ISchedulePlanOperator planOperator = IntelligentScheduleConfigHelper.getStrategyNew(execOperation);
                        // When no operator is found for the operation, nothing runs: entryStatus
                        // stays false and preStatus is unchanged.
                        if (planOperator != null) {
                            String config = id2Config.get(operator.getLong("execparamid"));
                            preStatus = doOperation(plan, realExecutor, planOperator, config, logInfo, param);
                            entryStatus = preStatus;
                        }
                    } catch (Exception ex) {
                        // A thrown exception counts as a failure, so a following entry with
                        // strategy SUCCESS will be skipped.
                        preStatus = false;
                        String errorMsg = ex.getMessage();
                        // 截断过长的错误信息
                        if (errorMsg != null && errorMsg.length() > 200){
                            errorMsg = errorMsg.substring(0, 200);
                        }
                        IntelligentScheduleHelper.logFail(logInfo, errorMsg);
                        logger.error(String.format("调度方案[%s-%s]执行失败,原因为:%s",
                                operationName, IntelligentScheduleConfigHelper.getOperatorName(execOperation),
                                ThrowableHelper.generateFirstThreadCauseMessageInfo(ex,30)));
                    } finally {
                        // finally also runs after the continue above, so a skipped entry can still
                        // trigger a message if its log status is among the configured result
                        // types.
                        if (logInfo != null && logInfo.length > 0) {
                            String execstatus = logInfo[0].getString("execstatus");
                            DynamicObject paramEntity = getExecParams(operator);
                            // resulttype holds comma-separated status values; execstatus must
                            // equal one of them exactly for a message to be sent.
                            List<String> resulttype = Arrays.asList(paramEntity.getString("resulttype").split(","));
                            if (resulttype.contains(execstatus)) {
                                // The success or failure wording comes from entryStatus, which is
                                // true only when the operator ran and completed successfully.
                                IntelligentScheduleHelper.sendMessage(paramEntity,
                                        String.format(ResManager.loadKDString("【%1s】-【%2s】执行%3s。", "IntelligentSchedulePlan_8",
                                                "fi-bcm-formplugin", new Object[0]),
                                                operationName, IntelligentScheduleConfigHelper.getOperatorName(execOperation),
                                                entryStatus ? ResManager.loadKDString("成功", "IntelligentSchedulePlan_9",
                                                        "fi-bcm-formplugin", new Object[0]) :
                                                ResManager.loadKDString("失败", "IntelligentSchedulePlan_10",
                                                        "fi-bcm-formplugin", new Object[0])));
                                IntelligentScheduleHelper.sendCustomMessage(realExecutor, operator, logInfo[0], entryStatus);
                            }
                        }
                    }
                }

                // The closing notice reflects only preStatus, the status left by the last entry
                // that changed it, not all entries. It goes to the current request user, who is
                // not necessarily realExecutor.
                String planName = plan.getString("name");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = sdf.format(new Date());
                String title = preStatus ? ResManager.loadKDString("调度任务成功", "IntelligentSchedulePlan_24", "fi-bcm-formplugin", new Object[0])
                        : ResManager.loadKDString("调度任务失败", "IntelligentSchedulePlan_25", "fi-bcm-formplugin", new Object[0]);
                String msg = preStatus ? String.format(ResManager.loadKDString("您好，您的调度任务“%1$s”已于“%2$s”成功执行，感谢您的使用。",
                        "IntelligentSchedulePlan_26", "fi-bcm-formplugin", new Object[0]), planName, time) :
                        String.format(ResManager.loadKDString("调度任务【%1$s】在【%2$s】执行时遇到了问题，未能成功完成。请检查相关设置并尝试重新执行，或联系技术支持以获取帮助。",
                                "IntelligentSchedulePlan_27", "fi-bcm-formplugin", new Object[0]), planName, time);
                MessageServiceUtil.sendMessageByNotice(title, msg, Lists.newArrayList(RequestContext.getOrCreate().getCurrUserId()));
            } else {
                logger.error(String.format("智能调度任务[方案ID:%s]获取分布式锁失败", planId));
            }
        }
    }

    /**
     * 具体的处理任务场景
     */
    private boolean doOperation(DynamicObject plan, long realExecutor, ISchedulePlanOperator planOperator, String config, DynamicObject[] logInfo, Map<String,Object> param) {
        // Fills a PlanParam from the plan, the entry's config and the log id, plus ids passed
        // through the API. It asks the operator whether the operation applies, starts it, waits
        // for it and writes the final log state. It returns the final success flag.
        logger.debug("doOperation plan is:"+plan.getString("name")+";"+plan.getLong("id")+";"+config);
        KDAssert.assertTrue(planOperator != null, () -> new KDBizException(ResManager.loadKDString("未找到调度任务处理类。",
                "IntelligentSchedulePlan_18", "fi-bcm-formplugin", new Object[0])));
        // The first log record's id ties the operator's work and waitComplete to this entry's log.
        long logId = logInfo[0].getLong("id");
        String periodType = plan.getString("periodtype");
        PlanParam planParam = new PlanParam();
        long modelId = plan.getLong("model.id");
        planParam.setModelId(modelId);
        planParam.setScenarioId(plan.getLong("scenario.id"));
        planParam.setYearOffset(plan.getInt("yearoffset"));
        planParam.setPeriodOffset(plan.getInt("periodoffset"));
        planParam.setPeriodType(periodType);
        // The scenario kind is taken from the period type, or from the scenario number when the
        // period type is not 1 to 4.
        planParam.setScenarioMemberEnum(this.setScenarioMemberEnum(plan.getString("scenario.number"),periodType));
        planParam.setExecutor(realExecutor);
        planParam.setParamSetting(config);
        planParam.setLogId(logId);
        // This runs after the plan values are set, so valid ids from the API are recorded
        // alongside them in the API-specific fields.
        setParamFromApi(modelId, planParam, param);
        boolean check = planOperator.check(planParam);
        // When the operator rejects the parameters, waitComplete is never called and the entry
        // counts as failed.
        if (!check) {
            IntelligentScheduleHelper.logFail(logInfo, ResManager.loadKDString("当前操作适用应用不匹配。", "IntelligentSchedulePlan_28",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Pair<Boolean, Set<String>> operationResult = planOperator.doOperation(planParam);
        KDAssert.assertTrue(operationResult != null, () -> new KDBizException(ResManager.loadKDString("调度任务处理结果不能为空。", "IntelligentSchedulePlan_19",
                "fi-bcm-formplugin", new Object[0])));
        Boolean preStatus = operationResult.p1;
        // The operator's messages are joined with spaces, in set iteration order. Example:
        // {"a","b"} gives "a b", and a null or empty set gives "".
        String msg = String.join(" ", CollectionUtil.isEmpty(operationResult.p2) ? Collections.emptySet() : operationResult.p2);
        if (preStatus) { // 若执行成功则等待完成,若失败则记录失败日志
            // Only a successful start is waited on. The wait result then replaces the start result
            // as the returned status.
            Pair<Boolean, String> resultPair = planOperator.waitComplete(logId);
            KDAssert.assertTrue(resultPair != null, () -> new KDBizException(ResManager.loadKDString("调度任务处理等待结果不能为空。", "IntelligentSchedulePlan_20",
                    "fi-bcm-formplugin", new Object[0])));
            if (resultPair.p1) {
                if (StringUtils.isNotEmpty(resultPair.p2)) { // 有返回信息,需要表明自己的成功信息
                    IntelligentScheduleHelper.logSuccessForMergeEndTime(logInfo, msg, resultPair.p2);
                } else {
                    IntelligentScheduleHelper.logSuccess(logInfo, msg);
                }
            } else {
                IntelligentScheduleHelper.logFail(logInfo, resultPair.p2);
            }
            preStatus = resultPair.p1;
        } else {
            IntelligentScheduleHelper.logFail(logInfo, msg);
            logger.debug(String.format("IntelligentSchedulePlan failmsg: %s",msg));
        }
        return preStatus;
    }

    /**
     * api方式，传参模式
     */
    private void setParamFromApi(Long modelId, PlanParam planParam, Map<String,Object> param) {
        // The casts need Long values or absent keys. A value of another type, such as Integer,
        // throws ClassCastException.
        Long sceneId = (Long)param.get("sceneId");
        Long yearId = (Long)param.get("yearId");
        Long periodId = (Long)param.get("periodId");
        Long entityId = (Long)param.get("entityId");
        // The model number is looked up once and used for all four member lookups.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        if(LongUtil.isvalidLong(sceneId)){
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
            // Example: a sceneId not found in the model stores 0L as the scene id, yet fromOpenApi
            // is still set to true.
            planParam.setSceneIdFromApi(sceneNode==IDNumberTreeNode.NotFoundTreeNode?0L:sceneNode.getId());
            planParam.setFromOpenApi(true);
        }
        if(LongUtil.isvalidLong(yearId)){
            IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNumber, yearId);
            planParam.setYearIdFromApi(yearNode==IDNumberTreeNode.NotFoundTreeNode?0L:yearNode.getId());
            planParam.setFromOpenApi(true);
        }
        if(LongUtil.isvalidLong(periodId)){
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNumber, periodId);
            planParam.setPeriodIdFromApi(periodNode==IDNumberTreeNode.NotFoundTreeNode?0L:periodNode.getId());
            planParam.setFromOpenApi(true);
        }
        if(LongUtil.isvalidLong(entityId)){
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNumber, entityId);
            planParam.setEntityIdFromApi(entityNode==IDNumberTreeNode.NotFoundTreeNode?0L:entityNode.getId());
            planParam.setFromOpenApi(true);
        }
    }

    /**
     * Rules: seq 1 always runs. SUCCESS runs only after a true status, and FAIL runs only after a
     * false one. Any other strategy, including null, always runs.
     */
    protected boolean checkOperationStatus(DispatchStrategyEnum strategyEnum, boolean preStatus, int seq) {
        if (seq == 1) {
            return true;
        }
        if (DispatchStrategyEnum.SUCCESS == strategyEnum && !preStatus) {
            return false;
        }
        if (DispatchStrategyEnum.FAIL == strategyEnum && preStatus) {
            return false;
        }
        return true;
    }

    /**
     * Period types "1" to "4" map to MRPT, YDRPT, SRPT and QRPT. Otherwise the scenario number is
     * matched against these four, and MRPT is the fallback. Example: period type "5" with an
     * unmatched scenario number gives MRPT.
     */
    private ScenarioMemberEnum setScenarioMemberEnum( String scenario,String periodtype){
        if ("1".equals(periodtype)) {
            return ScenarioMemberEnum.MRPT;
        } else if ("2".equals(periodtype)) {
            return ScenarioMemberEnum.YDRPT;
        }else if ("3".equals(periodtype)) {
            return ScenarioMemberEnum.SRPT;
        }else if ("4".equals(periodtype)) {
            return ScenarioMemberEnum.QRPT;
        } else {
            ScenarioMemberEnum scenarioMember = ScenarioMemberEnum.getMemberByNumber(scenario);
            if (ScenarioMemberEnum.YDRPT == scenarioMember) {
                return ScenarioMemberEnum.YDRPT;
            } else if (ScenarioMemberEnum.MRPT == scenarioMember) {
                return ScenarioMemberEnum.MRPT;
            } else if (ScenarioMemberEnum.SRPT == scenarioMember) {
                return ScenarioMemberEnum.SRPT;
            }else if (ScenarioMemberEnum.QRPT == scenarioMember) {
                return ScenarioMemberEnum.QRPT;
            } else {
                return ScenarioMemberEnum.MRPT;
            }
        }
    }

    /**
     * Loads the whole parameter record of an entry. The caller reads its resulttype and passes the
     * record to the message sender.
     */
    protected DynamicObject getExecParams(DynamicObject operator) {
        long execParamId = operator.getLong("execparamid");
        return BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");
    }

    /**
     * Requires the id and isenable = "1". Scheduled runs must also have an end date no earlier
     * than now, while manual runs ignore the end date. The plan is loaded through the cache-backed
     * loader.
     */
    private DynamicObject getIntelligentPlan(Long planId, boolean executeByHand) {
        QFilter pFilters = QFilter.of("id = ?", planId);
        pFilters.and(QFilter.of("isenable = ?", "1"));
        if (!executeByHand) {
            pFilters.and(QFilter.of("enddate >= ?", new Date()));
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_intelschedule", pFilters.toArray());
    }

}
