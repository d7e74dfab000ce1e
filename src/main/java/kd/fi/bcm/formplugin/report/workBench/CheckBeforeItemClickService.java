/*
 * Validates a work bench button click before it runs, checking it against the org, the period, the
 * report and the currency flow. Each check reads the same three inputs: the button, the
 * WorkBenchContext (model, scenario, year, period, selected org, currency, tab) and the
 * application type. A check that passes simply returns, and the first rule broken throws a
 * KDBizException with a localized message, which stops every later check. doInternalCheck is the
 * entry point: outside the work bench it first runs doExternalCheck, then for data-modifying
 * buttons it checks currency-flow submission, report status and template read-only state.
 */
package kd.fi.bcm.formplugin.report.workBench;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the three inputs set in the constructor; no check reassigns them, so one instance can
 * run its checks repeatedly and in any order.
 */
public class CheckBeforeItemClickService{

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

	/**
	 * Must be non-null when calling the per-rule methods directly; apart from doCheckAppType they
	 * switch on it without a null guard, and a switch on a null enum throws NullPointerException.
	 */
	private WorkBenchButtonEnum buttonEnum;

	private WorkBenchContext context;
	
	/**
	 * Read only by doCheckAppType, which compares it against ApplicationTypeEnum.RPT.
	 */
	private ApplicationTypeEnum applicationTypeEnum;
	
	public CheckBeforeItemClickService(WorkBenchButtonEnum buttonEnum, WorkBenchContext context, ApplicationTypeEnum applicationTypeEnum) {
		super();
		this.buttonEnum = buttonEnum;
		this.context = context;
		this.applicationTypeEnum = applicationTypeEnum;
	}
	
	/**
	 * Order matters only in that the first failing check throws and the rest are skipped; with
	 * isWorkBench true the permission, type, list, parameter, node, period and effective-org rules
	 * are not applied here.
	 */
	public void doInternalCheck(boolean isWorkBench) {
		if (!isWorkBench) {
			doExternalCheck();
		}
		// With no button there are no button-specific rules, so the click is allowed at this
		// point.
		if (buttonEnum == null) return;
		if (buttonEnum.isModifyData()) {
			doCheckECSubmitStatus();
			doCheckReportStatusController();
			doCheckTemplate();
		}
	}
	
	public void doExternalCheck(){
		// 无当前组织权限时不允许操作
		if (checkOrgMemberIsNoPerm()) {
			throw new KDBizException(ResManager.loadKDString("用户无当前组织权限。", "CheckBeforeItemClickService_0", "fi-bcm-formplugin", new Object[0]));
		}
		// The permission check above runs before this guard, so an org without permission is
		// rejected even when no button is given.
		if (buttonEnum == null) return;
		doCheckAppType();
		doCheckBlackWhiteList();
		doCheckParamController();
		doCheckOrgMergeNode();
		// 修改数据的操作校验组织读写权限
		if (buttonEnum.isModifyData()) {
			// Model managers pass here regardless of their member permissions, as
			// checkOrgMemberIsReadAndWrite returns true for them first.
			if (!checkOrgMemberIsReadAndWrite()) {
				throw new KDBizException(ResManager.loadKDString("用户无当前组织的读写权限。", "CheckBeforeItemClickService_1", "fi-bcm-formplugin", new Object[0]));
			}
			doCheckPeriodManangerStatus();
			
			// 退回操作不校验主币是否上报
			if(WorkBenchButtonEnum.BTN_STAGEBACK != buttonEnum) {
				doCheckECSubmitStatus();
			}
			
			// Runs last, after period and submission checks, and queries the merge structure and
			// the quote lock.
			doCheckEffectiveOrg();
		}
	}

