/*
 * Sets reports to the complete or commit status for a set of organizations in one scenario, year
 * and period, as one step of a scheduled dispatch. doOperation parses the JSON parameter setting
 * and resolves the year, period and currency. It narrows the organizations through effectiveness,
 * period-open and permission filters, and narrows the chosen templates by status. For each
 * remaining organization whose flow is not already submitted, packParamMap builds the request for
 * ReportRecordUtil.executeReportStatusToEPM. appendMessage sorts the returned report numbers into
 * three buffers, and writeLog turns them into user messages and an operation log entry.
 */
package kd.fi.bcm.task.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.exception.CheckBusinessFailedException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.MapUtils;

/**
 * Schedule operator for report complete and commit dispatch; it holds no instance state, and its
 * static logger is shared by every run.
 */
public class ReportOperator extends AbstractScheduleOperator {

    /**
     * Watch logger started at the top of doOperation and closed by infoEnd in writeLog, so each
     * run that reaches writeLog produces one timed entry.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(ReportOperator.class);

    /**
     * Always passes, so all parameter validation happens inside doOperation and is reported as
     * messages instead of blocking the run.
     */
    @Override
    public boolean check(PlanParam planParam) {
        return true;
    }

    /**
     * Returns a success flag and a set of messages. Messages may hold warnings even when the flag
     * is true. The flag is false on any early validation failure; after the loop it is true only
     * if at least one report succeeded.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        log.startWatch();

        Set<String> msgs = new HashSet<>(16);
        // A null plan or a blank setting string fails at once with the generic configuration
        // error, before any JSON parsing.
        if (null==planParam || StringUtils.isBlank(planParam.getParamSetting())) {
            msgs.add(ResManager.loadKDString("智能调度执行参数配置有误，请检查配置。", "ReportOperator_0", "fi-bcm-formplugin",
                    new Object[0]));
            return Pair.onePair(false, msgs);
        }

        // Keys read from this map below are dispatchtype, year, period, currency, entity and
        // template.
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);


        String reportStatus;
        String operateName;
        // dispatchtype decides both the target report status and the operation name used in every
        // later message; any value other than the two handled ones fails with the configuration
        // error.
        String dispatchtype = (String) configMap.get("dispatchtype");
        if (dispatchtype.equals(DispatchTypeEnum.REPORT_COMPLETE.getValue())){
            reportStatus = ReportStatusEnum.COMPLETE.status();
            operateName=DispatchTypeEnum.REPORT_COMPLETE.getName();
        }else if (dispatchtype.equals(DispatchTypeEnum.REPORT_COMMIT.getValue())){
            reportStatus = ReportStatusEnum.COMMIT.status();

            operateName=DispatchTypeEnum.REPORT_COMMIT.getName();
        }else {
            msgs.add(ResManager.loadKDString("智能调度执行参数配置有误，请检查配置。", "ReportOperator_0", "fi-bcm-formplugin",
                    new Object[0]));
            return Pair.onePair(false, msgs);

        }

        Long modelId = planParam.getModelId();
        Long scenarioId = planParam.getScenarioId();
        // Loaded as a full object only because the commit-order check further down needs it.
        DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree");
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // Year and period default to 0 when absent; both are replaced by the pair from
        // OperatorHelper.calYearAndPeriod before any later use.
        Long yearId =LongUtil.toLong( configMap.getOrDefault("year", 0L));
        Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));

        // The permission item checked depends on the target status, one id for complete and
        // another for commit; the check against bcm_report_list for the executor runs before any
        // organization or template is read.
        String permItemId = ReportStatusEnum.COMPLETE.status().equals(reportStatus) ?
                "4730fc9f000021ae" :
                "4730fc9f000023ae";
        OperatorHelper.checkPermission(modelId, "bcm_report_list", permItemId, planParam.getExecutor());

        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        // Defaults to 0 when absent; the resulting currency number decides below whether EC or PC
        // flow status applies.
        long currencyId = LongUtil.toLong(configMap.getOrDefault("currency", 0L));
        String modelNum = MemberReader.findModelNumberById(modelId);

        String pointCurrencyNum = MemberReader.findCurrencyMemberById(modelNum, currencyId).getNumber();

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        // Space-separated scenario, year and period numbers placed in front of the messages built
        // later, so each message names the slice it refers to.
        String logPrefix = sceneNode.getNumber() + " " + yearNode.getNumber() + " " + periodNode.getNumber();

        Set<Long> orgIdSet = new HashSet<>(16);
        //组织
        Object multiEntityObj = configMap.get("entity");

        // The configured entity value passes through getOrgIdByApi first, and only a List result
        // is accepted; anything else fails with the organization-configuration message.
        multiEntityObj=getOrgIdByApi(planParam,multiEntityObj);

        if (!(multiEntityObj instanceof List)) {
            msgs.add(
                    String.format(
                            ResManager.loadKDString("%s执行参数组织配置有误，请检查配置。", "ReportOperator_1", "fi-bcm-formplugin",
                                    new Object[0]),
                            operateName));
            return Pair.onePair(false, msgs);
        }
        List<Map<String, String>> multiEntityList = (List<Map<String, String>>) multiEntityObj;
        if (multiEntityList.isEmpty()) {
            msgs.add(String.format(
                    ResManager.loadKDString("%s执行参数组织为空，请检查配置。", "ReportOperator_2", "fi-bcm-formplugin"), operateName));
            return Pair.onePair(false, msgs);
        }
        // Converts the list entries into member ids of bcm_entitymembertree.
        orgIdSet = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree",
                multiEntityList);

        // 过滤非生效组织
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId,
                yearId, periodId, orgIdSet);
        // Organizations not effective in this year and period are dropped from orgIdSet, and their
        // numbers are reported in one message.
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        orgIdSet = effectiveFilterResult.p1;
        if (!CollectionUtil.isEmpty(noEffectiveSet)) {
            msgs.add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "ReportOperator_3",
                    "fi-bcm-formplugin"), noEffectiveSet));
        }
        // Each filter stops the run only when no organization is left and at least one message
        // exists; otherwise the run continues with the survivors.
        if (orgIdSet.isEmpty() && !msgs.isEmpty()) {
            return Pair.onePair(false, msgs);
        }

        // 过滤期间未开启组织
        Set<String> noPeriodOpenOrgNumSet = OperatorHelper.checkPeriodStatus(modelId, scenarioId, yearId, periodId,
                orgIdSet);
        // Only the numbers of organizations whose period is closed or not opened come back here;
        // orgIdSet is not reassigned by this step.
        if (!CollectionUtil.isEmpty(noPeriodOpenOrgNumSet)) {
            msgs.add(String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。", "ReportOperator_15",
                    "fi-bcm-formplugin"), noPeriodOpenOrgNumSet));
        }
        if (orgIdSet.isEmpty() && !msgs.isEmpty()) {
            return Pair.onePair(false, msgs);
        }

        // 过滤无权限组织
        Pair<Set<Long>, Set<String>> dealNoPermOrg = OperatorHelper.dealNoPermOrg(modelId, orgIdSet);
        // Keeps only organizations the executor has permission on; the numbers of the rest are
        // reported in one message.
        orgIdSet = dealNoPermOrg.p1;
        Set<String> noPermSet = dealNoPermOrg.p2;
        if (!CollectionUtil.isEmpty(noPermSet)) {
            msgs.add(String.format(ResManager.loadKDString("当前执行人无组织成员“%s”权限，无法执行操作。",
                    "ReportOperator_14", "fi-bcm-formplugin"), noPermSet));
        }
        if (orgIdSet.isEmpty() && !msgs.isEmpty()) {
            return Pair.onePair(false, msgs);
        }

        //模板
        String templateStr = configMap.get("template" ) == null ? "" : configMap.get("template" ).toString();
        // The template setting is a comma-separated id string; a missing or empty value fails the
        // run.
        if (StringUtils.isEmpty(templateStr)) {
            msgs.add(String.format(
                    ResManager.loadKDString("%s执行参数配置有误，请检查配置。", "ReportOperator_4", "fi-bcm-formplugin",
                            new Object[0]),
                    operateName));
            return Pair.onePair(false, msgs);
        }

        // For example "101,102,101" becomes {101, 102}, because duplicates collapse in the set.
        Set<Long> selectedTempIdSet = Arrays.stream(templateStr.split(","))
                .map(LongUtil::toLong)
                .collect(Collectors.toCollection(HashSet::new));
        QFBuilder qfBuilder = new QFBuilder("id", "in", selectedTempIdSet);
        qfBuilder.add("status", "=", "0");
        // Ids of selected templates whose status is "0"; they are removed next. For example,
        // selected {101, 102} with 102 at status "0" leaves {101}, and an empty result fails the
        // run.
        Set<Long> noIncludes = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray()).stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        //过滤失效模板
        selectedTempIdSet.removeAll(noIncludes);
        if (CollectionUtil.isEmpty(selectedTempIdSet)) {
            msgs.add(ResManager.loadKDString("无可用模板，请检查所选模板是否已禁用。", "ReportOperator_5",
                    "fi-bcm-formplugin"));
            return Pair.onePair(false, msgs);
        }

        // Resolved only after calYearAndPeriod, so these numbers match the computed year and
        // period ids.
        String yearNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNumber = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        //组织成员改为基础成员
        orgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgIdSet);

        // With EC or DC chosen, PC flow status is queried without a currency; otherwise it is
        // queried for the chosen currency number.
        boolean isCurrencyEC = pointCurrencyNum.equals("EC") || pointCurrencyNum.equals("DC");
        // Organizations in these returned sets are skipped in the loop, each checked against the
        // EC or PC set that applies to it.
        Set<Long> ecSubmitOrgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scenarioId, yearId, periodId,
                orgIdSet.toArray(new Long[]{}));
        Set<Long> pcSubmitOrgSet;
        if (isCurrencyEC) {
            pcSubmitOrgSet = IntegrationUtil.getMergePCFlowstatusOfOrgs(modelId, scenarioId, yearId, periodId,
                    orgIdSet.toArray(new Long[]{}));
        } else {
            pcSubmitOrgSet = IntegrationUtil.getMergePCFlowstatusOfOrgs(modelId, scenarioId, yearId, periodId,
                    pointCurrencyNum, orgIdSet.toArray(new Long[]{}));
        }

        // Keys come from a Set, so toMap never meets a duplicate key.
        Map<Long, IDNumberTreeNode> orgIdNodeMap = orgIdSet.stream()
                .collect(Collectors.toMap(orgId -> orgId, orgId -> MemberReader.findEntityMemberById(modelId, orgId)));

        List<Long> orgIdList;
        // For commit, when isNeedCheckForCM034 holds, organizations run deepest level first. For
        // example, levels 1, 3, 2 run in the order 3, 2, 1. In every other case the order is the
        // set's iteration order.
        if (ReportStatusEnum.COMMIT.status().equals(reportStatus) &&
                ReportServiceHelper.isNeedCheckForCM034(modelId, scenarioDy)) {
            orgIdList = orgIdNodeMap.values().stream()
                    .sorted((node1, node2) -> Integer.compare(node2.getLevel(), node1.getLevel()))
                    .map(IDNumberTreeNode::getId)
                    .collect(Collectors.toList());
        } else {
            orgIdList = new ArrayList<>(orgIdSet);
        }

        // Filled by appendMessage once per processed organization and read only by writeLog and
        // the final checks.
        StringBuilder reportStatusFailMessage = new StringBuilder();
        StringBuilder chkFailMessage = new StringBuilder();
        StringBuilder successMessage = new StringBuilder();
        boolean success ;
        Set<Long> submitOrgIdSet = new HashSet<>(16);

        //在线程缓存中记录本次调度的报表状态
        ThreadCache.put("mergeDispatch", reportStatus);

        for (Long orgId : orgIdList) {
            IDNumberTreeNode orgNode = orgIdNodeMap.get(orgId);

            // For example, a chosen currency of USD and an organization currency of USD takes the
            // EC path, and the request then uses the organization's own currency.
            boolean isEC = checkIsEc(pointCurrencyNum, orgNode.getCurrency());
            // An organization whose flow is already submitted gets no request; it is collected
            // only to be named in the flow-status message.
            if ((isEC && ecSubmitOrgSet.contains(orgId)) || (!isEC && pcSubmitOrgSet.contains(orgId))) {
                submitOrgIdSet.add(orgId);
                continue;
            }

            // skipChk is false, so the checks are not skipped for scheduled runs.
            ReportStatusParam reportStatusParam = new ReportStatusParam(
                    MemberReader.findModelSNumberById(modelId),
                    scenarioNumber,
                    yearNumber,
                    periodNumber,
                    isEC ? orgNode.getCurrency() : pointCurrencyNum,
                    orgNode.getNumber(),
                    reportStatus,
                    false,
                    selectedTempIdSet);
            // A CheckBusinessFailedException from packParamMap, such as when there is no scheme or
            // no report, is recorded for this organization and the loop moves on.
            try {
                Map<String, Object> result = ReportRecordUtil
                        .executeReportStatusToEPM(packParamMap(reportStatusParam), null);

                appendMessage(result, reportStatusFailMessage, orgNode, chkFailMessage, successMessage);
            } catch (CheckBusinessFailedException e) {
                msgs.add(logPrefix + orgNode.getName() + e.getMessage());
            }
        }

        writeLog(reportStatusFailMessage, msgs, logPrefix, operateName, chkFailMessage, submitOrgIdSet, orgIdNodeMap,
                successMessage, modelId);

        // The "no report needs" message is added only when the run produced no output of any kind.
        if (successMessage.length() == 0 && chkFailMessage.length() == 0 && reportStatusFailMessage.length() == 0 && CollectionUtil.isEmpty(msgs)) {
            msgs.add(String.format(ResManager.loadKDString("无报表需要%s", "ReportOperator_13", "fi-bcm-formplugin"), operateName));
        }

        // One successful report is enough for true, even if other organizations failed.
        success = successMessage.length() > 0;
        return Pair.onePair(success, msgs);
    }

    /**
     * Expects the result to carry the successReports, failReports and checkCHKFailReports sets.
     * Each non-empty group appends a "{org,reports}" block with report numbers separated by
     * spaces, so several organizations follow one another as consecutive blocks.
     */
    private void appendMessage(Map<String, Object> result, StringBuilder reportStatusFailMessage,
            IDNumberTreeNode orgNode, StringBuilder chkFailMessage, StringBuilder successMessage) {
        Set<String> successReports = (Set<String>) result.get("successReports");
        Set<String> failReports = (Set<String>) result.get("failReports");
        Set<String> checkCHKFailReports = (Set<String>) result.get("checkCHKFailReports");

        // Modifies the returned set in place so a report that failed the check is listed only in
        // chkFailMessage. For example, fail {R1, R2} with check fail {R2} leaves {R1}.
        failReports.removeAll(checkCHKFailReports);
        if (!CollectionUtil.isEmpty(failReports)) {
            reportStatusFailMessage.append("{").append(
                    String.format(ResManager.loadKDString("组织:%s", "ReportOperator_6",
                            "fi-bcm-formplugin",
                            new Object[0]),
                            orgNode.getNumber()))
                    .append(",")
                    .append(String.format(ResManager.loadKDString("报表:%s", "ReportOperator_7",
                            "fi-bcm-formplugin",
                            new Object[0]),
                            String.join(" ", failReports)))
                    .append("}");
        }
        if (!CollectionUtil.isEmpty(checkCHKFailReports)) {
            chkFailMessage.append("{").append(
                    String.format(ResManager.loadKDString("组织:%s", "ReportOperator_6",
                            "fi-bcm-formplugin",
                            new Object[0]),
                            orgNode.getNumber()))
                    .append(",")
                    .append(String.format(ResManager.loadKDString("报表:%s", "ReportOperator_7",
                            "fi-bcm-formplugin",
                            new Object[0]),
                            String.join(" ", checkCHKFailReports)))
                    .append("}");
        }
        if (!CollectionUtil.isEmpty(successReports)) {
            successMessage.append("{").append(
                    String.format(ResManager.loadKDString("组织:%s", "ReportOperator_6",
                            "fi-bcm-formplugin",
                            new Object[0]),
                            orgNode.getNumber()))
                    .append(",")
                    .append(String.format(ResManager.loadKDString("报表:%s", "ReportOperator_7",
                            "fi-bcm-formplugin",
                            new Object[0]),
                            String.join(" ", successReports)))
                    .append("}");
        }
    }

