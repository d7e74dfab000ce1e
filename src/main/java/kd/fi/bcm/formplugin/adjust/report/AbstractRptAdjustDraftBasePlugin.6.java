package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * Base plugin for report adjustment draft pages. It checks actions before they run, builds the
 * operation context, locks or unlocks the sheet by status and handles confirm-dialog callbacks.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin  implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener , IAfterEventHandle{
	/**
	 * Status codes that lock the whole sheet in lockAuditedSheet, along with "3", "4" and "5".
	 */
	protected static final List<String> interseq = Arrays.asList("a","b","c","d","e","f","g","h","i");
	
	/**
	 * Returns false after showing a tip when the action must not run. With no adjust model every
	 * action is allowed.
	 */
	boolean beforeActionCheck(String key,OperationResult operationResult) {
		
		if(getAdjustModel() == null ) {
			return true;
		}
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		if(!"btn_refresh_style".equals(key)
				&&!isAddNew()
				&& !isExist) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。", "AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		
		// Past the previous check, a missing record means a new unsaved entry (or the
		// refresh-style key). Linkage needs a saved id.
		if(!isExist && ("btn_createlinkage".equals(key)|| "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。", "AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// 生成/刷新/追平联动分录前，对联动分录的所有状态以及新分录是否做过修改进行判断。
		if("btn_createlinkage".equals(key)|| "btn_createlinkage2".equals(key)) {
			if(checkLinkPageStatus(RptAdjustStatusEnum.COMMIT) || checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。", "AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if(isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if("btn_adddiffentry".equals(key)) { //生成追平分录先判断当前分录是否已经做过修改
			if(isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * For a linkage header, its own status is compared. For any other entry with a nonzero
	 * linkagelinksource, the source entry's status is used. A source row that cannot be found
	 * gives false.
	 */
	public boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		
		boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		
		long sourceAdjustId = adjust.getLong("linkagelinksource"); // 对应的源分录id
		
		// Under isCM017, an entry without a source entry counts as not matching, and its own
		// status is not checked.
		if(sourceAdjustId == 0 && isCM017()) { // 源分录为空
			return false;
		}
		
		if (!isLinkageHeader && sourceAdjustId != 0) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		
		
		// Only the status field is compared, so the reduced column set queried above is enough.
		return adjust != null && adjust.getString("status").equals(status.status());
	}
	
	@Override
	public AdjustOperationContext getCtx() {
		long sceneId = getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
		long yearId = getFormCustomParam("op_year", getAdjustModel().getYearId());
		long periodId = getFormCustomParam("op_period", getAdjustModel().getPeriodId());
		
		// The scenario, year and period ids are set after super.getCtx(), so they replace whatever
		// the parent context holds.
		AdjustOperationContext ctx = super.getCtx();
		// The cslscheme custom parameter must be a Long or absent. Any other type throws
		// ClassCastException here.
		ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
		ctx.setScenarioId(sceneId);
		ctx.setFyId(yearId);
		ctx.setPeriodId(periodId);
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
		ctx.addUserObject("isRADJ", getAdjustModel().isRADJ());
		ctx.addUserObject("process", getAdjustModel().getProcess());
		ctx.addUserObject("isIgnoreOrgStruct", getAdjustModel().isIgnoreOrgStruct());
		// Template pages never pass base-accessible as true.
		ctx.addUserObject("isbaseaccessible", !isAdjustTemplatePage() && getAdjustModel().isBaseAccessible());
		return ctx;
	}
	

	protected boolean isCommonAdjust() {
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}
	

	/**
	 * isKeepModified is passed through to LinkageMappingService. The confirm callback always calls
	 * this with true. Common adjustments return before any linkage work.
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		
		if(isCommonAdjust()) return; // 普通调整分录不需要进行联动
		
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), model.getYearId(),
				model.getScenarioId(), model.getPeriodId(), Sets.newHashSet(model.getId()), isKeepModified);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		//重置修改状态
		model.setModifyStatus("0");
		// Records the linkage entry produced for this source, or 0 when the collector mapped none.
		model.setLinkagelinksourceId((Long) linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));
		if(!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。",
					"AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin", new Object[0]), 5000);
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("执行生成联动分录完成。", "AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin", new Object[0]));
		}
		
		// Caching after the model changes keeps the page cache in step with the reset modify
		// status and the new linkage id.
		cacheAdjustModel(model);// 更新adjust数据
		if(isLinkPage()) {
			// 如果当前界面是联动分录界面执行刷新页面
			refreshSpreadData();
		}
		
		//增加操作日志  生成联动分录
		writeMultiLangLog(new OpNameMultiLangEnumBridge("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30",
				"fi-bcm-formplugin", "Generate linkage entries"),
				new OPDescMultiLangEnumBridge("执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46",
						"fi-bcm-formplugin"));
	}
	
	public void refreshSpreadData() {
		boolean exists = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		if(!exists) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
					"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		// The client sheet and the cached spread model are cleared, and spread is nulled, before
		// rebuilding. This way buildSpreadData works from the reloaded status, spreadjson and
		// data.
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;
		QFilter qfilter = new QFilter("model","=", this.getModelId());
		qfilter.and(new QFilter("id", "=",getAdjustModel().getId()));
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data", new QFilter[] {qfilter});
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
	
		buildSpreadData();
		setModifyStatus(false);
		getPageCache().remove("sortFlag");
	
		cacheAdjustModel(adjust);
	}
	
	
	/**
	 * 清除分组
	 */
	public void clearGroupNum(List<Integer> list) {
		// Row 0 is the header row and is never cleared. Each cell is cleared both in the
		// server-side sheet and on the client, then the spread model is cached. An empty list
		// still sends an empty update and shows success.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
		for (int i : list) {
			if(i == 0) continue;
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
			
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin",
				new Object[0]));
	}
	
	/**
	 * 获取当前电子表格分组列中最大的分组值（格式为"G1、G2..."）加一，作为下一个分组号
	 * 
	 * @return 当前最大分组值加一
	 */
	public int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");

		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}

		return maxGroupNum+1;
	}
	
	/**
	 * 判断当前行是否可以执行计算
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		return true;
	}
	
	/**
	 * 返回后处理
	 */
	protected void afterBack() {
	}
	/**
	 * 审核后处理
	 */
	protected void afterRatify()
	{

	}
	
	protected void lockAuditedSheet() {	
		hideContextMenuItems();
		if (getAdjustModel() != null
				&& RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))
			SpreadClientInvoker.invokeLockSheetMethod(
					getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			// Statuses 3, 4, 5 and the interseq codes lock the whole sheet. Otherwise the sheet is
			// unlocked only with operation permission, and row 0 is then relocked as the header.
			if ("3".equals(status) || "4".equals(status) || "5".equals(status) || interseq.contains(status)) {
				SpreadClientInvoker.invokeLockSheetMethod(
						getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else {
				if (getOperationPerm()) {
					SpreadClientInvoker.invokeUnLockSheetMethod(
							getClientViewProxy(), "adjustreport",
							Collections.singletonList(getEffectiveSheet().getSheetName()));
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
							getEffectiveSheet().getMaxColumnCount());
				} else {
					hideContextMenuItems();
				}
			}
		}

		// Runs for every status, so the currency column and header lock are reapplied after any
		// unlock above.
		restAjustLockCell();
	}

	protected void restAjustLockCell() {
		Map<String,Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		// Under the RAdj process the currency column stays editable.
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
			// 锁定货币列（RAdj下货币列允许修改）
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		}
		// 锁定表头
		getAdjustSheetHandler().setCellLock(0, 1, 0, getEffectiveSheet().getMaxColumnCount());
	}
	
	/**
	 * Returns the mutex result's p2 text when present. It returns null when the number is empty or
	 * p2 is null.
	 */
	protected String isMutexLocked() {
		String number = getModel().getValue("number").toString();
		if (StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());

			if (mutexPair.p2 != null) {
				return (String) mutexPair.p2;
			}
		}
		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	/**
	 * Both conditions are needed: read-write data permission, and the OperationPermControl flag
	 * set to "1". An unset flag means no operation permission.
	 */
	public boolean getOperationPerm() {
		return PermEnum.READWRITE.getValue() == getDataPerm()
				&& "1".equals(getPageCache().get("OperationPermControl"));
	}

	public void setDataPerm(int dataPerm) {
		getPageCache().put("DataPermControl", Integer.toString(dataPerm));
	}

	public int getDataPerm() {
		String dataPerm = getPageCache().get("DataPermControl");
		// An unset value defaults to read-write.
		return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("save_comfirm".equals(callBackId)) {
			// Yes saves and marks the window closable. Any other answer drops the modified flag so
			// the close does not prompt again.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				getPageCache().put("canCloseWindow", "true");
				spreadValidate("btn_save");
				invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				cacheTrueOrFalseFlag("close_window", false);
			} else {
				setModifyStatus(false);
				getView().close();
			}
		} else if ("action_spilt_save".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				getSpreadJsonForActionSave();
			} else {
				getPageCache().remove("saveStatus");
				getPageCache().remove("isSuccess");
			}
		} else if ("action_spilt_audit".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
				// The entry is split by belonging org only after the automatic audit has run.
				AdjustOperationHelper.spiltAdjustEntryByBelongOrg(getAdjustModel().getModelId(), getAdjustModel().getId());
			}
		} else if ("action_back".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				long id = getAdjustModel().getId();
				// Sending back deletes entries that extend this one and are still in status 1 or
				// 0. Entries in other statuses are kept.
				QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1","0"))).toArray();
				DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
				if (query.size() > 0) {
					Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
					OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array,
							OperateOption.create());
				}
			}
			getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[] {}));
		} else if ("rebuildlinkage_createlinkage".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				doRebuildLinkage(true);
			}
		}
	}
	
	/**
	 * Returns null and adds an error to operationResult when the entry has no data rows. Otherwise
	 * it returns the rows' ids.
	 */
	public List<DynamicObject> beforeStatusOperation(OperationResult operationResult, Long adjustId) {
		DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query("bcm_rptadjustdata",
				"id", new QFilter[] { new QFilter("adjust.id", "=", adjustId)});				
		if (rptAdjustDatas.size() == 0) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setMessage(ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。",
					"AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
			return null;
		}
		return rptAdjustDatas;
	}
}
