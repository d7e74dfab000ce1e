/*
 * Runs one scheduled copy of investment-relation data for a single organisation. doOperation reads
 * the plan's JSON parameter setting and resolves the year, period and organisation. It checks
 * permission and entity validity, then builds a map of copy options that is logged and passed to
 * InvestServiceHelper.periodCopy. The tuple returned by that call decides success or failure, and
 * user-facing messages are collected in the warningMsg set that the result pair carries back.
 */
package kd.fi.bcm.task.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class CopyInvestOperator extends AbstractScheduleOperator {
    private static final Log logger = LogFactory.getLog(CopyInvestOperator.class);
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Holds the messages added during doOperation; this same set instance is what every returned
     * pair carries.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }
    /**
     * 定义operator的业务执行内容
     *
     * @param planParam 一次执行的参数，其中包括相关的key选择、选定的成员、公司的id、方案的id、执行人
     * @return 操作成功或失败，是否有异常信息
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {

        // A plan with no parameter setting has nothing to copy and is reported as success with
        // whatever messages the set already holds.
        if(StringUtils.isEmpty(planParam.getParamSetting())) {
            return Pair.onePair(true,getWarningMsg());
        }
        // The setting is the JSON written by CopyInvestParamPlugin.sendConfig, so every value
        // arrives as a string, including ids, offsets and the comma-joined mergeset.
        Map<String,String> dimMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);

        Long modelId = planParam.getModelId();
        Long yearId = LongUtil.toLong(dimMap.get("year"));
        Long periodId = LongUtil.toLong(dimMap.get("period"));
        Long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();

        // 检查 控制策略是否有权限
        OperatorHelper.checkPermission(modelId, "bcm_invrelation_search", "4730fc9f000020ae", planParam.getExecutor());

        // calYearAndPeriod may replace the configured year and period; the results overwrite
        // yearId and periodId, which feed the validity check, the log context and the copy call.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        Long orgId = LongUtil.toLong(dimMap.get("mergeentity"));
        // getOrgIdByApi may replace the configured organisation, and the id it returns is the one
        // looked up, loaded and copied.
        orgId = LongUtil.toLong(getOrgIdByApi(planParam,orgId));
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);

        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在。", "CopyInvestOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // orgSet exists only to run the permission and validity filters; after them it is checked
        // for emptiness, while the copy itself still uses orgId.
        Set<Long> orgSet = Sets.newHashSet(orgId);
        // 计算时对 节点的具体处理
        OperatorHelper.dealNoPermOrg(modelId, orgSet);
        //校验公司有效性
        Pair<Set<Long>, String> effectiveEntity = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
        orgSet = effectiveEntity.p1;
        // A validity message is kept even when an organisation remains, so a run can succeed and
        // still report it.
        if (effectiveEntity.p2 != null) {
            getWarningMsg().add(effectiveEntity.p2);
        }
        if (orgSet.isEmpty()) {
            getWarningMsg().add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。",
                    "IntelligentSchedulePlan_16",
                    FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(false, getWarningMsg());
        }

        // Integer.parseInt throws on a missing or non-numeric offset; the offsets are applied to
        // the resolved year and period.
        Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(modelId, planParam.getScenarioMemberEnum(), yearId, periodId,
                Integer.parseInt(dimMap.get("yearoffset")), Integer.parseInt(dimMap.get("periodoffset")));
        // A zero id in either slot means the offset period could not be found, which stops the run
        // with an exception instead of a warning.
        if(newPeriod.item1 == 0 || newPeriod.item2 == 0) {
            throw new KDBizException(ResManager.loadKDString("财年或期间不存在。",
                    "Operator_0", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // returnData carries the copy options: the offset period, the source scenario, the
        // effective range, one flag per module and the relation types.
        Map<String,Object> returnData = new HashMap<>();
        returnData.put("yearId",newPeriod.item1);
        returnData.put("periodId",newPeriod.item2);
        Long srcSceneId = LongUtil.toLong(dimMap.get("srcscenario"));
        // A zero source scenario falls back to the plan's own scenario.
        if (srcSceneId == 0) {
            srcSceneId = planParam.getScenarioId();
        }
        returnData.put("sceneId", srcSceneId);

        returnData.put("copyway", dimMap.get("effectiverange"));
        // mergeset must be present; each flag is true only when that module's mapping string is
        // one of its entries, so a mergeset holding only the MERGE_NODE string sets mergenode true
        // and the other four false.
        List<String> mergeset = Arrays.asList(dimMap.get("mergeset").split(","));
        returnData.put("mergenode", mergeset.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        returnData.put("mergestruct", mergeset.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        returnData.put("investref", mergeset.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        returnData.put("dynamictype", mergeset.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));
        returnData.put("copyallstruct", mergeset.contains(InvCopyModuleEnum.COPY_ALL_STRUCT.getMappingStr()));
        // Duplicate relation type ids are dropped by both distinct and the set collector; an
        // absent key is split from an empty string.
        returnData.put("invrelationtype",
                Arrays.stream(dimMap.getOrDefault("invrelationtype", "").split(","))
                        .distinct().map(IDUtils::toLong2).collect(Collectors.toSet()));

        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");

        //日志记录
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId, orgNode.getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_COPY);

        logger.info("call periodCopy params is:" + JSONObject.toJSONString(returnData) + ":" + orgDy.getLong("id") + ":" + modelId + ":" + scenarioId + ":" + yearId + ":" + periodId);
        // The result is read as p1 exception message, p2 header and p3 detail; a blank header
        // together with a blank message is the only success case.
        kd.fi.bcm.common.Tuple<String, String, String> tuple = InvestServiceHelper.periodCopy(returnData, orgDy, modelId,scenarioId,yearId, periodId);
        logger.info("call periodCopy res is:" + JSONObject.toJSONString(tuple));
        String exMsg = tuple.p1;
        String header = tuple.p2;
        String detail = tuple.p3;
        if (kd.bos.dataentity.utils.StringUtils.isBlank(header) && kd.bos.dataentity.utils.StringUtils.isBlank(exMsg)) {
            // 复制成功
            getWarningMsg().add(ResManager.loadKDString("复制成功。",
                    "CopyInvestOperator_1",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (kd.bos.dataentity.utils.StringUtils.isBlank(header) && !kd.bos.dataentity.utils.StringUtils.isBlank(exMsg)) {
            // 异常失败
            getWarningMsg().add(exMsg);
            return Pair.onePair(false,getWarningMsg());
        } else {
            // When a header came back, any exception text is appended to the detail on a new line
            // so the user sees both.
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(exMsg)) {
                StringJoiner sj = new StringJoiner("\n");
                sj.add(detail).add(exMsg);
                detail = sj.toString();
            }
            // 结束，但是报错
            getWarningMsg().add(detail);
            return Pair.onePair(false,getWarningMsg());
        }
        return Pair.onePair(true,getWarningMsg());
    }
}
