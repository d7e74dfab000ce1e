package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Toolbar handler for the offset adjustment page. Every branch keys off the clicked item key, and
 * unknown keys fall through with no action.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Cell marks are cleared on every click, before any branch runs.
		clearCellMark();
		
		String key = evt.getItemKey();
		
		if ("btn_spiltscrean".equals(key)) {
			if (isSpiltScreanModel()) {
				getView().showTipNotification(ResManager.loadKDString("分屏模式已经开启，请勿重复打开。", "RptAdjustOffsetPlugin_63",
						"fi-bcm-formplugin"));
			} else {
				Map<String, String> map = getPagePool(getPageCache());
				// The bottom split-screen page is found by its form id among the cached pages.
				// Only the first match is used.
				Optional<String> pageIdOp = map.entrySet().stream()
						.filter(p -> StringUtil.equals(p.getValue(), "bcm_adjustoffset_bottom")).map(Map.Entry::getKey).findFirst();
				boolean isShowEntryPage = false;
				if (pageIdOp.isPresent()) {
					IFormView bottomView = getView().getView(pageIdOp.get());
					if (bottomView != null) {
						FormViewPluginProxy proxy = (FormViewPluginProxy) bottomView
								.getService(FormViewPluginProxy.class);
						Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream()
								.filter(plugin -> plugin instanceof RptAdjustOffsetTemplatePlugin).findFirst();
						if (pluginOp.isPresent()) {
							RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin) pluginOp.get();
							// If the bottom template still holds report data not yet turned into
							// entries, the user is asked to generate entries ("addEntry_comfirm")
							// instead. In that case the split screen is not opened here.
							if (plugin.needUpdateListToMainPage()) {
								isShowEntryPage = true;
								getView().showConfirm(
										ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1",
												"fi-bcm-formplugin"),
										MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
							}
						}
					}
				}
				if (!isShowEntryPage) {
					showSpiltScreanView();
				}
				
			}
		} else if ("btn_last".equals(key) || "btn_next".equals(key)) {

			// An absent or empty "showAdjustList" yields an empty list, so navigation then returns
			// without a message.
			List<Long> adjustList = getShowAdjustList();
			int nowIndex = -1;
			// The loop does not break, so if an id occurs twice, the last position wins.
			for (int i = 0; i < adjustList.size(); i++) {
				if (getAdjustModel().getId() == adjustList.get(i).longValue()) {
					nowIndex = i;
				}
			}
			// The current adjustment is not in the list, for example when the list is empty, so
			// there is nothing to step from.
			if (nowIndex == -1) {
				return;
			}
			if ("btn_last".equals(key)) {

				// 上一条
				if (nowIndex == 0) {
					getErrorCatcher().collectMsg(-1,
							ResManager.loadKDString("当前已经是第一条,无法执行上一条操作。", "RptAdjustOffsetPlugin_67",
									"fi-bcm-formplugin"));
					return;
				}
				nowIndex--;
			} else if ("btn_next".equals(key)) {
				// 下一条
				if (nowIndex == adjustList.size() - 1) {
					getErrorCatcher().collectMsg(-1,
							ResManager.loadKDString("当前已经是最后一条，无法执行下一条操作。", "RptAdjustOffsetPlugin_68",
									"fi-bcm-formplugin"));
					return;
				}
				nowIndex++;
			}

			// With no pending edits, the target is loaded at once. The show parameters are
			// rewritten and cached before refresh(), so they describe the newly loaded adjustment.
			if (!isModifyStatus()) {
				adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustList.get(nowIndex).longValue());
				// sourceType is held as a string, so the enum value is turned into a string before
				// comparing.
				getView().getFormShowParameter().setCustomParam("isLinkPage",
						(ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
				getView().getFormShowParameter().setCustomParam("maxgroup",
						AdjustModelUtil.getMaxGroupIndex(getAdjustModel().getId()));
				getView().getFormShowParameter().setCustomParam("process", getAdjustModel().getProcess());
				getView().getFormShowParameter().setCustomParam("selectOrgId",
						Long.toString(getAdjustModel().getMergeId()));
				getView().getFormShowParameter().setCustomParam("templatecatalog",
						getAdjustModel().getTemplatecatalog());
				getView().getFormShowParameter().setCustomParam("bussinessType",getAdjustModel().getBussnesstype());
				getView().getFormShowParameter().setCustomParam("isRADJ", getAdjustModel().isRADJ());
				getView().getFormShowParameter().setCustomParam("scenarioId", getAdjustModel().getScenarioId());
				getView().getFormShowParameter().setCustomParam("yearId", getAdjustModel().getYearId());
				getView().getFormShowParameter().setCustomParam("perioId", getAdjustModel().getPeriodId());
				getView().cacheFormShowParameter();
				refresh();
			} else {
				// The callback key carries the target id, for example "refreshSpreadData_1001", so
				// the confirm handler knows which adjustment to load.
				getView().showConfirm(
						ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10",
								"fi-bcm-formplugin"),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("refreshSpreadData_" + adjustList.get(nowIndex), this));
			}
		} else if ("btn_addentry".equalsIgnoreCase(key)) {
			// 添加分录
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
			sendMsg(getView(), com);
		} else if ("btn_inputmode".equalsIgnoreCase(key)) {
			// This toggles between the two modes. From "summoney" it goes to "debit", and any
			// other value goes to "summoney". The caption then names the mode the button switches
			// to next.
			String inputMode = getModel().getValue("inputmode").toString();
			Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
			if ("summoney".equals(inputMode)) {
				setInputMode(false);
				getModel().setValue("inputmode", "debit");
				captionInfo2.put("text", new LocaleString(
						ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin")));
			} else {
				setInputMode(true);
				getModel().setValue("inputmode", "summoney");
				captionInfo2.put("text", new LocaleString(
						ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin")));
			}
			getView().updateControlMetadata("btn_inputmode", captionInfo2);
			setColumnVisble();
		} else if ("btn_showcalcount".equals(key) || "btn_showsamecolmun".equals(key)) {
			switchHoverBtn(key);
		} else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
			// After back, audit or ratify, money, visibility and columns are reset here. The
			// bottom entry page is told to refresh through the web socket.
			resetMoney();
			setVisible();
			setColumnVisble();
			CommandParam refreshCom = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "refresh");
			AdjustWebSocketCommandProcessor.sendCommandParam(refreshCom.getReceiver(), refreshCom.getReceiver(),
					getSpiltScreanPageId(), getSpiltScreanPageId(), refreshCom);
		} else if ("btn_sharesetting".equals(key)) {
			openShareSettingPage();
		} else if ("btn_shareentrysearch".equals(key)) {
			openShareSearchPage();
		} else if ("btn_saveastmp".equals(key)) {
			// 保存为模板
			BaseShowParameter bs = new BaseShowParameter();
			bs.setFormId("bcm_adjusttemplate");
			bs.setCustomParam("KEY_MODEL_ID", getModelId());
			bs.setCustomParam("bussnesstype", getModel().getValue("bussnesstype"));
			bs.setCustomParam("balancetype", getModel().getValue("balancetype"));
			bs.setCustomParam("journaltype", getModel().getValue("journaltype"));
			bs.setCustomParam("templatecatalog", getAdjustModel().getTemplatecatalog());
			bs.setCustomParam("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
			bs.getOpenStyle().setShowType(ShowType.Modal);
			bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
			getView().showForm(bs);
		} else if ("btn_adddiffentry".equals(key)) {
			// Unsaved changes must be confirmed for saving ("save_comfirm_adddiffentry") before
			// entries are brought in.
			if(isModifyStatus()) {
				getView().showConfirm(ResManager.loadKDString("分录已变更，是否保存？","RptAdjustOffsetPlugin_7","fi-bcm-formplugin"),MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
			}else{
			//代入分录
			adddiffentry() ; 
			}
		} else if ("btn_showmorecurrency".equals(key)){
			Map<String, Object> captionInfo = new HashMap<String, Object>(16);
			// "1" means other currencies are shown. Any other value, including an absent one,
			// counts as hidden, so the first click shows them.
			if("1".equals(getPageCache().get("showMoreCurrencyValue"))){
				getPageCache().put("showMoreCurrencyValue", "0");
				captionInfo.put("text", new LocaleString(
						ResManager.loadKDString("显示其他币种", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin")));
			}	
			else{
				getPageCache().put("showMoreCurrencyValue", "1");
				captionInfo.put("text", new LocaleString(
						ResManager.loadKDString("隐藏其他币种", "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin")));
			}
			getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
			 setColumnVisble();
		} else if ("btn_layout".equals(key)){
			openDimSettingPage();
		} else if("dcsort".equals(key)){
			showSortDc(true);
		} else if("cdsort".equals(key)){
			showSortDc(false);
		}else if("btn_set_style".equals(key)){
			showSetStyle();
		} else if ("btn_refresh_style".equals(key)) {
			//刷新
			if (!isModifyStatus()) {
				refresh();
				return;
			}
			getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10",
					"fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("refreshSpreadData", this));	
		} else if ("btn_viewcheckrecord".equals(key)) {
			openCheckDetailPage();
		}  else if ("btn_checkTarLinkRepeat".equals(key)) {
			// hideLoading sits in finally, so a failing check still removes the loading mask.
			try {
				getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12",
						"fi-bcm-formplugin"));
				AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(
						getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
						getAdjustModel().getPeriodId(), Collections.singletonList(getAdjustModel().getId()));
				tarLinkCheckService.excute();
				OperationResult result = tarLinkCheckService.getOperationResult();
				ShowOperationMsgUtil.showOperationResultMulti(result, "", getView(), null);
			} finally {
				getView().hideLoading();
			}
		}else if("btn_recollectdata".equals(key)) {
			// The flag feeds the operation log. The log is written in finally for both success and
			// failure.
			boolean flag = true ;
			try {
				getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13",
						"fi-bcm-formplugin"));
				recollectdata();
				getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin"));
			}catch(Exception e) {
				flag = false ;
				getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin",  new Object[]{e.getMessage()}));
			}finally {
				getView().hideLoading();
				writeOperationLogForConsole(new OpNameMultiLangEnumBridge("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin","recollectdata"), flag);
			}
		} else if("btn_attachment".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_adjustattchemt");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("pkId", getAdjustModel().getId());
			this.getView().showForm(showParameter);
		} else if ("btn_copy".equals(key)) {
			// Copy is refused while there are unsaved edits, because the copy is made from the
			// saved adjustment.
			if(isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43",
						"fi-bcm-formplugin"));
				return;
			}
			openNewAdjustPageAfterCopy();
		}

	}

	/**
	 * Reloads the page from the stored adjustment. If the adjustment does not exist, it stops with
	 * a tip and leaves the page and modify status as they are.
	 */
	public void refresh() {
		if(!isExist()) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。", "AbstractRptAdjustDraftBasePlugin_47",
					"fi-bcm-formplugin"));
			return ;
		}
		clearSpreadModel();
		//刷新头部信息
		refreshBaseData();
		// 刷新表格单元格
		refreshSpreadData();
		//关闭下方分屏页面
		closeSpiltScreanPage();
		//更新主体单元格
		Predicate<String> isInput = (String olapOrg) -> {
			return StringUtils.isNotEmpty((String) getInputMemberReader().resolveInputValue("olaporg", olapOrg));
		};
		AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(getAdjustSheetHandler(), getRealEffectRows(), isInput);
		// Modify status is cleared only after the header, spreadsheet and styles are redrawn.
		setModifyStatus(false);
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> getShowAdjustList() {
		String showAdjustListStr = (String) getFormCustomParam("showAdjustList");
		return  StringUtil.isEmptyString(showAdjustListStr) ? Collections.emptyList() :(List<Long>) ObjectSerialUtil.deSerializedBytes(showAdjustListStr);
	}
	
	/**
	 * Copies the current saved adjustment and opens the copy. On failure it shows and logs the
	 * collected errors.
	 */
	@SuppressWarnings("unchecked")
	public void openNewAdjustPageAfterCopy() {

		if (isExist()) {
			AdjustCopyOperation acs = new AdjustCopyOperation(getAdjustModel().getModelId(),
					getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),
					Collections.singletonList(getAdjustModel().getId()),false);
			// The operation record is loaded before excute() and ended after it, so the log spans
			// the whole copy.
			acs.getAdjLog()
					.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(
							AdjustOperTypeEnum.COPYOPERATION, getAdjustModel().getModelId(),
							getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
							getAdjustModel().getPeriodId(), 1));
			acs.excute();
			acs.getAdjLog().endLog();
			OperationResult operationResult = acs.getOperationResult();
			// Only one source id is passed, so the first mapped target is taken as the new id. An
			// empty map leaves it at 0, and a null or 0 id is treated as failure.
			Long newAdjustId = 0L;
			if (!acs.getSrc2tarAdjustIdMap().isEmpty()) {
				newAdjustId = acs.getSrc2tarAdjustIdMap().entrySet().iterator().next().getValue();
			}
			if (newAdjustId != null && newAdjustId != 0) {
				new OpenAdjustPage(newAdjustId).openPage();
				writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
						new OPDescMultiLangEnumBridge("复制源分录%s成功。", "RptAdjustOffsetPlugin_70",
								"fi-bcm-formplugin",
								OPDescMultiLangEnumBridge.genBridgeArgs(this.getAdjustModel().getNumber())));
			} else {
				// Errors gathered are the result message plus only entries at Error level, joined
				// with ";". If none are found, a generic copy-failed text is used.
				List<String> errorInfo = new ArrayList<>(16);
				if (StringUtils.isNotEmpty(operationResult.getMessage())) {
					errorInfo.add(operationResult.getMessage());
				}
				if (operationResult.getAllErrorInfo() != null && !operationResult.getAllErrorInfo().isEmpty()) {
					operationResult.getAllErrorInfo().forEach(e -> {
						if (e.getLevel() == ErrorLevel.Error) {
							errorInfo.add(e.getMessage());
						}
					});
				}
				if(!errorInfo.isEmpty()) {
					getView().showErrorNotification(String.join(";", errorInfo));
					writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
							OPDescMultiLangEnumBridge.genUnTransBridge(String.join(";", errorInfo)));
				}else {
					getView().showErrorNotification(
							ResManager.loadKDString("复制失败。", "RptAdjustOffsetPlugin_66", "fi-bcm-formplugin"));
					writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
							new OPDescMultiLangEnumBridge("复制失败。", "RptAdjustOffsetPlugin_66", "fi-bcm-formplugin"));
				}
				
				
			}
		} else {
			getView()
					.showTipNotification(
							ResManager.loadKDString("分录复制失败，当前分录未保存或已被删除。",
									"RptAdjustOffsetPlugin_37", "fi-bcm-formplugin"));
			writeMultiLangLog(AdjustOperTypeEnum.COPYOPERATION.getNameMultiLangBridge(),
					new OPDescMultiLangEnumBridge("分录复制失败，当前分录未保存或已被删除。",
							"RptAdjustOffsetPlugin_37", "fi-bcm-formplugin"));
		}
	}

}
