package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Form plugin for the draft-style report adjustment page: dispatches toolbar buttons for save,
 * workflow, linkage, grouping and balance checks on the "adjustreport" spread.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {


	protected void doItemClickBody(ItemClickEvent evt) {

		String key = evt.getItemKey();

		OperationResult operationResult = new OperationResult();
		// A failed pre-check always stops the action, but a message is shown only when the check
		// recorded errors; otherwise the click is dropped silently.
		if (!beforeActionCheck(key, operationResult)) {
			if (!operationResult.getAllErrorInfo().isEmpty()) {
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
			}
			return;
		}

		if ("btn_tempsave".equals(key)) {
			// Multi-currency entries save directly. Otherwise the client is asked for the spread
			// JSON, and the temp save runs later in "actionTempSave" when the client calls back
			// through "invokeAction".
			if (isMultiCurrencySave()) {
				invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
			}
			else {
				Map<String, String> params = new HashMap<>(16);
				params.put("callback", "invokeAction");
				params.put("invokemethod", "actionTempSave");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
			}
		}
		else if ("btn_save".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
			cacheAdjustModel(adjust);
		}
		else if ("btn_submit".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
		}
		else if ("btn_audit".equals(key)) {

			// With the model's "CM046" parameter on, audit goes through the auto-audit operation,
			// and unsaved edits block it first.
			if (ConfigServiceHelper.getBoolParam(Long.valueOf(getAdjustModel().getModelId()), "CM046")) {
				if (isModifyStatus()) {
					this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// A single-entity entry spanning several organisations needs confirmation first;
				// the audit itself then runs from the "action_spilt_audit" confirm callback.
				if (getAdjustModel().isBaseAccessible() && isMutiBelongOrgAdjust()) {
					this.getView().showConfirm(
							ResManager.loadKDString("当前单体分录有多个组织，一键审核后会按组织拆单，是否确认操作？", "AbstractRptAdjustDraftBasePlugin_137", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_spilt_audit", this));
				}
				else {
					flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
				}
			}
			else {
				flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
			}
		}
		else if ("btn_back".equals(key)) {
			long id = getAdjustModel().getId();

			DynamicObject one = this.getRptAdjustById(id);
			if (one != null) {
				// Scenario, year and period come from the form's custom parameters when present
				// and fall back to the adjustment model's own values.
				long scene = this.getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
				long year = this.getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
				long period = this.getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
				AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);

				AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
				adSubOp.setOpenMutex(false);
				adSubOp.excute();
				operationResult = adSubOp.getOperationResult();
				// Only on success is the cached model moved to BACK with the caller as call-back
				// user, and the sheet relocked.
				if (operationResult.isSuccess()) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					cacheAdjustModel(adjust);
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getNameMultiLangBridge(), true);
					setDisplayContent(RptAdjustStatusEnum.BACK.text());
					lockAuditedSheet();
					afterBack();
					this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
				}
				else {
					// The error text is the result message (empty when null) plus only the first
					// error entry.
					String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
					if (!operationResult.getAllErrorInfo().isEmpty()) {
						error += ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
					}
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getNameMultiLangBridge(), false);
					this.getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[0]).concat(error));
				}
			}
		}
		else if ("btn_export".equals(key)) {
			Map<String, Object> map = new HashMap<>(16);
			String name = getAdjustModel().getName();
			if (StringUtils.isEmpty(name)) {
				name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[0]);
			}
			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
			SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "adjustreport", map);
			writeOperationLogForConsole(new OpNameMultiLangEnumBridge("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", "export"), true);
		}
		else if ("btn_viewlinkage".equals(key)) {
			actionViewLinkage();
		}
		else if ("btn_viewadjust".equals(key)) {
			actionViewSourcePage();
		}
		else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
			// With no existing linkage outside a linkage page, linkage is built directly.
			// Otherwise a modal confirm opens, and its close is handled under
			// "confirm_creatlinkage".
			if (!isLinkPage() && !hasLinkage()) {
				doRebuildLinkage(false);
				return;
			}

			FormShowParameter parameter = new FormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
			parameter.setFormId("bcm_confirm_creatlinkage");
			parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		}
		else if ("btn_group".equals(key)) {
			//得到选中的行，并排除掉空行以及标题行
			List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex))
					.collect(Collectors.toList());
			if (rowList.size() > 0) {
				//获取最大组号
				int groupMaxNum = getMaxGroupNum();
				Map<String, Integer> indexmap = createOrGetIndexMap();
				//组号列号
				int groupCol = indexmap.get("groupnum");
				Sheet sheet = getEffectiveSheet();
				List<Map<String, Object>> cellValues = new ArrayList<>(10);
				setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
				cacheSpreadModel();
				// Marking the page modified makes a later one-click audit ask for a save first.
				setModifyStatus(true);
				this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
			}
			else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
			}

		}
		//自动分组
		else if ("btn_autogroup".equals(key)) {
			boolean setSeq = setSeq();
			if (setSeq) {
				List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
				boolean isSuccess = this.checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
				if (isSuccess) {
					getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[0]));
				}

			}

			// The page is marked modified even when sequencing fails, and collected errors are
			// still shown.
			setModifyStatus(true);
			//处理错误信息
			this.afterCollectError();

		}
		else if ("btn_cleargroup".equals(key)) { //清理选中行的组号
			List<Integer> list = getSelectRows();
			clearGroupNum(list);
			setModifyStatus(true);
		}
		else if ("btn_clearallgroup".equals(key)) {//清除全部的组号
			// Row 0 is the title row, so clearing starts at row 1.
			List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
			for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
				list.add(i);
			}
			clearGroupNum(list);
			setModifyStatus(true);
		}
		else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || "btn_continue_to_normal".equals(key)) { //切换分录类型
			changeJournalType(key);
		}
		else if ("btn_checkbalance".equals(key)) {//分录平衡检查
			//检查当前模版的借贷平衡是按数据的整体借贷平衡还是按每组分录借贷平衡

			BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(this.getModel().getValue("balancetype").toString()));

			AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
			Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap = adjustBalanceCheckService.checkAdjustBalance(
					isMultiCurrencySave(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
			List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);
			if (infos.isEmpty()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97",
						"fi-bcm-formplugin", new Object[0]));
			}
			else {
				String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
				ShowOperationMsgUtil.showOperationResultMulti(infos, msg, this.getView(), msg);
			}
		}
		else if ("btn_delete_link".equals(key)) {//删除联动分录
			// Deleting linkage requires the delete permission of the adjustment list.
			checkPerm("btn_delete", "bcm_rptadjust_list");
			long scene = this.getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
			long year = this.getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
			long period = this.getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
			AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);

			List<Long> adjustIdList = new ArrayList<>(10);
			adjustIdList.add(getAdjustModel().getId());

			// 处理操作
			AdjRecordLog adjRecordLog = AdjustOperTaskSchedulePlan.dispatchOperTaskSync(ctx, AdjustOperTypeEnum.DELETE_LINK_OPERATION,
					adjustIdList,
					Maps.newHashMap(), null);
			OperationResult result = adjRecordLog.toOperationResult();
			ShowOperationMsgUtil.showOperationResultMulti(result, ResManager.loadKDString("删除联动分录", "AbstractRptAdjustDraftBasePlugin_124", "fi-bcm-formplugin", new Object[0]),
					this.getView(), null);
		}

	}

	/**
	 * True only when an "Entity" column exists, the entry is RADJ, and the real effect rows hold
	 * more than one distinct valid member id. For example, ids 101, 101 and 205 give two, so true;
	 * invalid ids are ignored.
	 */
	public boolean isMutiBelongOrgAdjust() {

		Integer entityIndex = createOrGetIndexMap().get("Entity");
		return entityIndex != null && this.getAdjustModel().isRADJ() && getRealEffectRows().stream().map(row -> this.getEffectiveSheet().getCell(row, entityIndex).getUserObject("membid"))
				.filter(LongUtil::isvalidLong).distinct().count() > 1;
	}

	/**
	 * Runs one workflow step on the current adjustment and mirrors the outcome into the cached
	 * model and view. If the record is not found, nothing runs except the final spread handling.
	 */
	public void flowStatusOperation(final AdjustOperTypeEnum operTypeEnum, final RptAdjustStatusEnum statusEnum, final boolean isCancelOpertaion) {
		long id = getAdjustModel().getId();
		DynamicObject one = this.getRptAdjustById(id);
		if (one != null) {
			long scene = this.getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
			long year = this.getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
			long period = this.getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
			AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);

			// Auto-audit always uses its own operation, whatever the cancel flag says.
			AdjustFlowOperation adSubOp = (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum)
					? new AdjustAutoAuditOperation(ctx, Collections.singletonList(id))
					: (isCancelOpertaion) ? new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), operTypeEnum)
					: new AdjustFlowOperation(ctx, Collections.singletonList(id), operTypeEnum);
			((AdjustFlowOperation) adSubOp).setCheckMutiBelongOrg(false);
			adSubOp.excute();

			OperationResult operationResult1 = adSubOp.getOperationResult();

			// Success requires both a success flag and an empty error list.
			if (operationResult1.isSuccess() && operationResult1.getAllErrorInfo().size() <= 0) {
				// This text is the default; the audit, cancel-submit and cancel-ratify branches
				// overwrite it with their target status. Ratify and back leave the model status
				// unchanged here.
				setDisplayContent(statusEnum.text());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION || operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				}
				else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				}
				else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				}
				else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {  //撤回

					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				}
				else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) { //撤销批准

					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}

				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getNameMultiLangBridge(), true);
				lockAuditedSheet();
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38", "fi-bcm-formplugin", new Object[0]), statusEnum.text()));
			}
			else {
				// Failures go to the error catcher under row -1 as a heading, the first error
				// entry and the overall message, instead of a notification.
				this.getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39", "fi-bcm-formplugin", new Object[0]), operTypeEnum.getName()));
				if (!operationResult1.getAllErrorInfo().isEmpty()) {
					this.getErrorCatcher().collectErrorMsg(-1, ((OperateErrorInfo) operationResult1.getAllErrorInfo().get(0)).getMessage());
				}
				this.getErrorCatcher().collectErrorMsg(-1, operationResult1.getMessage());
				writeOperationLogForConsole(operTypeEnum.getNameMultiLangBridge(), false);

			}
		}

		// Runs on every path, including a missing record and a failed operation.
		doAfterSpreadEventHandle();

	}


	protected List<Integer> getEffectRows() {
		String cache = getPageCache().get("effectRow");
		// With nothing cached, an empty list is returned rather than deserializing.
		if (StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		return (List<Integer>) deSerializedBytes(cache);
	}

}
