/*
 * Runs business rules and changes report statuses for a report form that holds several report
 * tabs. getBizRuleExecParam builds a rule parameter from the current report's entity, year,
 * period, scenario, currency and optional process members, converting the currency through the
 * entity. execBizRule uses the process and currency members to pick which process members to run.
 * It runs them through executeBizRuleMethod and isBizRuleExcResult, which chooses the rule method
 * by action. A "ruleExecResult" entry in ThreadCache marks a failed calculation between these
 * calls, and the page-cache flag "calExtVFormula" is set when rules return true.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Moves reports from the `from` statuses to `to`: differSuccessOrFail splits the tabs into ids
	 * to update, unsaved tab names and tab names that failed checks, and only the collected ids
	 * are changed. The hint text depends on `to`; for any other target it stays null.
	 */
	private void allCompleteUpdateStatus(OperationResult operationResult, ReportStatusEnum[] from,
			ReportStatusEnum to) {

		List<Long> saveReportIds = new ArrayList<>();
		List<String> notSaveTabName = new ArrayList<>();
		List<String> checkFailTabName = new ArrayList<>();
		// differ ids and check
		differSuccessOrFail(saveReportIds, notSaveTabName, checkFailTabName, from);
		// Status update and task-status sync share one transaction: any failure marks it for
		// rollback so neither change is kept, and it is rethrown as KDBizException carrying only
		// the original message.
		try (TXHandle tx = TX.required()) {
			try {
				ReportServiceHelper.updateReportStatus(to, saveReportIds.toArray());
				MyTaskStatusHelper.synchronizeTaskStatusForPK(saveReportIds.toArray(), false);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		// Copies the new status onto the in-memory tabs whose report id was updated; the tab id is
		// compared as a Long parsed from its text, so it must be numeric.
		getReportTabInfoManager().iterator().forEachRemaining(tab -> {

			if (tab.getReportId() != null && saveReportIds.contains(Long.valueOf(tab.getReportId().toString()))) {
				tab.setReportListStatus(to.status());
				if (ReportStatusEnum.COMPLETE == to) {
					// 编制完成单据状态为需要校验
					tab.setReportListInfo("checkresult", 2);
				}
			}
		});
		// Caches the changed tab info before button state is set up again from it.
		cacherReportTabManager();
		initBtnState();
		String showmsg = null;
		if (to == ReportStatusEnum.COMPLETE)
			showmsg = ResManager.loadKDString("只能对状态为“未编制”、“编制中”和“打回”的报表执行编制完成的操作。", "AbstractMultiReportPlugin_132",
					"fi-bcm-formplugin", new Object[0]);
		else if (to == ReportStatusEnum.WEAVING)
			showmsg = ResManager.loadKDString("只能对状态为“编制完成”的报表执行取消编制完成的操作。", "AbstractMultiReportPlugin_133",
					"fi-bcm-formplugin", new Object[0]);
		else if (to == ReportStatusEnum.COMMIT)
			showmsg = ResManager.loadKDString("只能上报“编制完成”状态的报表。", "AbstractMultiReportPlugin_134", "fi-bcm-formplugin",
					new Object[0]);
		else if (to == ReportStatusEnum.BACK)
			showmsg = ResManager.loadKDString("只能打回“已上报”状态的报表。", "AbstractMultiReportPlugin_135", "fi-bcm-formplugin",
					new Object[0]);

		String errmsg = null;
		// errmsg is set only when at least one tab failed its check, and its text always refers to
		// the complete operation, whatever `to` is.
		if (!checkFailTabName.isEmpty()) {
			errmsg = ResManager.loadKDString("校验检查不通过，不能执行编制完成操作。", "AbstractMultiReportPlugin_136",
					"fi-bcm-formplugin", new Object[0]);
		}
		ShowOperationMsgUtil.showOperationMsg(operationResult, saveReportIds, notSaveTabName, checkFailTabName,
				errmsg, showmsg, getView());
	}

	/**
	 * Creates a report record for every tab whose name is in NotSaveTabName, using that tab's
	 * template and the shared entity, scenario, year and period members, and appends the new ids
	 * to unsavereports. Duplicate tab names create one record per match.
	 */
	private void SaveNewReport(List<String> NotSaveTabName, List<Long> unsavereports, ReportStatusEnum status) {
		// list of dimension
		Map<String, Long> filterMap = commonFilterMap();

		for (String ss : NotSaveTabName) {
			this.getReportTabInfoManager().iterator().forEachRemaining(ee -> {
				if(ss.equals(ee.getTabName())) {
					Object currency;
					// A tab's own currency filter takes precedence over the common filter's
					// currency.
					if (ee.containsFilterKey("bcm_currencymembertree")) {
						currency = ee.getFilterVal("bcm_currencymembertree").get("id");
					} else {
						currency = filterMap.get("bcm_currencymembertree");
					}
					// Currency and process numbers come from the current report, not from the
					// matched tab, so an EC or DC current currency replaces the currency of every
					// tab in the loop.
					Object cyNumber  = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
					Object process  = getCurrentReportCommonParam("number").get(DimTypesEnum.PROCESS);
					// EC and DC both become the EC number before conversion; pair.p2 is the
					// resulting currency number, and the id of the model's currency member with
					// that number replaces currency.
					if ( CurrencyEnum.EC.getNumber().equals(cyNumber) || CurrencyEnum.DC.getNumber().equals(cyNumber)) {
						cyNumber = CurrencyEnum.EC.getNumber();
						Object orgId = filterMap.get("bcm_entitymembertree");
						Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long)orgId,
								(String) process, (String) cyNumber, 0L, 0L);
						QFilter numberFilter = new QFilter("number", "=", pair.p2);
						QFilter modelFilter = new QFilter("model.id", "=", Long.valueOf(getModelId()));
						DynamicObject cyDy = BusinessDataServiceHelper.loadSingleFromCache(
								"bcm_currencymembertree", "id, name, number",
								new QFilter[] { numberFilter, modelFilter });
						currency = cyDy.getLong("id");
					}
					// Holds a single template, so each matched tab is saved by its own batch call.
					List<Long> templates = new ArrayList<>(10);
					templates.add(Long.valueOf(ee.getTemplateId().toString()));
					List<Long> saveid = ReportRecordUtil.batchSaveNewReportRecords(templates,
							getModelId(), currency, filterMap.get("bcm_entitymembertree"),
							filterMap.get("bcm_scenemembertree"), filterMap.get("bcm_fymembertree"),
							filterMap.get("bcm_periodmembertree"),
							status, this.isCsl());
					unsavereports.addAll(saveid);
					
				}
			});
		}
	}
	
	/**
	 * @return 规则执行的入参 BizRuleExecParam
	 */
	protected BizRuleExecParam getBizRuleExecParam() {
		return getBizRuleExecParam(null);
	}

	/**
	 * Returns null when the process is set but is not one of the listed numbers, or when the
	 * report has no currency number. A null process falls back to the process member in the spread
	 * filter.
	 */
	protected BizRuleExecParam getBizRuleExecParam(String process) {

		BizRuleExecParam p = new BizRuleExecParam(getModelNumber());
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		Object currency = map.get(DimTypesEnum.CURRENCY);
		Object orgId = idMap.get(DimTypesEnum.ENTITY);

		if (process == null)
			process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());

		boolean isADJCanEdit = false;

		// isADJCanEdit is true only when an audit-trial member is set in the filter and is one of
		// the model's adjustment members.
		String atNum = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
		List<String> adjNums = DimensionServiceHelper.getAdjATMember(getModelId());
		isADJCanEdit = !StringUtils.isEmpty(atNum) && adjNums.contains(atNum);

		// An empty process adds no process pair, but the build continues, so the parameter then
		// carries no process dimension.
		if (StringUtils.isNotEmpty(process)) {
			if (process.equals("EIRpt") || process.equals("ERAdj") || process.equals("ERpt")
					|| process.equals("CSTE")
					|| (process.equals("RAdj") && isADJCanEdit) || process.equals("IRpt")
					|| process.equals("RAdj") || process.equals("Rpt")) {
				p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
						MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.PROCESS_DIM, process).getId(), process);
			} else {
				return null;
			}
		}
		// The currency check comes after the process pair is added, so a null here discards that
		// work.
		if (currency == null) {
			return null;
		}

		// Converts the report currency by entity and process; p2 is the converted currency number,
		// whose member id is looked up next.
		Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId,
				process, currency.toString(), 0L, 0L);
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(getModelNumber(), OrgAndCurbyOrgId.p2);
		// Writes the converted currency into both maps so the currency pair below uses the
		// converted number and its id, not the report's own currency.
		map.put(DimTypesEnum.CURRENCY, OrgAndCurbyOrgId.p2);
		idMap.put(DimTypesEnum.CURRENCY, currencyNode.getId());

		// Entity, year, period and scenario numbers must be present; toString on a missing one
		// throws NullPointerException.
		p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, (Long) orgId, map.get(DimTypesEnum.ENTITY).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, (Long) idMap.get(DimTypesEnum.YEAR), map.get(DimTypesEnum.YEAR).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) idMap.get(DimTypesEnum.PERIOD), map.get(DimTypesEnum.PERIOD).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, (Long) idMap.get(DimTypesEnum.SCENARIO), map.get(DimTypesEnum.SCENARIO).toString());
		p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long) idMap.get(DimTypesEnum.CURRENCY),
				map.get(DimTypesEnum.CURRENCY).toString());
		return p;
	}

	/**
	 * True when the current report status equals the committed status, in which case execBizRule
	 * runs no rules.
	 */
	protected boolean isCommitNotExcuteRule() {
		return getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status());
	}

	/**
	 * 执行业务规则
	 * 
	 * @param action         ExecBizRuleActionEnum.action
	 * @param isRemoveDif    一键归零 & 一键还原 单独逻辑判定
	 * @return 业务规则执行结果
	 */
	protected boolean execBizRule(String action, boolean isRemoveDif) {

		// Checks in order: subclass veto, committed report, then parameter build. If any check
		// stops the call, it returns false without running rules.
		if (!this.willExecuteBizRule())
			return false;
		if (this.isCommitNotExcuteRule())
			return false;

		BizRuleExecParam param = getBizRuleExecParam();
		if (param == null)
			return false;

		// 一键还原 一键归零
		if (ExecBizRuleActionEnum.ALLCLEAN.getValue().equals(action)) {
			// ALLCLEAN with isRemoveDif limits the audit-trial dimension to the three listed
			// members. ALLCLEAN always makes one template-save run with the base parameter,
			// whatever the process.
			if (isRemoveDif) {
				List<String> members = new ArrayList<>();
				members.add("EntityInput");
				members.add("EntityInputTraDif");
				members.add("TraDif");
				param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), members.toArray(new String[0]));
			}
			return BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
					BizRuleExecMethodEnum.TEMP_SAVE, param);
		}
		// 执行规则返回结果
		boolean bizRuleExcResult = false;
		// 取得界面添加字段
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		// 是否存在过程
		boolean isExistProcess = this.getSpreadModel().getFilter().isDimInCommonFilter(DimTypesEnum.PROCESS.getNumber());
		// Process presence is read from the spread's common filter, while currency presence is
		// read from the form's properties.
		boolean isExistCurrency = properties.containsKey("bcm_currencymembertree");
		// 获取过程和币别的id和number
		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);

		// A missing dimension gives an empty number, so the member pairs are read only when that
		// dimension exists.
		String processNumber = isExistProcess ? processMemberPair.p2 : "";
		String currencyNumber = isExistCurrency ? currencyMemberPair.p2 : "";

		// 折算币规则执行
		if (ExecBizRuleActionEnum.CALCULATE.getValue().equals(action)) {
			String tip = "";
			// For CALCULATE, a PC form runs IRpt then RAdj with the converted-currency tip;
			// otherwise it runs EIRpt then ERAdj with the base-currency tip.
			if (isPC()) {
				tip = ResManager.loadKDString("折算币规则执行%s，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_214",
						"fi-bcm-formplugin", new Object[0]);
				bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");
			} else {
				tip = ResManager.loadKDString("本位币规则执行%s，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213",
						"fi-bcm-formplugin", new Object[0]);
				bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
			}
			// A non-null "ruleExecResult" marks a failed calculation. It is removed so later runs
			// on this thread start clear, and the tip's %s gets the failed or success label.
			if (ThreadCache.get("ruleExecResult") != null) {
				ThreadCache.remove("ruleExecResult");
				tip = String.format(tip, BRExecStatusEnum.FAILED.getValue().getLocaleString().getLocaleValue());
				this.getView().showTipNotification(tip);
			} else {
				// 弹出 执行业务规则成功提示
				tip = String.format(tip, BRExecStatusEnum.SUCCESS.getValue().getLocaleString().getLocaleValue());
				this.getView().showSuccessNotification(tip);
			}
			// 折算币规则计算日志记录
			Pair<Long, String> scenarioPair = param.getCommonParam().getDimMemberPair(PresetConstant.SCENE_DIM);
			Pair<Long, String> yearPair = param.getCommonParam().getDimMemberPair(PresetConstant.FY_DIM);
			Pair<Long, String> periodPair = param.getCommonParam().getDimMemberPair(PresetConstant.PERIOD_DIM);
			Pair<Long, String> entityPair = param.getCommonParam().getDimMemberPair(PresetConstant.ENTITY_DIM);
			Object tempNum = getTemplateModel().getNumber();
			Object tempName = getTemplateModel().getName();
			// The calculation log is written whether or not the rules succeeded; missing dimension
			// pairs are logged as null.
			this.writeMultiLangLog(
					new OpNameMultiLangEnumBridge("报表计算", "AbstractMultiReportPlugin_268", "fi-bcm-formplugin", "reportcalculate"),
					new OPDescMultiLangEnumBridge("“%1$s %2$s %3$s %4$s %5$s %6$s”报表计算成功。",
							"AbstractMultiReportPlugin_269", "fi-bcm-formplugin",
							OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] {
									scenarioPair == null ? null : scenarioPair.p2,
									yearPair == null ? null : yearPair.p2, 
									periodPair == null ? null : periodPair.p2,
									entityPair == null ? null : entityPair.p2,
									tempNum, tempName})));
			// The extended-formula flag is set only when some rule run returned true.
			if (bizRuleExcResult) {
				getPageCache().put("calExtVFormula", "1");
			}
			return bizRuleExcResult;
		}

		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		// Looks up the entity's own currency for the report year and period; its number is
		// compared below with the parameter's currency.
		DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId(
				(Long) idMap.get(DimTypesEnum.ENTITY),
				Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
				Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));

		// 取组织的父级币别
		IDNumberTreeNode cyNode = OrgCurrencyServiceHelper
				.getParentCurrencyById(LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)), getModelId());

		// Example: process ERpt with the currency dimension set to the entity's own currency takes
		// the first branch and runs EIRpt then ERAdj. Process IRpt with another currency takes the
		// second branch and runs IRpt then RAdj. CSTE with the entity's currency runs CSTE alone.
		// Otherwise no rule runs and the result stays false.
		boolean isERPT = isExistProcess
				? (processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
				: false;
		boolean isCurrentCurrency = isExistCurrency ? currencyNumber.equals(currencyDynaObj.getString("number"))
				: false;
		boolean isIRPT = isExistProcess
				? (processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
				: false;
		// Compares the entity's parent currency with its own currency, so IRpt runs even without a
		// currency dimension when the two differ.
		boolean isSameCurrent = cyNode.getNumber().equals(currencyDynaObj.getString("number"));
		boolean isCSTE = isExistProcess ? processNumber.equals("CSTE") : false;

		if ((isERPT && isCurrentCurrency) || (isERPT && !isExistCurrency)
			|| (isCurrentCurrency && !isExistProcess) || (!isExistProcess && !isExistCurrency)) {
			bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
		} else if ((isIRPT && (isExistCurrency && !isCurrentCurrency)) || (isIRPT && !isSameCurrent)
				|| (!isExistProcess && !isCurrentCurrency)) {
			bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");
		} else if (isCSTE && isCurrentCurrency) {
			bizRuleExcResult = isBizRuleExcResult(action, "CSTE", bizRuleExcResult, param);
		}

		// REFRESH builds the beginning-period carry after the rule branch, even when no rule ran.
		if (ExecBizRuleActionEnum.REFRESH.getValue().equals(action)) {
			// 刷新时生成期初结转
			this.generateBeginPeriodCarry();
		}
		if (bizRuleExcResult) {
			getPageCache().put("calExtVFormula", "1");
		}

		return bizRuleExcResult;
	}

	/**
	 * Hook: a subclass that returns false stops execBizRule before any rule runs.
	 */
	protected boolean willExecuteBizRule() {
		return true;
	}
	

	/**
	 * Runs process1 then process2 and returns true if either run returned true.
	 */
	private boolean executeBizRuleMethod(String processNumber, String action, BizRuleExecParam param, String process1,
			String process2) {
		boolean bizRuleExcResult = false;
		log.info(String.format("===== Report_" + action + "_Special, %s exec =====", processNumber));
		bizRuleExcResult = isBizRuleExcResult(action, process1, bizRuleExcResult, param);
		// For CALCULATE, a failure flag left by the first run skips the second run; other actions
		// always run both.
		if((!ExecBizRuleActionEnum.CALCULATE.getValue().equals(action) || ThreadCache.get("ruleExecResult") == null)) {
			bizRuleExcResult = isBizRuleExcResult(action, process2, bizRuleExcResult, param) || bizRuleExcResult;
		}
		return bizRuleExcResult;
	}

	/**
	 * The parameter is rebuilt for process2, so each run carries that process member. OPEN and
	 * REFRESH use the template-open method, SAVE uses template-save, and CALCULATE passes no
	 * template or method. Any other action returns the incoming result unchanged.
	 */
	private boolean isBizRuleExcResult(String action, String process2, boolean bizRuleExcResult, BizRuleExecParam param) {
		param = getBizRuleExecParam(process2);
		log.info("Report_" + action + ", " + process2 + " exec start");
		switch (ExecBizRuleActionEnum.getEnumByValue(action)) {
			case REFRESH:
			case OPEN:
				bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
						BizRuleExecMethodEnum.TEMP_OPEN, param);
				break;
			case SAVE:
				bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, getTemplateId(),
						BizRuleExecMethodEnum.TEMP_SAVE, param);
				break;
			//折算
			case CALCULATE:
				bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, null,
						null, param);
				break;
			default: break;
		}
		log.info("Report_" + action + ", " + process2 + " exec end");
		return bizRuleExcResult;
	}
}
