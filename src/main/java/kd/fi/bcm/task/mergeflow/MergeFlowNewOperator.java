/*
 * Turns a saved merge-flow schedule setting into one stage operation on the consolidation
 * merge-control service. doOperation parses the JSON parameter string, resolves the year and
 * period, and expands the selected entity members into organisation ids. It then drops
 * organisations that are disabled for that period or that the executor has no permission on.
 * Finally it dispatches on mergeflowstatus to commit, send back, archive or cancel archive. Each
 * branch builds a FixedItem context through getFixedItem, calls MergeControlService, and reports
 * success only when the service returned no messages.
 */
package kd.fi.bcm.task.mergeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class MergeFlowNewOperator extends AbstractScheduleOperator {


    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    /**
     * Collects every message the merge service returns, plus the disabled-organisation message from
     * doOperation; being an instance field, it keeps growing if one operator instance runs several
     * times, and the branch methods return this same set.
     */
    private final Set<String> warningMsg = new HashSet<>(16);
    /**
     * Holds validation and filtering messages produced by doOperation before any merge service
     * call.
     */
    private final Set<String> execMsg = new HashSet<>(16);

    private final MergeControlService mergeService = MergeControlService.getInstance();

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // A missing plan or blank JSON setting fails at once, with the reason in execMsg.
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            execMsg.add(ResManager.loadKDString("合并流程执行参数配置有误，请检查配置。", "MergeFlowNewOperator_1", "fi-bcm-formplugin"));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        // 序列化
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(),
                Map.class);
        Long modelId = planParam.getModelId();
        //校验、转换财年期间
        Long yearId = LongUtil.toLong(configMap.get("year"));
        Long periodId = LongUtil.toLong(configMap.get("period"));
        Long scenarioId = planParam.getScenarioId();
        // The scenario number, not its id, is what calYearAndPeriod takes, so it is looked up here
        // before the year and period are resolved.
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // 返回 p1: 年主数据 p2: 期间主数据
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber,
                yearId, periodId);
        // The ids read from the config are replaced by the resolved pair, and only the resolved
        // ids are used from here on.
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        Set<Long> orgIdSet = new HashSet<>(16);
        Object multiEntityObj = configMap.get("entity");
        multiEntityObj = getOrgIdByApi(planParam, multiEntityObj);
        // After getOrgIdByApi, the entity setting must be a list of member maps, as written by the
        // parameter page; anything else, including null, is rejected.
        if (!(multiEntityObj instanceof List<?>)) {
            execMsg.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。", "MergeFlowNewOperator_2", "fi-bcm-formplugin"));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }

        List<Map<String, String>> multiEntityList = (List<Map<String, String>>) multiEntityObj;
        if (multiEntityList.isEmpty()) {
            this.execMsg.add(ResManager.loadKDString("合并流程执行参数组织为空，请检查配置。", "MergeFlowNewOperator_3", "fi-bcm-formplugin"));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        // Each selected member map is expanded against the entity member tree into a set of
        // organisation ids.
        orgIdSet = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", multiEntityList);

        // 过滤无效组织 --- 场景，年，期间  都是一个主数据
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId, periodId, orgIdSet);
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        // 有效的组织数据
        orgIdSet = effectiveFilterResult.p1;
        // Disabled members only add a message here; when valid organisations remain, execution
        // continues with them.
        if (noEffectiveSet != null && !noEffectiveSet.isEmpty()) {
            String noEffectiveMsg = String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "MergeFlowNewOperator_4", "fi-bcm-formplugin"), noEffectiveSet);
            execMsg.add(noEffectiveMsg);
            warningMsg.add(noEffectiveMsg);
        }

        // Stops early only when nothing is valid and a reason was already recorded; an empty set
        // with no message falls through to the permission check below, which then reports it.
        if (orgIdSet.isEmpty() && !execMsg.isEmpty()) {
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        // 过滤有权限组织
        OperatorHelper.dealNoPermOrg(modelId, orgIdSet);
        // dealNoPermOrg works in place on orgIdSet, so this emptiness check sees the
        // permission-filtered set.
        if (orgIdSet.isEmpty()) {
            this.execMsg.add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。", "MergeFlowNewOperator_5", "fi-bcm-formplugin"));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }

        // mergeflowstatus must be present and numeric; the page stores it as the text "1" to "4".
        int mergeFlowStatus = Integer.parseInt(configMap.get("mergeflowstatus").toString());
        String comfortableCurrency = (String) configMap.get("comfortablecurrency");
        // 1 commits, 2 sends back, 3 archives and 4 cancels the archive, each after a permission
        // check for the executor. For example, "2" with comfortablecurrency "0" runs stageBack in
        // EC mode.
        switch (mergeFlowStatus) {
            case 1:
                // 提交权限校验
                OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "804f6478000000ac", planParam.getExecutor());
                return stageCommit(modelId, scenarioId, yearId, periodId, orgIdSet, comfortableCurrency);
            case 2:
                OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "4730fc9f000000ae", planParam.getExecutor());
                return stageBack(modelId, scenarioId, yearId, periodId, orgIdSet, comfortableCurrency);
            case 3:
                OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "/=N=NAA4+3V2", planParam.getExecutor());
                return archiveStatus(modelId, scenarioId, yearId, periodId, orgIdSet);
            case 4:
                OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "/=N=Y++CAOOZ", planParam.getExecutor());
                return cancelArchiveStatus(modelId, scenarioId, yearId, periodId, orgIdSet);
            default:
                break;
        }
        // Any other status value does nothing and reports success, with whatever execMsg already
        // holds.
        return Pair.onePair(Boolean.TRUE,execMsg);
    }

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // The merge service calls run synchronously inside doOperation, so there is nothing to
        // wait for.
        return Pair.onePair(Boolean.TRUE, "");
    }


    /**
     * Builds the context the merge service works on: model, scenario, year and period, each paired
     * with its member number. Every valid organisation id is also paired with its entity number.
     */
    private FixedItem getFixedItem(Long modelId, Long sceneId, Long yearId, Long periodId, Set<Long> orgIdSet) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        FixedItem ctx = FixedItem.newOne(
                SimpleItem.newOne(modelId, modelNum),
                SimpleItem.newOne(sceneId, MemberReader.findScenaMemberById(modelNum, sceneId).getNumber()),
                SimpleItem.newOne(yearId, MemberReader.findFyMemberById(modelNum, yearId).getNumber()),
                SimpleItem.newOne(periodId, MemberReader.findPeriodMemberById(modelNum, periodId).getNumber())
        );
        List<SimpleItem> orgItem = new ArrayList<SimpleItem>(orgIdSet.size());
        orgIdSet.forEach(orgId -> {
            IDNumberTreeNode orgMember = MemberReader.findEntityMemberById(modelNum, orgId);
            // An id of -1 means the entity was not found in the model, so that organisation is
            // left out of the context.
            if (orgMember.getId() != -1L) {
                orgItem.add(SimpleItem.newOne(orgId, orgMember.getNumber()));
            }
        });
        ctx.setOrgList(orgItem);
        return ctx;
    }


    /**
     * Submits the merge stage for the organisations, with includeson "1" and an empty opinion. The
     * result is TRUE only when the service returned no messages.
     */
    private Pair<Boolean, Set<String>> stageCommit(Long modelId, Long sceneId, Long yearId, Long periodId, Set<Long> orgIdSet,
                                                   String isEc) {
        FixedItem fixedItem = getFixedItem(modelId, sceneId, yearId, periodId, orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("stepid", null);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
        // Only "0" selects EC; any other value, null included, selects PC.
        if ("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        } else {
            resultMap.put("isEc", "PC");
        }
        // Message texts are added to warningMsg, and that accumulated set is what is returned.
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }

    /**
     * Same request as stageCommit, but with the BACK stage code and no stepid entry.
     */
    private Pair<Boolean, Set<String>> stageBack(Long modelId, Long sceneId, Long yearId, Long periodId, Set<Long> orgIdSet,
                                                 String isEc) {

        FixedItem fixedItem = getFixedItem(modelId, sceneId, yearId, periodId, orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.BACK.getCode());
        if ("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        } else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }


    /**
     * Archives the merge status for the context; success again means an empty message list.
     */
    private Pair<Boolean, Set<String>> archiveStatus(Long modelId, Long sceneId, Long yearId, Long periodId, Set<Long> orgIdSet) {

        ResultBox result = this.mergeService.archive(getFixedItem(modelId, sceneId, yearId, periodId, orgIdSet));
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);

        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }


    /**
     * Reverses an archive for the same context, with the same message handling as archiveStatus.
     */
    private Pair<Boolean, Set<String>> cancelArchiveStatus(Long modelId, Long sceneId, Long yearId, Long periodId, Set<Long> orgIdSet) {
        ResultBox result = mergeService.cancelArchive(getFixedItem(modelId, sceneId, yearId, periodId, orgIdSet));
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);

        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }

}
