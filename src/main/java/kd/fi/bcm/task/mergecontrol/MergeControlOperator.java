/*
 * Starts one consolidation merge as a scheduled task step and then polls it until it ends.
 * doOperation parses the JSON parameter setting and resolves scenario, year, period and
 * organization. It filters the organization through permission, effective-entity and period-status
 * checks, then builds a FixedItem and a MergeCondition. It refuses to run when a merge is already
 * in progress for that scope; otherwise it starts the merge and keeps the returned task id in
 * progressId. waitComplete polls the progress record by that id, so it must be called on the same
 * instance after doOperation has stored an id.
 */
package kd.fi.bcm.task.mergecontrol;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.DispatchParamKeyConstant;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class MergeControlOperator extends AbstractScheduleOperator {
    /**
     * Pause between progress polls in waitComplete, in milliseconds (10000 ms is 10 seconds).
     */
    private static final int SLEEP_TIME = 10000;
    // 合并任务id
    private Long progressId;

    /**
     * Returns true only when the merge was started. A blank configuration, no usable organization,
     * a merge already running, a failed start or an unknown organization node each return false
     * with the collected messages. A zero organization id throws KDBizException instead of
     * returning.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // 执行结果提示
        Set<String> msgs = new HashSet<>(16);
        // A null plan or blank parameter JSON is rejected before any parsing or member lookup.
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            msgs.add(ResManager.loadKDString("智能合并执行参数配置有误，请检查配置。"
                    , "MergeControlOperator_2", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgs);
        }
        // 配置
        Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(
                planParam.getParamSetting(), Map.class);

        Long modelId = planParam.getModelId();
        Long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId,
                scenarioId).getNumber();
        // Year and period fall back to 0 when the saved configuration lacks them; calYearAndPeriod
        // below supplies the ids actually used.
        Long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));  //API接口执行未解析出yearid
        Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));  //API执行方案未解析出periodid
        // 任务执行人是否有合并控制模板的写权限
        OperatorHelper.checkPermission(modelId, "bcm_mergecontrol",
                "13X5UC=DY6XF", planParam.getExecutor());
        // The resolved pair replaces both config values, so every later lookup uses the calculated
        // year and period.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        // 组织
        Long orgId = LongUtil.toLong(configMap.getOrDefault("mergeentity", 0L));     //API接口
        //api接口执行，org未解析成id
        orgId = LongUtil.toLong(getOrgIdByApi(planParam, orgId));
        // An organization that cannot be resolved arrives here as 0 and aborts the step with an
        // exception rather than a message.
        if (orgId == 0) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在。",
                "IntelligentMergeOperator_0",
                "fi-bcm-formplugin", new Object[0]));
        }
        Set<Long> orgSet = Sets.newHashSet(orgId);
        // 过滤没有组织写权限的成员
        Pair<Set<Long>, Set<String>> orgSetPair = OperatorHelper.dealNoPermOrg(modelId, orgSet);
        // The organizations lacking write permission are formatted into the message through %s, as
        // the string form of the returned set.
        if (!CollectionUtils.isEmpty(orgSetPair.p2)) {
            msgs.add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5",
                    "fi-bcm-formplugin", new Object[0]), orgSetPair.p2));
        }
        if (orgSet.isEmpty()) {
            // 返回权限提示
            return Pair.onePair(false, msgs);
        }
        //过滤不在权限模式里的组织
        Pair<Set<Long>, String> effectiveEntityWithMsg = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
        // From here on orgSet holds only the entities that are effective for this scenario, year
        // and period; the explanation, if any, is kept for the caller.
        orgSet = effectiveEntityWithMsg.p1;
        if (effectiveEntityWithMsg.p2 != null) {
            msgs.add(effectiveEntityWithMsg.p2);
        }
        // A period-status message is only recorded; by itself it does not stop the merge, which
        // depends solely on whether orgSet is empty below.
        String periodTip = OperatorHelper.checkPeriodStatusWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
        if (periodTip != null) {
            msgs.add(periodTip);
        }
        // Stop when effective-entity filtering removed the only organization, returning the
        // permission and period messages gathered so far.
        if (orgSet.isEmpty()) {
            // 返回权限提示
            return Pair.onePair(false, msgs);
        }
        // 执行合并
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // NotFoundTreeNode is a shared sentinel compared by identity; when the organization is
        // missing, control falls through to the "组织不存在" message at the end.
        if (IDNumberTreeNode.NotFoundTreeNode != orgNode) {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // Each dimension is passed as an id plus its member number, looked up by model number.
            // The organization is taken from the tree node, not from the filtered set.
            FixedItem fixedItem = FixedItem.newOne(
                    SimpleItem.newOne(modelId, modelNumber),
                    SimpleItem.newOne(scenarioId, MemberReader.findScenaMemberById(
                            modelNumber, scenarioId).getNumber()),
                    SimpleItem.newOne(yearId, MemberReader.findFyMemberById(
                            modelNumber, yearId).getNumber()),
                    SimpleItem.newOne(periodId, MemberReader.findPeriodMemberById(
                            modelNumber, periodId).getNumber()),
                    SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()));
            fixedItem.setOrg(SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()));
            MergeCondition condition = getMergeCondition(configMap);
            // 执行合并之前判断是否有任务运行
            ResultBox checkProcessResult = MergeControlService.getInstance()
                    .checkOnProcessing(fixedItem, condition.getMergeScope());
            // A merge already running for the same FixedItem and merge scope makes this run return
            // false without starting a second one.
            if (checkProcessResult.isNotSuccess()) {
                msgs.add(checkProcessResult.getMessageText());
                return Pair.onePair(false, msgs);
            }
            ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);
            // 合并时错误提示
            String errorMsg = result.getMessageText();
            // A failed merge with an empty message text still returns false, possibly with no
            // message at all.
            if (result.isNotSuccess()) {
                if (StringUtils.isNotEmpty(errorMsg)) {
                    msgs.add(errorMsg);
                }
                return Pair.onePair(false, msgs);
            }
            // 任务id
            if (Objects.nonNull(result.getData())) {
                // The id stored here is what waitComplete polls. When the result has no data,
                // progressId keeps its earlier value, which is null on a fresh instance.
                progressId = (Long) result.getData();
            }
            return Pair.onePair(true, msgs);
        }
        msgs.add(ResManager.loadKDString("“组织”不存在。", "IntelligentSchedulePlan_12",
                "fi-bcm-formplugin", new Object[0]));
        return Pair.onePair(false, msgs);
    }

    /**
     * Each condition reads its own configuration key and defaults to 1 when the key is absent. For
     * example, {"mergeradiogroup":"2"} gives merge condition 2 and 1 for all the other conditions.
     */
    private MergeCondition getMergeCondition(Map<String, Object> configMap) {
        MergeCondition condition = new MergeCondition();
        condition.setMergeScope(getInt(configMap.get("mergescopegroup"), 1));
        condition.setMergeCondition(getInt(configMap.get("mergeradiogroup"), 1));
        condition.setPcRuleCondition(getInt(configMap.get("pcradiogroup"), 1));
        condition.setEcRuleCondition(getInt(configMap.get("ecradiogroup"), 1));
        condition.setInterCheckCondition(getInt(configMap.get("chkradiogroup"), 1));
        condition.setInvElimCondition(getInt(configMap.get("rightoffsetgroup"), 1));
        condition.setCommonPaperElimCondition(getInt(configMap.get(DispatchParamKeyConstant.commonpapergroup), 1));
        condition.setIntrElimCondition(getInt(configMap.get(DispatchParamKeyConstant.intrgroup), 1));
        return condition;
    }

    /**
     * The value's text form is parsed, so "2" and 2 both give 2, while text that is not an integer
     * throws NumberFormatException.
     */
    private int getInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * Returns true with the end time once the progress is SUCCESS. It returns false with the
     * status for FAIL, TERMING or TERMINATION, and false with a message when the record is missing
     * or the timeout passes.
     */
    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        long startTime = new Date().getTime();
        Long timeoutMinutes = ParamSettingServiceHelper.getInt(0L, "IntegrationWaitMergeTimeOut");
        // A missing or zero setting means 30 minutes.
        if (timeoutMinutes == null || timeoutMinutes == 0L) {
            timeoutMinutes = 30L;
        }
        // For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
        long timeoutMillis = timeoutMinutes * 60 * 1000;
        while (true) {
            // The record is re-read on every pass, so status changes made by the running merge are
            // picked up.
            DynamicObject mergeProgress = MergeProgressHelper.getMergeProgress(progressId);
            if (mergeProgress == null) {
                return Pair.onePair(Boolean.FALSE, "progressStatus is null");
            }
            String progressStatus = mergeProgress.getString("fstatus");
            if (Objects.equals(progressStatus, ProgressStatusEnum.SUCCESS.getCode())) {
                // 成功
                Date endTime = mergeProgress.getDate("endtime");
                // The end time is returned as epoch milliseconds in text form.
                return Pair.onePair(Boolean.TRUE, String.valueOf(endTime.getTime()));
            } else if (Objects.equals(progressStatus, ProgressStatusEnum.FAIL.getCode())
                    || Objects.equals(progressStatus, ProgressStatusEnum.TERMING.getCode())
                    || Objects.equals(progressStatus, ProgressStatusEnum.TERMINATION.getCode())) {
                // 失败、终止中、已终止
                return Pair.onePair(Boolean.FALSE, progressStatus);
            } else {
                long currentTime = new Date().getTime();
                // The timeout is checked only while the merge is still running, after the status
                // read, so the method can return up to one sleep interval after the limit.
                if (currentTime - startTime >= timeoutMillis) {
                    progressStatus = "merge time over " + timeoutMinutes + " mins";
                    return Pair.onePair(Boolean.FALSE, progressStatus);
                }
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the wait with a KDBizException carrying the
                    // interruption's text.
                    throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
                }
            }
        }
    }

}