	/**
	 * Only the five stage and RPA buttons are restricted; any other button matches no case and
	 * passes.
	 */
	public void doCheckAppType() {
		if (buttonEnum == null) return;
		switch (buttonEnum) {
			case BTN_STAGECOMMIT:
			case BTN_STAGEBACK:
			case BTN_RPADATAIMPORT:
			case BTN_START_RPA:
			case BTN_RPA_LOG:
				if (ApplicationTypeEnum.RPT == applicationTypeEnum) {
					throw new KDBizException(String.format(ResManager.loadKDString("%s：财务报表不可使用。", "CheckBeforeItemClickService_12", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
				}
				break;
		}
	}
	
	/**
	 * Each of the three listed buttons maps to one feature code passed to
	 * BlackListUtils.hasFeatureInCm; a true result blocks the action, and every other button
	 * leaves isBreak false.
	 */
	public void doCheckBlackWhiteList() {
		// 配置黑白名单
		boolean isBreak = false;
		switch (buttonEnum) {
			case BTN_RPADATAIMPORT:
				isBreak = BlackListUtils.hasFeatureInCm("CMMI");
				break;
			case BTN_CONVERT:
				isBreak = BlackListUtils.hasFeatureInCm("CMTra");
				break;
			case BTN_OPENEXCEL:
				isBreak = BlackListUtils.hasFeatureInCm("CMlist");
				break;
		}
		if (isBreak) {
			throw new KDBizException(String.format(ResManager.loadKDString("黑名单、白名单控制“%1$s”，无法执行%2$s。", "CheckBeforeItemClickService_9", "fi-bcm-formplugin", new Object[0]), "isSupExtMerge", buttonEnum.getText()));
		}
		
	}
	
	/**
	 * Only BTN_MERGEEXT is controlled: it is blocked when the global boolean parameter
	 * isSupExtMerge is false.
	 */
	public void doCheckParamController() {
		// 后台参数控制
		boolean isBreak = false;
		switch (buttonEnum) {
			case BTN_MERGEEXT:
				isBreak = !ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge");
				break;
		}
		if (isBreak) {
			throw new KDBizException(String.format(ResManager.loadKDString("后台参数控制“%1$s”，无法执行%2$s。", "CheckBeforeItemClickService_8", "fi-bcm-formplugin", new Object[0]), "isSupExtMerge", buttonEnum.getText()));
		}
	}

	/**
	 * A null tab means no report template is open, so there is nothing to test.
	 */
	public void doCheckTemplate() {
		ReportTabInfo tabInfo = context.getTabInfo();
		if (tabInfo == null) return;
		// 只读模板不能修改数据
		if (tabInfo.isOnlyRead() && buttonEnum.isModifyData()) {
			throw new KDBizException(String.format(ResManager.loadKDString("模板只读，无法执行%s。", "CheckBeforeItemClickService_10", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
		}
	}

	/**
	 * For example, RPA import on an org that has children throws, while extended, summary or batch
	 * summary merge on a leaf org throws; other buttons pass.
	 */
	public void doCheckOrgMergeNode() {
		IDNumberTreeNode node = context.getSelectOrgTreeNode();
		switch (buttonEnum) {
			case BTN_RPADATAIMPORT:
				if (!node.isLeaf()) {
					throw new KDBizException(String.format(ResManager.loadKDString("当前组织为合并节点，无法执行%s。", "CheckBeforeItemClickService_7", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
				}
				break;
			case BTN_MERGEEXT:
			case BTN_MERGESUM:
			case BTN_BAT_MERGESUM:
				if (node.isLeaf()) {
					throw new KDBizException(String.format(ResManager.loadKDString("当前组织为明细节点，无法执行%s。", "CheckBeforeItemClickService_6", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
				}
				break;
		}
	
	}
	public void doCheckReportStatusController() {
		ReportTabInfo tabInfo = context.getTabInfo();
		if (tabInfo == null) return;

		// Defaults to UNWEAVE so a report without an id, or whose row is not found, passes the
		// status rules below.
		ReportStatusEnum statusEnum = ReportStatusEnum.UNWEAVE;
		if (tabInfo.getReportId() != null) {
			DynamicObject object = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(tabInfo.getReportId())) });
			if (object != null) {
				statusEnum = ReportStatusEnum.getStatusEnumBy(object.getString("reportstatus"));
			}
		}
		// Editing, collecting and clearing buttons are blocked once the report is COMPLETE or
		// COMMIT; any other status passes.
		switch (buttonEnum) {
			case BTN_MERGESUM:
			case BTN_BAT_MERGESUM:
			case BTN_SAVE:
			case BTN_BATCH_SAVE:
			case BTN_DATACOLLECT:
			case BTN_BAT_DATACOLLECT:
			case BTN_ALLCLEAN:
			case BTN_BATALLCLEAN:
				if (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum) {
					throw new KDBizException(String.format(ResManager.loadKDString("报表已经编制完成或上报，无法执行%s。", "CheckBeforeItemClickService_5", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
				}
				break;
			// Deleting has two separate rules: a report without saved dimensions is blocked when
			// COMPLETE or COMMIT, and a COMMIT report is blocked further when the lock check below
			// is true.
			case BTN_DELETE:
			case BTN_BAT_DELETE:
				// 编制完成或已上报的无维度报表不能删除
				if (!tabInfo.isSaveDim() && (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum)) {
					throw new KDBizException(String.format(ResManager.loadKDString("编制完成或已上报的无维度报表，无法执行%s。", "CheckBeforeItemClickService_11", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
				}
				// 已上报后不允许状态重置
				if (ReportStatusEnum.COMMIT == statusEnum) {
	                // Asks the OLAP layer about the FIELD_LOCK measure for the model's number; a
	                // true result rejects the delete of a committed report.
	                Boolean islock = OlapServiceHelper.checkMeasure(context.getModelNum(), FacTabFieldDefEnum.FIELD_LOCK.getField());
	                if (islock) {
	                    throw new KDBizException(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
	                }
	            }
				break;
		}
	}

	/**
	 * Write permission is checked on the Entity dimension for the base org, not the selected org
	 * node.
	 */
	public boolean checkOrgMemberIsReadAndWrite(){
		if (MemberPermHelper.isModelManager(context.getModelId())) {
			return true;
		}
		return PermissionServiceImpl.getInstance(context.getModelId()).hasWritePerm(
						MemberReader.getDimensionIdByNum(context.getModelId(), "Entity"),
						context.getBaseOrg());
	}

	/**
	 * Returns true when the user has read permission on the base org; model managers always get
	 * false.
	 */
	public boolean checkOrgMemberIsOnlyRead(){
		if (MemberPermHelper.isModelManager(context.getModelId())) {
			return false;
		}
		return PermissionServiceImpl.getInstance(context.getModelId()).hasReadPerm(
						MemberReader.getDimensionIdByNum(context.getModelId(), "Entity"),
						context.getBaseOrg());
	}

	/**
	 * Model managers never count as having no permission; others are judged by hasNoPerm on the
	 * Entity dimension for the base org.
	 */
	public boolean checkOrgMemberIsNoPerm(){
		if (MemberPermHelper.isModelManager(context.getModelId())) {
			return false;
		}
		return PermissionServiceImpl.getInstance(context.getModelId()).hasNoPerm(
						MemberReader.getDimensionIdByNum(context.getModelId(), "Entity"),
						context.getBaseOrg());
	}
	
	public void doCheckEffectiveOrg() {
		FilterOrgStructParam param = new FilterOrgStructParam(context.getModelId(), context.getScenarioId(), context.getFyNum(),
				context.getPeriodId());
		Map<Long, String> filterEffectiveOrgMap = EntityVersioningUtil
				.filterEffectiveOrgByMergeStruct(param, Collections.singleton(context.getSelectOrg()));
		// The org must come back as a key of the result; an empty map or a missing key both reject
		// the click.
		if (MapUtils.isEmpty(filterEffectiveOrgMap) || !filterEffectiveOrgMap.containsKey(context.getSelectOrg())) {
			throw new KDBizException(ResManager.loadKDString("当前组织不是有效组织，无法进行操作。", "CheckBeforeItemClickService_4",
					"fi-bcm-formplugin", new Object[] {}));
		}
		
		// 版本化情景下，组织被引用锁定时不允许执行
		boolean isLocked = MergeControlHelper.isQuoteLocked(context.getModelId(), context.getScenarioId(),
				context.getFyId(), context.getPeriodId(), context.getSelectOrg());
		// Even an effective org is blocked while MergeControlHelper reports it quote-locked for
		// this scenario, year and period.
		if (isLocked) {
			throw new KDBizException(String.format(ResManager
					.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。", "ReportListPlugin_73", "fi-bcm-formplugin", new Object[0]),
					buttonEnum.getText()));
		}
	}

	/**
	 * 检查当前组织是否可用（数据状态：期间管理启用关闭设置的状态）
	 */
	public void doCheckPeriodManangerStatus() {
		IDNumberTreeNode treeNode = context.getSelectOrgTreeNode();
		// The period rule applies only when model parameter CM012 is on; the org's data status is
		// looked up by its number.
		if (ConfigServiceHelper.getBoolParam(context.getModelId(), "CM012")
				&& !PeriodSettingHelper
						.checkPeriodStatus(context.getModelId(), treeNode.getNumber(), context.getScenarioId(), context.getFyId(),
								context.getPeriodId(), "datastatus")) {
			throw new KDBizException(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16", "fi-bcm-formplugin", new Object[] {}));
		}
	}

	/**
	 * 检查当前核心组织所选币别类型和当前组织数据状态
	 */
	public void doCheckECSubmitStatus() {
		IDNumberTreeNode node = context.getCurrencyTreeNode();
		// NotFoundTreeNode means the model has no currency dimension, so no currency-flow rule
		// applies.
		if (node == IDNumberTreeNode.NotFoundTreeNode) {
			// 无币别维度，不执行
			return;
		}
		IDNumberTreeNode treeNode = context.getSelectOrgTreeNode();
		String number = node.getNumber();
		String orgCurrency = treeNode.getCurrency();
		if (orgCurrency == null) {
			// 组织无币别属性，不执行
			return;
		}
		
		// Parent is read now but used only in step 3, to match the parent's currency.
		IDNumberTreeNode parentTreeNode = treeNode.getParent();
		McStatus mcStatus = null;
		String tmpNum = "";
		if (context.getTabInfo() != null) {
			tmpNum = ModelDataProvider.getTemplateModel(context.getTabInfo().getTemplateId()).getNumber();
		}
		// Template numbers map to a stage id, and the table maps org number and currency to the
		// stage ids already committed or archived.
		Map<String, Long> tmpNum2Stages = ReportServiceHelper.getTmpDisStages(context.getModelId(), context.getScenarioId(), Sets.newHashSet(tmpNum));
		Table<String, String, Set<Long>> org2CY2stageIds = ReportServiceHelper.getCommitOrAchiveStages(context.getModelId(), context.getScenarioId(),
				context.getFyId(), context.getPeriodId(), Sets.newHashSet(context.getSelectOrgTreeNode().getNumber()));
		// 1. 币别为DC/EC时，换算为实际币别
		if ("DC".equals(number) || "EC".equals(number)) {
			// With a report process set, DC or EC is converted to a real currency for the org; a
			// blank result keeps DC or EC unchanged. Example: EC chosen with an empty process and
			// an org currency of CNY makes number CNY, so step 2 runs.
			if (StringUtils.isNotEmpty(context.getProcess())) {
				Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(context.getModelId(), 
						context.getSelectOrg(), context.getProcess(), number, context.getFyId(), context.getPeriodId());
				if (StringUtils.isNotEmpty(pair.p2)){
					// 获取到的币别非空时替换
					number = pair.p2;
				}
			} else {
				// 报表过程为空时按组织币别处理
				number = orgCurrency;
			}
		}
		// 2. 下拉框选择当前组织币别
		if (orgCurrency.equals(number)) {
			// 前端无缓存，每次获取mccurstatus，保证数据更新
			 mcStatus = DataFlowControlStatusAccess.getMcStatus(context.getModelId(), context.getSelectOrg(), context.getScenarioId(),
					 context.getFyId(), context.getPeriodId());
			// Submission of the default-currency flow blocks every modifying button for this org
			// and period.
			if (mcStatus.getFlow().isSubmit()) {
				throw new KDBizException(String.format(ResManager
						.loadKDString("当前组织报表的智能合并默认币流程已提交，不能执行%s。", "CheckBeforeItemClickService_2", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
			}
			
			Set<Long> stageIds = org2CY2stageIds.get(context.getSelectOrgTreeNode().getNumber(), orgCurrency);
			if (stageIds != null && tmpNum2Stages.get(tmpNum) != null) {
				// Locked when any committed or archived stage for the org and its currency equals
				// any stage id in tmpNum2Stages.
				boolean isStageDataLock = stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
				// The stage row is loaded only to put its number into the error message.
				DynamicObject obj = StageServiceHelper.getStageById(tmpNum2Stages.get(tmpNum));
				if (isStageDataLock) {
					throw new KDBizException(String.format(ResManager.loadKDString("当前组织报表的智能合并%1$s阶段已提交，不能执行%2$s。", "CheckBeforeItemClickService_13", "fi-bcm-formplugin", new Object[0]), obj.getString("number"), buttonEnum.getText()));
				}
			}
		}
		// 3. 下拉框选择当前父组织币别
		if (parentTreeNode != IDNumberTreeNode.NotFoundTreeNode && StringUtils.isNotEmpty(parentTreeNode.getCurrency())) {
			// Step 3 runs independently of step 2, so when org and parent share a currency both
			// flows are checked.
			String parentCurrencyNum = parentTreeNode.getCurrency();
			if (parentCurrencyNum.equals(number)) {
				// Reuses the status fetched in step 2 when that step ran, so the status is read at
				// most once.
				if (mcStatus == null) {
					mcStatus = DataFlowControlStatusAccess.getMcStatus(context.getModelId(), context.getSelectOrg(), context.getScenarioId(),
							context.getFyId(), context.getPeriodId());
				}
				// Here the translated-currency flow decides, not the default flow tested in step
				// 2.
				if (mcStatus.getPcFlow().isSubmit()) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("当前组织报表的智能合并折算币流程已提交，不能执行%s。", "CheckBeforeItemClickService_3", "fi-bcm-formplugin", new Object[0]),
							buttonEnum.getText()));
				}
				
				Set<Long> stageIds = org2CY2stageIds.get(context.getSelectOrgTreeNode().getNumber(), orgCurrency);
				if (stageIds != null && tmpNum2Stages.get(tmpNum) != null) {
					boolean isStageDataLock = stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
					DynamicObject obj = StageServiceHelper.getStageById(tmpNum2Stages.get(tmpNum));
					if (isStageDataLock) {
						throw new KDBizException(String.format(ResManager.loadKDString("当前组织报表的智能合并%1$s阶段已提交，不能执行%2$s。", "CheckBeforeItemClickService_13", "fi-bcm-formplugin", new Object[0]), obj.getString("number"), buttonEnum.getText()));
					}
				}
			}
		}
	}

}
