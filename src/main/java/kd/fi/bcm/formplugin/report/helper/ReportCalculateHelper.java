/*
 * Runs report calculation for one report view: it validates the view's dimension members,
 * permissions, period, archive and flow state, then builds rule-execution parameters and runs the
 * report-only business rules. calculate is the entry point and calls checkECSubmitStatus,
 * getBizRuleExecParam and execBizRule in that order; execBizRule picks the rule pair through isPC
 * and executeBizRuleMethod, then records an operation log. The per-thread ThreadCache key
 * "ruleExecResult" is shared state: a rule run leaves it set on failure, executeBizRuleMethod
 * stops early when it is set, and execBizRule reads and then removes it.
 */
package kd.fi.bcm.formplugin.report.helper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin.OrgFlowArchiveStatus;
import kd.fi.bcm.formplugin.report.helper.dto.CalculateReportDto;
import kd.fi.bcm.formplugin.report.helper.dto.ResultDto;

/**
 * description: 报表计算相关操作帮助类
 */
public class ReportCalculateHelper {
	/**
	 * Shared logger; executeBizRuleMethod writes start and end markers here for each process it
	 * runs.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportCalculateHelper.class);

	/**
	 * 报表计算
	 *
	 * @param dto 报表计算Dto
	 * @return 报表规则计算结果
	 */
	public static ResultDto calculate(CalculateReportDto dto) {

		// The first guard needs every required dimension id to be non-zero; any zero id, or a null
		// dto, fails with the generic parameter message before any lookup runs.
		if (dto == null || dto.getModelId() ==0L || dto.getTemplateId() ==0L
				|| dto.getOrgId(true) ==0L || dto.getScenarioId(true) ==0L
				|| dto.getYearId(true) ==0L || dto.getPeriodId(true) ==0L
				|| dto.getCurrencyId(true) ==0L) {
			return ResultDto.fail(ResManager.loadKDString("参数错误。", "ReportCalculateHelper_1", "fi-bcm-formplugin"));
		}
		// The second guard needs the matching member numbers to be non-empty, because later steps
		// such as the period check and the operation log use numbers rather than ids.
		if(StringUtils.isEmpty(dto.getOrgNumber(true)) ||StringUtils.isEmpty(dto.getScenarioNumber(true))
				||StringUtils.isEmpty(dto.getYearNumber(true)) ||StringUtils.isEmpty(dto.getPeriodNumber(true))
				||StringUtils.isEmpty(dto.getCurrencyNumber(true))
		){
			return ResultDto.fail(ResManager.loadKDString("参数错误。", "ReportCalculateHelper_1", "fi-bcm-formplugin"));
		}

		// A model missing from this set does not fail at once; the user can still pass through an
		// org permission of exactly READWRITE for this scenario, year and period.
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (!modelIds.contains(dto.getModelId())) {// 安全检查，用户是否拥有当前模型的权限
			PermissionService permService = PermissionServiceImpl.getInstance(dto.getModelId());
			PermPackageList permByVersion = permService.getOrgPermByVersion(dto.getScenarioId(true), dto.getYearId(true), dto.getPeriodId(true));
			// A null permission list, no entry for the org, or any permission other than READWRITE
			// all reject the request.
			if (permByVersion==null || permByVersion.getPermEnum(dto.getOrgId(true)) == null
					|| permByVersion.getPermEnum(dto.getOrgId(true)).getValue() != PermEnum.READWRITE.getValue()) {
				return ResultDto.fail(ResManager.loadKDString("当前用户无操作权限。", "AbstractMultiReportPlugin_848", "fi-bcm-formplugin"));
			}
		}

		// The period status check only blocks the request when model parameter CM012 is on; with
		// it off, a closed period is ignored.
		boolean isEnable = ConfigServiceHelper.getBoolParam(dto.getModelId(), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(dto.getModelId(), dto.getOrgNumber(true), dto.getScenarioId(true), dto.getYearId(true), dto.getPeriodId(true), "datastatus");
		if (isEnable && !isOpen) {
			return ResultDto.fail(ResManager.loadKDString("期间管理状态未开启或已关闭，不能执行报表计算。", "AbstractMultiReportPlugin_838", "fi-bcm-formplugin"));
		}
		// Archive and flow checks run in a fixed order, stage archive first, then flow submitted,
		// then flow archived, so only the first matching reason is reported.
		OrgFlowArchiveStatus archiveStatus = checkECSubmitStatus(dto);
		if (archiveStatus.isStageArchive) {
			return ResultDto.fail(ResManager.loadKDString("当前情景财年期间已归档，不允许执行计算。",
					"AbstractMultiReportPlugin_852", "fi-bcm-formplugin"));
		}
		if (archiveStatus.isFlowCommit) {
			return ResultDto.fail(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行计算。",
					"AbstractMultiReportPlugin_839", "fi-bcm-formplugin"));
		}
		if (archiveStatus.isFlowArchive) {
			return ResultDto.fail(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行计算。",
					"AbstractMultiReportPlugin_8391", "fi-bcm-formplugin"));
		}
		// 校验当前报表的状态
		if (dto.getReportId() > 0) {
			DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
					new QFilter[] { new QFilter("id", "=", dto.getReportId()) });
			String reportStatus = report.getString("reportstatus");
			if (ReportStatusEnum.COMPLETE.status().equals(reportStatus)
					|| ReportStatusEnum.COMMIT.status().equals(reportStatus)) {
				return ResultDto.fail(ResManager.loadKDString("当前报表已编制完成或已上报，不允许执行计算。", "ReportCalculateHelper_2", "fi-bcm-formplugin"));
			}
		}

		// Passing null lets getBizRuleExecParam take the process from the page view; a null result
		// means the view's process does not allow calculation, and the failure carries an empty
		// message.
		BizRuleExecParam param = getBizRuleExecParam(dto, null);
		if (param == null) {
			return ResultDto.fail("");
		}
		return execBizRule(dto, param);
	}

	/**
	 * Gives the archive and flow state for the view's org, scenario, year, period and currency.
	 * With a process member in the view it picks the flow by comparing the currency with the org's
	 * own currency and then with its parent's currency; without one it asks the status store by
	 * currency number. Each branch also sets the first committed stage when the report has an
	 * extended area.
	 */
	public static OrgFlowArchiveStatus checkECSubmitStatus(CalculateReportDto dto) {
		long orgId = dto.getOrgId(true);
		long scenarioId = dto.getScenarioId(true);
		long yearId = dto.getYearId(true);
		long periodId = dto.getPeriodId(true);
		String scenarioNumber = dto.getScenarioNumber(true);
		String yearNumber = dto.getYearNumber(true);
		String periodNumber = dto.getPeriodNumber(true);
		String currencyNumber = dto.getCurrencyNumber(true);

		if (dto.getPageViewMemberMap().containsKey(DimTypesEnum.PROCESS.getNumber())) {
			String processNum = dto.getPageViewMemberMap().get(DimTypesEnum.PROCESS.getNumber()).p2;
			boolean isArchive = LockScopeServiceHelper.isExistArchiving(dto.getModelId(), scenarioNumber, yearNumber, periodNumber);
			// DC and EC are turned into a concrete currency number through the org and process, so
			// they can be compared with the org's currency number below.
			if ("DC".equals(currencyNumber) || "EC".equals(currencyNumber)) {
				Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(dto.getModelId(), orgId, processNum, currencyNumber, yearId, periodId);
				currencyNumber = pair.p2;
			}
			DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
			String orgCurrencyNum = orgCurrency.getString("number");
			// When the resolved currency is the org's own currency, the default flow status
			// applies.
			if(currencyNumber.equals(orgCurrencyNum)) {

				//多阶段数据 ： 借用状态流程字段去控制按钮操作
				Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(dto, orgId, scenarioId, yearId, periodId,currencyNumber);

				Status flow = DataFlowControlStatusAccess.getMcStatus(dto.getModelId(), orgId, scenarioId,yearId, periodId).getFlow();
				OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), isArchive);
				orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
				return orgFlowArchiveStatus;
			}



			// Not the org's own currency: the pcFlow status is used only when the org's level is 3
			// or more and the currency matches the parent's currency.
			DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
			if (org.getInt("level") >= 3) {
				String parentCurrencyNum = org.getString("currency.number");
				if (parentCurrencyNum.equals(currencyNumber)) {
					//多阶段数据 ： 借用状态流程字段去控制按钮操作
					Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(dto, orgId, scenarioId, yearId, periodId,currencyNumber);

					Status flow = DataFlowControlStatusAccess.getMcStatus(dto.getModelId(), orgId, scenarioId, yearId, periodId).getPcFlow();
					OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), isArchive);
					orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
					return orgFlowArchiveStatus;
				}
			}

			// No flow status matched, so only the archive flag is reported and the flow flags stay
			// false.
			if (isArchive) {
				return new OrgFlowArchiveStatus(false, false, isArchive);
			}
			return new OrgFlowArchiveStatus(false, false, false);
		} else {
			// Without a process member, the status lookup also takes the currency number.
			DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
			String orgCurrencyNum = orgCurrency.getString("number");
			Status flow = DataFlowControlStatusAccess.getMcStatus(dto.getModelId(), orgId, scenarioId,yearId, periodId, currencyNumber).getFlow();
			// A currency that is neither DC, EC nor the org's own currency reads pcFlow instead of
			// the default flow.
			if (!"DC".equals(currencyNumber) && !"EC".equals(currencyNumber) && !currencyNumber.equals(orgCurrencyNum)) {
				flow = DataFlowControlStatusAccess.getMcStatus(dto.getModelId(), orgId, scenarioId, yearId, periodId,currencyNumber).getPcFlow();
			}

			boolean existArchiving = LockScopeServiceHelper.isExistArchiving(dto.getModelId(), scenarioNumber, yearNumber, periodNumber);
			OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), existArchiving);

			Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(dto, orgId, scenarioId, yearId, periodId,currencyNumber);
			orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
			return orgFlowArchiveStatus;
		}
	}

	/**
	 * Returns ("", false) unless the report has an extended area and some stage counts as
	 * submitted. In that case it returns that stage's number with true, taking the first match in
	 * the map's iteration order.
	 */
	public static Pair<String,Boolean> getStageNumber2Status(CalculateReportDto dto, long orgId, long scenarioId, long yearId, long periodId,String currencyNum) {
		Pair<String,Boolean> stageNumber2Status = Pair.onePair("",false);

		if (dto.isHasExtArea()) {//多阶段数据 ： 借用状态流程字段去控制按钮操作
			MergeControlStatus status = MergeStatusHelper.getMergeControlStatus(dto.getModelId(), orgId, scenarioId, yearId, periodId, currencyNum);
			Map<String, String> stageStatus = status.getStageMergeStatusMapForNumber();
			Optional<Map.Entry<String, String>> firstCommitStatus = stageStatus.entrySet().stream().filter(v -> status.isSubmitByStageNumber(v.getKey())).findFirst();

			if (firstCommitStatus.isPresent()) {
				stageNumber2Status = Pair.onePair(firstCommitStatus.get().getKey(), true);
			}
		}

		return stageNumber2Status;
	}

	/**
	 * 根据报表视图参数，生成业务规则计算参数
	 *
	 * @param dto 规则计算Dto
	 * @param processNumber 流程编码
	 * @return 规则计算参数，流程不支持计算时返回null
	 */
	public static BizRuleExecParam getBizRuleExecParam(CalculateReportDto dto, String processNumber) {
		// The model number is needed to resolve process and currency members into tree nodes
		// below.
		String modelNumber = MemberReader.findModelNumberById(dto.getModelId());
		String audittrialNumber = "";
		// An explicit processNumber takes precedence; the page view's process member is used only
		// when the caller passes null.
		if (processNumber == null && dto.getPageViewMemberMap().containsKey(DimTypesEnum.PROCESS.getNumber())) {
			processNumber = dto.getPageViewMemberMap().get(DimTypesEnum.PROCESS.getNumber()).p2;
		}
		if (dto.getPageViewMemberMap().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			audittrialNumber = dto.getPageViewMemberMap().get(DimTypesEnum.AUDITTRIAL.getNumber()).p2;
		}
		List<String> adjNumbers = DimensionServiceHelper.getAdjATMember(dto.getModelId());
		// RAdj is allowed only when the view's audit-trail member is one of the model's adjustment
		// members; for example an empty audit trail makes RAdj return null.
		boolean isADJCanEdit = StringUtils.isNotEmpty(audittrialNumber) && adjNumbers.contains(audittrialNumber);
		BizRuleExecParam execParam = new BizRuleExecParam(modelNumber);
		// With no process at all, no process pair is added and the parameters still get built; a
		// process outside the allowed list returns null.
		if (StringUtils.isNotEmpty(processNumber)) {
			if ("EIRpt".equals(processNumber)
					|| "ERAdj".equals(processNumber)
					|| "ERpt".equals(processNumber)
					|| "CSTE".equals(processNumber)
					|| ("RAdj".equals(processNumber) && isADJCanEdit)
					|| "IRpt".equals(processNumber)
					|| "Rpt".equals(processNumber)) {
				IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNumber, PresetConstant.PROCESS_DIM, processNumber);
				execParam.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, numberTreeNode.getId(),
						processNumber);
			} else {
				return null;
			}
		}
		// Year and period are passed as 0 here, and the translated currency (p2) replaces the
		// view's currency in the currency pair.
		Pair<String, String> orgAndCurrencyByOrgId = TransMemberUtil.transOrgAndCurbyOrgId(dto.getModelId(), dto.getOrgId(true),
				processNumber, dto.getCurrencyNumber(true), 0L, 0L);
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, orgAndCurrencyByOrgId.p2);
		execParam.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, dto.getOrgId(true),
				dto.getOrgNumber(true));
		execParam.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, dto.getScenarioId(true),
				dto.getScenarioNumber(true));
		execParam.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, dto.getYearId(true),
				dto.getYearNumber(true));
		execParam.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, dto.getPeriodId(true),
				dto.getPeriodNumber(true));
		execParam.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyNode.getId(),
				orgAndCurrencyByOrgId.p2);
		return execParam;
	}

	/**
	 * 执行报表规则计算
	 *
	 * @param dto 规则计算Dto
	 * @param param 规则计算参数
	 * @return 规则计算结果
	 */
	public static ResultDto execBizRule(CalculateReportDto dto, BizRuleExecParam param) {
		// Runs the rule pair for the currency type, then formats the tip with a failed or success
		// label and writes the operation log.
		ResultDto result = new ResultDto();
		boolean isExistProcess = dto.getPageViewMemberMap().containsKey(DimTypesEnum.PROCESS.getNumber());
		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		// With no process member in the view, an empty process number is passed on, so only the
		// log message is affected.
		String processNumber = isExistProcess ? processMemberPair.p2: "";
		String tip = "";
		// Translated currency runs IRpt then RAdj; otherwise EIRpt then ERAdj.
		if (isPC(dto)) {
			tip = ResManager.loadKDString("折算币规则执行%s，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_214",
					"fi-bcm-formplugin");
			result.setSuccess(executeBizRuleMethod(dto, processNumber, "IRpt", "RAdj"));
		} else {
			tip = ResManager.loadKDString("本位币规则执行%s，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213",
					"fi-bcm-formplugin");
			result.setSuccess(executeBizRuleMethod(dto, processNumber, "EIRpt", "ERAdj"));
		}
		// A set ruleExecResult marks a failed run; removing it keeps it from leaking into later
		// calculations on the same thread.
		if (ThreadCache.get("ruleExecResult") != null) {
			ThreadCache.remove("ruleExecResult");
			tip = String.format(tip, BRExecStatusEnum.FAILED.getValue().loadKDString());
		} else {
			tip = String.format(tip, BRExecStatusEnum.SUCCESS.getValue().loadKDString());
		}
		result.setMessage(tip);
		writeLog(dto, param);
		return result;
	}

	/**
	 * 根据币别判断是否折算币
	 *
	 * @param dto 规则计算Dto
	 * @return 是否折算币
	 */
	public static boolean isPC(CalculateReportDto dto) {
		// Decides translated currency by comparing the view's currency with the org's own
		// currency. With both a currency and a process member, the view currency is first
		// translated through the process; with a non-empty currency only, EC, DC or the org's
		// currency count as not translated. For example, currency USD on an org whose currency is
		// CNY gives true, and EC gives false. With no currency member the result is false.
		String queryCurrency = null;
		long orgId = dto.getOrgId(true);
		Pair<Long, String> currency = dto.getPageViewMemberMap().get(DimTypesEnum.CURRENCY.getNumber());
		Pair<Long, String> process = dto.getPageViewMemberMap().get(DimTypesEnum.PROCESS.getNumber());
		if (currency != null && process != null) {
			DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(dto.getModelId(), orgId);
			if (orgCurrency != null) {
				queryCurrency = orgCurrency.getString("number");
			}
			Pair<String, String> orgAndCurByOrgId = TransMemberUtil.transOrgAndCurbyOrgId(dto.getModelId(), orgId,
					process.p2, currency.p2, 0L, 0L);
			// A missing org currency leaves queryCurrency null, and any translated number then
			// counts as different.
			return !orgAndCurByOrgId.p2.equals(queryCurrency);
		} else if (currency != null && !StringUtils.isEmpty(currency.p2)) {
			DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(dto.getModelId(), orgId);
			if (orgCurrency != null) {
				queryCurrency = orgCurrency.getString("number");
			}
			boolean isEC = CurrencyEnum.EC.number.equals(currency.p2) || currency.p2.equals(queryCurrency);
			boolean isDC = CurrencyEnum.DC.number.equals(currency.p2) || currency.p2.equals(queryCurrency);
			return !isEC && !isDC;
		}
		return false;
	}

	/**
	 * 根据组织Id从线程缓存获取币别
	 *
	 * @param modelId 模型ID
	 * @param orgId 组织ID
	 * @return 币别
	 */
	public static DynamicObject getCurrencyDynaObjByOrgId(final long modelId, final long orgId) {
		// The result is cached for the current thread under a key built from the org id, so
		// repeated checks in one request load the currency row only once.
		return ThreadCache.get("amrp.getCurrencyDynaObjByOrgId" + orgId, () -> {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
			QFilter modelFilter = new QFilter("model", "=", modelId);
			QFilter numberFilter = new QFilter("number", "=", org.getCurrency());
			return BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id, name, number",
					new QFilter[] { modelFilter, numberFilter });
		});
	}

	/**
	 * 报表规则计算执行
	 *
	 * @param dto 规则计算Dto
	 * @param processNumber 流程编码
	 * @param process1 流程1
	 * @param process2 流程2
	 * @return 规则计算结果
	 */
	public static boolean executeBizRuleMethod(CalculateReportDto dto, String processNumber, String process1, String process2) {
		// Runs process1, then process2 only if the first run did not leave ruleExecResult set. The
		// result is true if either run returns true.
		log.info(String.format("===== Report_calculate_Special, %s exec =====", processNumber));
		boolean bizRuleExcResult;

		log.info("Report_calculate, " + process1 + " exec start");
		// process1 is always in the allowed process list, so its param is non-null.
		BizRuleExecParam param = getBizRuleExecParam(dto, process1);
		bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, null, null, param);
		log.info("Report_calculate, " + process1 + " exec end");

		// A failure marker after the first run skips the second process entirely and returns the
		// first result.
		if (ThreadCache.get("ruleExecResult") != null) {
			return bizRuleExcResult;
		}

		log.info("Report_calculate, " + process2 + " exec start");
		// RAdj can give null here when the audit-trail member is not an adjustment member, so the
		// second run is skipped.
		param = getBizRuleExecParam(dto, process2);
		if (param == null) {
			log.info("Report_calculate, " + process2 + " exec skipped");
			return bizRuleExcResult;
		}
		// The rule call sits on the left of the OR, so it always runs; the earlier result only
		// affects the combined value.
		bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, null, null, param)
				|| bizRuleExcResult;
		log.info("Report_calculate, " + process2 + " exec end");
		return bizRuleExcResult;
	}

	/**
	 * 规则计算写日志
	 *
	 * @param dto 规则计算Dto
	 * @param param 规则计算参数
	 */
	private static void writeLog(CalculateReportDto dto, BizRuleExecParam param) {
		// Any dimension pair may be missing from the parameters; a null pair contributes a null
		// argument to the description.
		Pair<Long, String> scenarioPair = param.getCommonParam().getDimMemberPair(PresetConstant.SCENE_DIM);
        Pair<Long, String> yearPair = param.getCommonParam().getDimMemberPair(PresetConstant.FY_DIM);
        Pair<Long, String> periodPair = param.getCommonParam().getDimMemberPair(PresetConstant.PERIOD_DIM);
        Pair<Long, String> entityPair = param.getCommonParam().getDimMemberPair(PresetConstant.ENTITY_DIM);
		// Template number and name fill the last two placeholders of the description.
		DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "number,name", new QFilter[]{new QFilter("id", "=", dto.getTemplateId())});

		OpNameMultiLangEnumBridge opNameBridge = new OpNameMultiLangEnumBridge("报表计算",
				"AbstractMultiReportPlugin_268", "fi-bcm-formplugin", "reportcalculate");
		String[] descParams = OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{scenarioPair==null?null:scenarioPair.p2, yearPair==null?null:yearPair.p2, periodPair==null?null:periodPair.p2, entityPair==null?null:entityPair.p2, template.getString("number"),template.getString("name")});
		OPDescMultiLangEnumBridge opDescBridge = new OPDescMultiLangEnumBridge(
				"“%1$s %2$s %3$s %4$s %5$s %6$s”报表计算成功。",
				"AbstractMultiReportPlugin_269", "fi-bcm-formplugin", descParams);

		// The log entry is recorded against the report entity for the dto's model.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, dto.getModelId(),"bcm_reportentity");
		logService.addLog(logInfo);
	}

}
