/*
 * Runs a scheduled consolidation reminder. doOperation reads the plan's JSON settings (year,
 * period, remindertype, entity list) and checks the executor's permission for the chosen reminder
 * kind. It then resolves the real year and period and narrows the selected organizations through
 * filters for effectiveness, open period, executor permission and merge support. Most filters can
 * add a localized message, and the run returns false as soon as no organization is left. The
 * remaining organizations go to doReminder, which calls MergeControlService for a merge or task
 * reminder and then writes one operation-log entry through writeMultiLangLog.
 */
package kd.fi.bcm.task.mergereminder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class MergeReminderOperator extends AbstractScheduleOperator {
    /**
     * Service instance taken once in the constructor and used only by doReminder.
     */
    private final MergeControlService mergeService;

    public MergeReminderOperator() {
        mergeService = MergeControlService.getInstance();
    }

    /**
     * Returns false with messages on a configuration error or when filtering leaves no
     * organization. Otherwise it returns true, even if some organizations were dropped or the task
     * reminder returned failure text, because those texts are only added to the message set.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> msgs = new HashSet<>(16);
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            msgs.add(ResManager.loadKDString("智能合并流程催报执行参数配置有误，请检查配置。",
                    "MergeReminderOperator_0", "fi-bcm-formplugin", new Object[]{}));
            return Pair.onePair(false, msgs);
        }
        // Missing year or period settings default to 0 and are then resolved by calYearAndPeriod
        // from the plan and the scenario number.
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long modelId = planParam.getModelId();
        Long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        Long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        String reminderType = (String) configMap.get("remindertype");
        // Only these two literal values are accepted. Anything else, including null, ends the run
        // with the parameter-error message before the permission check is made.
        if (reminderType == null || !(reminderType.equals("mergereminder") || reminderType.equals("taskreminder"))) {
            msgs.add(ResManager.loadKDString("智能合并流程催报执行参数配置有误，请检查配置。",
                    "MergeReminderOperator_0", "fi-bcm-formplugin", new Object[]{}));
            return Pair.onePair(false, msgs);
        }
        // The permission item id depends on the reminder kind. It is checked against the
        // bcm_mergecontrol form for the plan's executor.
        String permItemId = reminderType.equals("mergereminder")
                ? "3FF9H6J6N0BV" : "3FF9W4YPC2K8";
        // 校验执行人是否有对应的催报权限
        OperatorHelper.checkPermission(modelId, "bcm_mergecontrol", permItemId, planParam.getExecutor());

        // 根据配置计算对应的年、期间
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        // From here on, the resolved ids replace the configured ones in every later query and in
        // the log.
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        Set<Long> orgIdSet = new HashSet<>(16);

        // The entity setting must be the list of maps that MergeReminderParamPlugin.sendConfig
        // stores (name, number and scope per entry), which queryMemberIdsByListData turns into
        // member ids.
        Object multiEntityObj = configMap.get("entity");
        if (!(multiEntityObj instanceof List)) {
            msgs.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。",
                    "MergeReminderOperator_2", "fi-bcm-formplugin", new Object[]{}));
            return Pair.onePair(false, msgs);
        }
        List<Map<String, String>> multiEntityList = (List<Map<String, String>>) multiEntityObj;
        if (multiEntityList.isEmpty()) {
            msgs.add(ResManager.loadKDString("合并流程执行参数组织为空，请检查配置。",
                    "MergeReminderOperator_3", "fi-bcm-formplugin", new Object[]{}));
            return Pair.onePair(false, msgs);
        }

        // 获取操作组织
        orgIdSet = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", multiEntityList);

        // 过滤调不在当前年期间有效的组织
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId, periodId, orgIdSet);
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        // Only the effective ids go on. The disposed or disabled numbers are reported in one
        // message, formatted from the whole set.
        orgIdSet = effectiveFilterResult.p1;

        if (noEffectiveSet != null && !noEffectiveSet.isEmpty()) {
            msgs.add(String.format(ResManager.loadKDString("组织成员“%s”在当前财年期间已被处置/禁用，无法执行操作。",
                    "MergeReminderOperator_4", "fi-bcm-formplugin", new Object[]{}), noEffectiveSet));
        }
        // The run stops here only when nothing is left and a message explains why. If the set is
        // empty with no message, the later checks still run and the emptiness check after the
        // permission step reports it.
        if (orgIdSet.isEmpty() && !msgs.isEmpty()) {
            return Pair.onePair(false, msgs);
        }

        // 判断期间是否已开启
        Set<String> noPeriodOpenOrgNumSet = OperatorHelper.checkPeriodStatus(modelId, scenarioId, yearId, periodId, orgIdSet);
        if (!CollectionUtil.isEmpty(noPeriodOpenOrgNumSet)) {
            msgs.add(String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。",
                    "MergeReminderOperator_7", "fi-bcm-formplugin", new Object[]{}), noPeriodOpenOrgNumSet));
        }
        if (orgIdSet.isEmpty() && !msgs.isEmpty()) {
            return Pair.onePair(false, msgs);
        }

        // 处理执行人无权限的组织
        OperatorHelper.dealNoPermOrg(modelId, orgIdSet);
        if (orgIdSet.isEmpty()) {
            msgs.add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。",
                    "MergeReminderOperator_5", "fi-bcm-formplugin", new Object[]{}));
            return Pair.onePair(false, msgs);
        }

        // 处理不支持合并流程的组织
        Set<Long> noMergeOrgList = OrgServiceHelper.getNoMergeOrgList(orgIdSet, modelId, scenarioId, yearId, periodId);
        // For each organization that does not support the merge process, a non-leaf node also
        // drops all its descendants. For example, excluding parent P with children C1 and C2
        // removes P, C1 and C2, so no child is reminded under an excluded parent.
        for (Long noMergeOrgId : noMergeOrgList) {
            IDNumberTreeNode noMergeOrgNode = MemberReader.findEntityMemberById(modelId, noMergeOrgId);
            if (!noMergeOrgNode.isLeaf()) {
                // 移除其下级组织
                orgIdSet.removeAll(noMergeOrgNode.getAllChildrenIds());
            }
            // 移除该组织本身
            orgIdSet.remove(noMergeOrgId);
        }
        // 过滤后的组织
        orgIdSet.removeIf(noMergeOrgList::contains);
        // 最后没有组织直接跳过
        if (orgIdSet.isEmpty()) {
            msgs.add(ResManager.loadKDString("无可执行组织，请检查组织的合并所有权。",
                    "MergeReminderOperator_6", "fi-bcm-formplugin", new Object[]{}));
            return Pair.onePair(false, msgs);
        }
        // Non-empty result text is only added to the messages; the returned flag stays true.
        String resultMsg = doReminder(modelId, scenarioId, yearId, periodId, orgIdSet, reminderType);
        if (StringUtils.isNotEmpty(resultMsg)) {
            msgs.add(resultMsg);
        }
        return Pair.onePair(true, msgs);
    }

    /**
     * 执行合并催报或任务催报，并写入操作日志
     */
    private String doReminder(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIdSet,
                              String reminderType) {
        // The FixedItem pairs each dimension id with its member number, looked up through the
        // model number.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                SimpleItem.newOne(scenarioId, MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber()),
                SimpleItem.newOne(yearId, MemberReader.findFyMemberById(modelNumber, yearId).getNumber()),
                SimpleItem.newOne(periodId, MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber()));
        String resultMsg = null;
        OpNameMultiLangEnumBridge opName;
        // A merge reminder yields no text here, so resultMsg stays null and the status is success;
        // only a task reminder can produce a failure text.
        if (Objects.equals("mergereminder", reminderType)) {
            mergeService.batchMergeReminder(fixedItem, orgIdSet);
            opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.MERGE_REMINDER.getMultiLangEnumBridge(), "Merge Remind");
        } else {
            resultMsg = mergeService.batchTaskReminder(fixedItem, orgIdSet);
            opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.TASK_REMINDER.getMultiLangEnumBridge(), "Task Remind");
        }
        // Status is the success name, or the fail name followed by ":" and the returned text.
        String status;
        if (StringUtils.isNotEmpty(resultMsg)) {
            status = ResultStatusEnum.FAIL.getName() + ":" + resultMsg;
        } else {
            status = ResultStatusEnum.SUCCESS.getName();
        }

        // Organization numbers are joined by commas in set iteration order, e.g. "E01,E02".
        String orgNumbers = orgIdSet.stream()
                .map((orgId) -> MemberReader.findEntityMemberById(modelId, orgId).getNumber())
                .collect(Collectors.joining(","));
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        // The description is organizations, year number and period number separated by spaces,
        // then the operation name with the status appended directly, e.g. "E01,E02 <year> <period>
        // <name><status>".
        String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", orgNumbers, fyNode.getNumber(),
                periodNode.getNumber(), opName.loadKDString(), status);
        // 写入日志
        writeMultiLangLog(modelId, opName, OPDescMultiLangEnumBridge.genUnTransBridge(opDescription),
                "bcm_entitymembertree");
        return resultMsg;
    }

    /**
     * Writes one application log entry; doReminder passes bcm_entitymembertree as the entity
     * number, and OperationLogUtil.buildLogInfo combines it with the model id and both bridges.
     */
    private void writeMultiLangLog(Long modelId,
                                   OpNameMultiLangEnumBridge opNameBridge,
                                   OPDescMultiLangEnumBridge opDescBridge,
                                   String entityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge,
                modelId, entityNumber);
        logService.addLog(logInfo);
    }
}