    /**
     * Adds up to three summary messages to msgs. It then always writes one application log entry
     * for the model under bcm_dispatchparam and closes the watch log with the success buffer.
     */
    private void writeLog(StringBuilder reportStatusFailMessage, Set<String> msgs, String logPrefix,
            String operateName,
            StringBuilder chkFailMessage, Set<Long> submitOrgIdSet, Map<Long, IDNumberTreeNode> orgIdNodeMap,
            StringBuilder successMessage, Long modelId) {
        if (reportStatusFailMessage.length() > 0) {
            msgs.add(
                    String.format(
                            ResManager.loadKDString("%1$s因报表状态校验不通过：%2$s %3$s失败。",
                                    "ReportOperator_8", "fi-bcm-formplugin", new Object[0]),
                            logPrefix, reportStatusFailMessage, operateName));
        }
        if (chkFailMessage.length() > 0) {
            msgs.add(
                    String.format(
                            ResManager.loadKDString("%1$s因勾稽不通过：%2$s %3$s失败。", "ReportOperator_9",
                                    "fi-bcm-formplugin", new Object[0]),
                            logPrefix, chkFailMessage, operateName));
        }
        // Names come from orgIdNodeMap and are joined with commas; each skipped id was a key
        // there, since the loop took it from that map.
        if (!CollectionUtil.isEmpty(submitOrgIdSet)) {
            String submitOrgName =
                    submitOrgIdSet.stream().map(orgId -> orgIdNodeMap.get(orgId).getName())
                            .collect(Collectors.joining(","));
            msgs.add(
                    String.format(
                            ResManager.loadKDString("%1$s %2$s组织%3$s失败，组织流程状态提交。",
                                    "ReportOperator_10", "fi-bcm-formplugin", new Object[0]),
                            logPrefix, submitOrgName, operateName));
        }

        // The log description carries only logPrefix, not the per-organization results.
        final ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                new OpNameMultiLangEnumBridge("智能调度", "ReportOperator_11", "fi-bcm-business", "merge dispatch"),
                new OPDescMultiLangEnumBridge("智能调度执行完成，%1$s。", "ReportOperator_12", "fi-bcm-business",
                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logPrefix}))
                , modelId, "bcm_dispatchparam");
        logService.addLog(logInfo);
        log.infoEnd(String.format("%1$s智能调度执行%2$s完成，成功报表为：%3$s", logPrefix, operateName,
                String.join(",", successMessage)));
    }

    /**
     * EC applies whenever the chosen currency is EC or DC, or when it equals the organization's
     * own currency; otherwise the chosen currency is used.
     */
    private boolean checkIsEc(String pointCurrencyNum, String orgCurrencyNum) {
        return pointCurrencyNum.equals("EC") || pointCurrencyNum.equals("DC") || pointCurrencyNum
                .equals(orgCurrencyNum);
    }

    /**
     * Turns the number-based parameters back into ids for model, year, scenario, period, entity
     * and currency, then builds the request map. It throws CheckBusinessFailedException when the
     * entity's scheme is not found or when no template applies to the organization.
     */
    private Map<String, Object> packParamMap(ReportStatusParam param) throws CheckBusinessFailedException {
        long modelId = MemberReader.findModelIdByShowNum(param.getModelSNum());
        String modelNum = MemberReader.findModelNumberByShowNum(param.getModelSNum());
        long fyId = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(),
                param.getYearNum()).getId();
        long scenarId = BcmThreadCache
                .findMemberByNum(modelNum, DimTypesEnum.SCENARIO.getNumber(), param.getSceneNum())
                .getId();
        long periodId = BcmThreadCache
                .findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), param.getPeriodNum())
                .getId();
        IDNumberTreeNode node = BcmThreadCache
                .findMemberByNum(modelNum, DimTypesEnum.ENTITY.getNumber(), param.getOrgNum());
        String currNum = param.getCurrencyNum();
        // A non-zero copyfromId takes precedence. For example, copyfromId 500 on a node with id
        // 700 yields 500, and that id is also the key used on the edit-status map below.
        long orgId = node.getCopyfromId() != 0 ? node.getCopyfromId() : node.getId();

        long currencyId = BcmThreadCache
                .findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(), currNum).getId();

        // The entity node's cslscheme property is matched by number against bcm_cslscheme within
        // this model and its Entity dimension.
        String cslscheme = (String) node.getProperty("cslscheme");
        // 合并方案
        DynamicObject one = QueryServiceHelper
                .queryOne("bcm_cslscheme", "id", new QFilter[] { new QFilter("number", "=", cslscheme)
                        .and("model", "=", modelId).and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity")) });
        if (one == null) {
            throw new CheckBusinessFailedException(
                    ResManager.loadKDString("无可操作的报表。", "AbstractMsService_5", "fi-bcm-webapi",
                            new Object[0]));
        }
        long schemeId = one.getLong("id");
        RightVersionTemplateParams rightVersionTemplateParams =
                new RightVersionTemplateParams(modelId, scenarId, fyId, periodId, currencyId, true);
        // Limited to this single organization, so the status map below holds at most this one id
        // from this query.
        rightVersionTemplateParams.setOrgIds(Collections.singleton(orgId));
        // The template restriction is set only when templates were given.
        if (!CollectionUtil.isEmpty(param.getTemplateIds())) {
            rightVersionTemplateParams.setTemplateIds(param.getTemplateIds());
        }

        // Keyed by organization id; the lookup below uses the same orgId that was set on the
        // parameters.
        Map<Long, ReportEditStatus> reportEditStatusMap =
                TemplateUtil.getCommitReportCount(rightVersionTemplateParams);
        if (MapUtils.isNotEmpty(reportEditStatusMap)) {
            ReportEditStatus editStatus = reportEditStatusMap.get(orgId);
            if (editStatus != null) {
                List<Long> templates = editStatus.getAllTemplates();
                if (!CollectionUtil.isEmpty(templates)) {
                    // Template ids are keyed by their decimal string, for example 101 becomes
                    // "101" mapped to 101.
                    Map<String, Long> templateReports = new HashMap<>(16);
                    templates.forEach(id -> {
                        templateReports.put(Long.toString(id), id);
                    });

                    Map<String, Object> paramForEPM = ReportRecordUtil
                            .getReportParamForEPM(modelId, fyId, scenarId, periodId, currencyId, orgId, schemeId,
                                    templateReports, param.isSkipChk());
                    // The Status entry carries the target status string that the dispatch chose.
                    paramForEPM.put("Status", param.getOperate());//完成or提交
                    return paramForEPM;
                }
            }
        }
        // Reached when the map is empty, when it has no entry for this organization, or when that
        // entry lists no templates.
        throw new CheckBusinessFailedException(
                ResManager.loadKDString("无可操作的报表。", "AbstractMsService_5", "fi-bcm-webapi",
                        new Object[0]));
    }


    /**
     * Carries members as numbers rather than ids; packParamMap resolves them back to ids, so every
     * number must exist in its dimension for the model.
     */
    static class ReportStatusParam {
        private String modelSNum;
        private String sceneNum;
        private String yearNum;
        private String periodNum;
        private String currencyNum;
        private String orgNum;
        private String operate;
        private boolean skipChk;
        private Set<Long> templateIds;

        public ReportStatusParam(String modelSNum, String sceneNum, String yearNum, String periodNum,
                String currencyNum, String orgNum, String operate, boolean skipChk, Set<Long> templateIds) {
            this.modelSNum = modelSNum;
            this.sceneNum = sceneNum;
            this.yearNum = yearNum;
            this.periodNum = periodNum;
            this.currencyNum = currencyNum;
            this.orgNum = orgNum;
            this.operate = operate;
            this.skipChk = skipChk;
            this.templateIds = templateIds;
        }


        public String getModelSNum() {
            return modelSNum;
        }

        public void setModelSNum(String modelSNum) {
            this.modelSNum = modelSNum;
        }

        public String getSceneNum() {
            return sceneNum;
        }

        public void setSceneNum(String sceneNum) {
            this.sceneNum = sceneNum;
        }

        public String getYearNum() {
            return yearNum;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public String getPeriodNum() {
            return periodNum;
        }

        public void setPeriodNum(String periodNum) {
            this.periodNum = periodNum;
        }

        public String getCurrencyNum() {
            return currencyNum;
        }

        public void setCurrencyNum(String currencyNum) {
            this.currencyNum = currencyNum;
        }

        public String getOrgNum() {
            return orgNum;
        }

        public void setOrgNum(String orgNum) {
            this.orgNum = orgNum;
        }

        public String getOperate() {
            return operate;
        }

        public void setOperate(String operate) {
            this.operate = operate;
        }

        public boolean isSkipChk() {
            return skipChk;
        }

        public void setSkipChk(boolean skipChk) {
            this.skipChk = skipChk;
        }

        public Set<Long> getTemplateIds() {
            return templateIds;
        }

        public void setTemplateIds(Set<Long> templateIds) {
            this.templateIds = templateIds;
        }

    }


}
