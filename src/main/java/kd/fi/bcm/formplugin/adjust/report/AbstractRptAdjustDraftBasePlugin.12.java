package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.StatusBarModel;

/**   
* 分录-基础父类
*/
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * 校验
	 */

	/**
	 * 分组内的借贷是否平衡
	 */
	public boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType) {
		// 没有有效行时不允许保存
		if (effectRow.size() < 1) {
			throw new KDBizException(ResManager.loadKDString("无组织成员，不能保存或暂存。",
					"AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
		}
		// balanceType must be an integer string, because parseInt throws NumberFormatException on
		// any other value.
		BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balanceType));
		AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
		Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = adjustBalanceCheckService.checkAdjustBalance(
				isMultiCurrencySave(), getAdjustModel(), getEffectiveSheet(), effectRow);
		// Only under the BALANCE type: the rows the check returns under the empty-string key get
		// the group code "G" plus getMaxGroupNum() written into the groupnum column. The spread
		// model is cached before the client update, the totals are recalculated, and
		// canCloseWindow is set to "false" in the page cache.
		if (enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
			String maxGroupNum = "G" + getMaxGroupNum();
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(),
					(Integer) createOrGetIndexMap().get("groupnum"), getEffectiveSheet(), cellValues,
					maxGroupNum);
			cacheSpreadModel();
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
			calMoney();
			getPageCache().put("canCloseWindow", "false");
		}

		List<String> nonBalanceDataWithInfo = adjustBalanceCheckService
				.getNonBalanceDataWithInfo(enumByIndex, adjustBalanceCheckModelMap);
		if (!nonBalanceDataWithInfo.isEmpty()) {
			getView().showTipNotification(String.join("\n", nonBalanceDataWithInfo));
		}
		// Returns true only when the check gave no messages; any messages are shown together, one
		// per line.
		return nonBalanceDataWithInfo.isEmpty();
	}

	protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
		StatusBarModel statusBarModel = new StatusBarModel();
		String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
		statusBarModel.setStatus(reportStatus);
		StringBuilder info = new StringBuilder();
		// The pattern uses grouping commas and up to 15 fraction digits with no trailing zeros;
		// for example, 1234567.5 shows as "1,234,567.5".
		DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
		int dataPerm = getDataPerm();
		// isCalcBefore only switches the labels to the before-translation wording; the same two
		// totals are shown either way.
		if (!isCalcBefore()) {
			info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin",
					new Object[0]));
			// With NOPERM data permission every amount, the difference included, is masked as
			// "***". The unmasked values still go to the page cache below.
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82",
					"fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");

		} else {
			info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83",
					"fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84",
					"fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");
		}
		info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin",
				new Object[0]));
		info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***"
				: decimalFormat.format(debit_total.subtract(credit_total)));
		statusBarModel.setCellNameStr(info.toString());
		// The raw totals and debit minus credit are cached as BigDecimal strings whatever the
		// permission; for example, 100 and 80.5 give debit_credit_sub "19.5".
		getPageCache().put("debit_total", String.valueOf(debit_total));
		getPageCache().put("credit_total", String.valueOf(credit_total));
		getPageCache().put("debit_credit_sub", String.valueOf(debit_total.subtract(credit_total)));
		invokeSetDisplayContentMethod(statusBarModel);
	}

	protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
	}

	/**
	 * Defaults to single currency; the value is passed as the first argument of
	 * checkAdjustBalance.
	 */
	protected boolean isMultiCurrencySave() {
		return false;
	}


	/**
	 * 跳转界面
	 */
	private void actionViewLinkage(){
		// With no linkage, a tip is shown and nothing is opened.
		if(!hasLinkage()){
			getView().showTipNotification(ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		AdjustModel adjustModel = getAdjustModel();
		// When the linkage-source id is nonzero, the entry with that id is loaded and opened in
		// place of the current one. Any exception while loading leaves the current model in use.
		if (adjustModel.getLinkagelinksourceId() != 0) {
			AdjustModel linkageAdjust = new AdjustModel();
			try {
				DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
						EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
				linkageAdjust.loadDynaObj2Model(dy);
				adjustModel = linkageAdjust;
			} catch (Exception e) {}
		}
		// The flag is carried in the serialized model only when a new page is opened below.
		adjustModel.put("isIncludeLinkage", "true");
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		// The page id is the first '-' segment of this page id, then '-', the entry id and "link".
		// For example, "abc-def" with id 42 gives "abc-42link", so each entry has at most one
		// linked page under the main view.
		String pageId = getView().getPageId().split("-")[0] + '-' + adjustModel.getId() +"link";
		// A page that is already open under that id is activated, not opened again.
		if (mainPageView != null && mainPageView.getView(pageId)!=null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_adjustoffset_entry");
			param.setCustomParam("isLinkPage", true);
			param.setStatus(OperationStatus.EDIT);
			param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79",
					"fi-bcm-formplugin", new Object[0]));
			param.setPageId(pageId);
			param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
			// KEY_MODEL_ID must be in the page cache, because Long.valueOf throws on null or a
			// non-numeric value.
			param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
			param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
			if(scenario != null && scenario.get("id") != null)
				param.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenario.getLong("id")));

			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
			// inputmode must be set, because toString on a null value throws.
			param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
			param.setCustomParam("frompage", "editpage");
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("opentype", getFormCustomParam("opentype"));
			param.setCustomParam("cslscheme",getFormCustomParam("cslscheme"));
			//获取财年编码
			param.setCustomParam("yearNum", MemberReader.findFyMemberById(getAdjustModel().getModelId(), (getAdjustModel().getYearId())).getNumber());
			//获取期ID
			param.setCustomParam("periodId", getAdjustModel().getPeriodId());
			param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
			param.setCustomParam("multiplecurrency", (adjustModel != null) ? adjustModel.getMultiplecurrency() : null);
			// With no parent view, the page opens from this view. Otherwise it opens from the
			// parent, and sendFormAction pushes the parent's pending actions to the client.
			if (parentView == null) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
				getView().showForm(param);
			}
			else {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}
	}

	public void actionViewSourcePage() {
		long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
		AdjustModel soruceAdjust = new AdjustModel();
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		// The page id ends in "source" and uses the linkage-source id, or this entry's own id when
		// that is 0.
		String pageId = getView().getPageId().split("-")[0] + '-'
				+ (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
		if (mainPageView != null && mainPageView.getView(pageId)!=null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			// 获取联动来源分录
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(
					linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId,
					EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
			soruceAdjust.loadDynaObj2Model(dy);
			// The open type comes from the process of the loaded source entry, not from this
			// page's parameters.
			String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());
			long modelId = getModelId();
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.setStatus(OperationStatus.EDIT);
			param.setCustomParam("KEY_MODEL_ID", modelId);
			param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
			param.setCustomParam("isLinkPage", false);
			param.setCustomParam("opentype", opentype);
			param.setCustomParam("model", modelId);
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("process", soruceAdjust.getProcess());
			param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
			param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
			param.setFormId("bcm_adjustoffset_entry");
			int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
			param.setCustomParam("maxgroup", maxgroup);
			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));
			if (parentView == null) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
				this.getView().showForm(param);
			}
			else {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}
	}


	public void changeJournalType(String itemKey) {
		AdjustModel adjustModel = getAdjustModel();
		DynamicObject rptAadjust = getRptAdjustById(adjustModel.getId());
		String toJournalType = "";
		// Button visibility is switched before the record check, so it changes even when nothing
		// is saved below.
		switch (itemKey) {
			case "btn_normal_to_period":
				//变更为期间类型：“期间类型”和“年度类型”按钮消失，“结转到普通类型”按钮显示。
				toJournalType = JournalTypeEnum.PERIOD.getKey();
				getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(true, "btn_continue_to_normal");
				break;
			case "btn_normal_to_year":
				//结转到“年度类型”： “期间类型”和“年度类型”按钮消失，“结转到普通类型”按钮显示
				toJournalType = JournalTypeEnum.YEAR.getKey();
				getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(true, "btn_continue_to_normal");
				break;
			case "btn_continue_to_normal":
				//结转到“普通类型”: “期间类型”和“年度类型”按钮显示，结转到“普通类型”按钮消失
				toJournalType = JournalTypeEnum.NORMAL.getKey();
				getView().setVisible(true, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(false, "btn_continue_to_normal");
				break;
			default:
				break;
		}
		// An unknown item key leaves toJournalType empty and a missing record returns null; either
		// one skips the save.
		if (rptAadjust != null && !"".equals(toJournalType)) {
			// The change is saved to the database first, then mirrored to the form field and the
			// cached model, and then logged.
			rptAadjust.set("journaltype", toJournalType);
			rptAadjust.set("modifier",getUserId());
			rptAadjust.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.save( new DynamicObject[] { rptAadjust });
			getModel().setValue("journaltype",toJournalType);
			// The enum key is parsed as an int, so journal type keys must be numeric strings.
			adjustModel.setJournaltype(Integer.parseInt(toJournalType));
			cacheAdjustModel(adjust);
			writeMultiLangLog(new OpNameMultiLangEnumBridge("变更分录类型", "AbstractRptAdjustDraftBasePlugin_119",
							"fi-bcm-formplugin","changeJournalType"),
					new OPDescMultiLangEnumBridge("分录%1$s变更分录类型为“%2$s”。", "AbstractRptAdjustDraftBasePlugin_120", "fi-bcm-formplugin",
							OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {rptAadjust.getString("number"),
									JournalTypeEnum.getEumByKey(toJournalType) != null ? JournalTypeEnum.getEumByKey(toJournalType).getValue() : ""})));
			getView().showSuccessNotification(
					ResManager.loadKDString("变更成功", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
		}
	}

	protected Map<String, Integer> getMuitlCurrencyIndexMap() {
		Map<String, Integer> muitlCurrencyIndexMap = null;
		// The column map is stored serialized in the page cache under otherCurrencyMap and built
		// from the header cells only when absent.
		if (getPageCache().get("otherCurrencyMap") != null)
			muitlCurrencyIndexMap = (Map<String, Integer>) ObjectSerialUtil
					.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
		if (muitlCurrencyIndexMap == null) {
			muitlCurrencyIndexMap = new HashMap<>(16);
			Sheet effectiveSheet = getEffectiveSheet();
			for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
				Cell cell = getHeader(i);
				if (cell != null) {
					String sign = (String) cell.getUserObject("entitysign");
					// Only header signs that are non-empty, do not start with "bcm_" and are not
					// in NOT_DIMENSION are kept, mapped to their column index. A duplicate sign
					// keeps the rightmost column.
					if (StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_")
							&& !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
						muitlCurrencyIndexMap.put(sign, i);
					}
				}
			}
			// An empty map is cached too, so later calls do not rescan the header.
			getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
		}
		return muitlCurrencyIndexMap;
	}

	protected void setTitle() {
		// An unknown currency returns NotFoundTreeNode, which is compared by identity and shown as
		// "无". Multiplecurrency shows "是" only for "1", and a business type missing from the map
		// shows as empty.
		IDNumberTreeNode cvtBeforeNode = BcmThreadCache.findNodeById(getCtx().getModelNum(),
				"Currency", getAdjustModel().getCvtBeforeCurrencyId());
		String yes = ResManager.loadKDString("是", "AbstractRptAdjustDraftBasePlugin_109",
				"fi-bcm-formplugin", new Object[]{});
		String no = ResManager.loadKDString("否", "AbstractRptAdjustDraftBasePlugin_110",
				"fi-bcm-formplugin", new Object[]{});
		String non = ResManager.loadKDString("无", "AbstractRptAdjustDraftBasePlugin_103",
				"fi-bcm-formplugin", new Object[]{});
		((Label) getControl("title")).setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin",
						new Object[0]).concat(getAdjustModel().getName()))
				.add(ResManager.loadKDString("分录多币种|", "AbstractRptAdjustDraftBasePlugin_112", "fi-bcm-formplugin",
						new Object[0]).concat("1".equals(getAdjustModel().getMultiplecurrency()) ? yes : no))
				.add(ResManager.loadKDString("输入币|", "AbstractRptAdjustDraftBasePlugin_111", "fi-bcm-formplugin",
						new Object[0]).concat(cvtBeforeNode ==
								IDNumberTreeNode.NotFoundTreeNode ? non : cvtBeforeNode.getName()))
				.add(ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin",
						new Object[0])
						.concat((String) AdjustBusinessTypeUtil.getBizType(getModelId())
								.getOrDefault(getAdjustModel().getBussnesstype(), "")))
				.toString());
	}

	protected void setCommonTitle() {
		((Label) getControl("title2")).setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("情景|", "AbstractRptAdjustDraftBasePlugin_107", "fi-bcm-formplugin",
						new Object[0])
						.concat(MemberReader.findScenaMemberById(getAdjustModel().getModelId(), (getAdjustModel().getScenarioId())).getNumber()))
			.add(ResManager.loadKDString("财年|", "AbstractRptAdjustDraftBasePlugin_113", "fi-bcm-formplugin",
						new Object[0])
						.concat(MemberReader.findFyMemberById(getAdjustModel().getModelId(), (getAdjustModel().getYearId())).getNumber()))
			.add(ResManager.loadKDString("期间|", "AbstractRptAdjustDraftBasePlugin_114", "fi-bcm-formplugin",
						new Object[0])
						.concat(MemberReader.findPeriodMemberById(getAdjustModel().getModelId(), (getAdjustModel().getPeriodId())).getNumber()))
			.toString());
	}

	public boolean isExist() {
		// True only if a bcm_rptadjust record with this entry's id exists.
		return QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
	}


}
