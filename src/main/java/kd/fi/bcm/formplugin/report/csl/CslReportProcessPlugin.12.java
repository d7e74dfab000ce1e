package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.helper.ReportAnalysisHelper;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {
	
	private static final List<String> CAN_TABLEADJUST_PROCESS = Arrays.asList(
			"EIRpt", "ERpt", "IRpt",
			"Rpt", "ERAdj", "RAdj");

	
	@Override
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		// A source view hides the context menu items and skips the common styling and the
		// adjustment items.
		if (isSource()) {
			SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(),
					MapInitHelper.ofMap("isHide", true));
			return;
		}
		super.setSpreadCommonStyle(invoker);
		// The table adjustment entry is offered only for templates saved by dimension and not
		// opened from a query.
		if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
			invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("\u5feb\u6377\u8868\u5f0f\u8c03\u6574", "AbstractMultiReportPlugin_238",
					"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
		}
	}
	
	@Override
	protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
		if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
			invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("\u5feb\u6377\u8868\u5f0f\u8c03\u6574", "AbstractMultiReportPlugin_238",
					"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
			// The quick report adjustment entry is added only on the bcm_cslreportprocess form.
			if ("bcm_cslreportprocess".equals(getPlugin().getView().getFormShowParameter().getFormId())){
				invoker.addContextMenuItem("quickReportAdjust", ResManager.loadKDString("\u5feb\u6377\u62a5\u8868\u8c03\u6574", "AbstractMultiReportPlugin_499",
						"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
			}
		}
	}
	
	/**
	 * This override adds no items.
	 */
	@Override
	protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
	}

	@Override
	protected void initDefaultFirstFilterDomain(ORM orm) {
		super.initDefaultFirstFilterDomain(orm);
	}
	
	/**
	 * Collects the dimension members of a cell, on top of the common members, keyed by the cell position.
	 */
	private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap, Cell cell){
		List<IDimMember> memberList = cell.getMemberFromUserObject();
		// A cell with no members is left out of the map.
		if (memberList != null) {
			// The common members go in first, so a cell member of the same dimension replaces the
			// common value.
			Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
			dimValueMap.putAll(commonMemberMap);
			for (IDimMember dimMember : memberList) {
				String dimNumber = dimMember.getDimension().getNumber();
				String number = dimMember.getNumber();
				dimValueMap.put(dimNumber, number);
			}
			// Entries are keyed by the position from xy2Pos(col, row), so a second cell at the
			// same position replaces the first.
			selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), dimValueMap);
		}
	}

	@Override
	protected void checkAndSendMsgToAnalysisHelper() {
		ReportAnalysisHelper.openAnalysisHelperView(this, true);
	}
	
	/**
	 * Locks the formula-fetched values of the selected cells.
	 */
	public void lockCalculate() {
		if (isBigData()) {
			getView().showTipNotification(getBigDataTip());
			return;
		}
		checkPerm("lockcalculate");
		SelectCell selectCell = getSelectCell();

		List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
		// Extended-area-only selections get their own message. This applies when they have no
		// lockable formula cell and no other selected cell.
		if (selectCell.getExtSelectCell() != null && selectCellWithFormulaWithoutLock == null
				&& selectCell.getSelectOtherCell() == null) {
			getView().showTipNotification(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u533a\u57df\u4e0d\u652f\u6301\u8be5\u64cd\u4f5c\u3002",
					"AbstractMultiReportPlugin_240", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		if (selectCellWithFormulaWithoutLock == null) {
			getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u9501\u5b9a\u516c\u5f0f\u53d6\u6570\u7684\u5355\u5143\u683c\u3002",
					"AbstractMultiReportPlugin_241", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder sb = new StringBuilder();
		int size = selectCellWithFormulaWithoutLock.size();
		int flag = size - 1;
		// Cell axes are joined with "|" and no trailing separator, for example "A1|B3", for the
		// operation log.
		for (int i = 0; i < size; i++) {
			Cell cell = selectCellWithFormulaWithoutLock.get(i);
			cell.setUserObject("lockFormula", true);
			sb.append(cell.getExcelAxis());
			if (i != flag) {
				sb.append("|");
			}
		}
		// The spread model is cached after the flags change, so the lock state outlives this
		// request, and only then is the status bar refreshed.
		cacheSpreadModel();
		setReportStausBar(null);
		getView().showSuccessNotification(ResManager.loadKDString("\u9501\u5b9a\u6210\u529f\u3002",
				"AbstractMultiReportPlugin_243", "fi-bcm-formplugin", new Object[0]));
		saveOpLog(
				new OpNameMultiLangEnumBridge("\u516c\u5f0f\u53d6\u6570\u9501\u5b9a", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin",
						"dataCollectLock"),
				new MultiLangEnumBridge("%1$s\uff0c%2$s\uff0c%3$s\uff0c%4$s\u9501\u5b9a\u5355\u5143\u683c\uff1a%5$s\u3002",
						"CslReportProcessPlugin_31", "fi-bcm-formplugin"),
				sb.toString());
	}

	public void unLockCalculate() {
		if (isBigData()) {
			getView().showTipNotification(getBigDataTip());
			return;
		}
		checkPerm("unlockcalculate");
		SelectCell lockFormulaCell = getLockFormulaCell();
		List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
		if (lockFormulaCells == null) {
			getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u89e3\u9501\u516c\u5f0f\u53d6\u6570\u7684\u5355\u5143\u683c\u3002",
					"AbstractMultiReportPlugin_242", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder sb = new StringBuilder();
		int size = lockFormulaCells.size();
		int flag = size - 1;
		for (int i = 0; i < size; i++) {
			Cell cell = lockFormulaCells.get(i);
			// Removing the "lockFormula" user object is the unlock, the reverse of the flag
			// lockCalculate sets.
			cell.removeUserObject("lockFormula");
			sb.append(cell.getExcelAxis());
			if (i != flag) {
				sb.append("|");
			}
		}
		cacheSpreadModel();
		setReportStausBar(null);
		getView().showSuccessNotification(ResManager.loadKDString("\u89e3\u9501\u6210\u529f\u3002",
				"AbstractMultiReportPlugin_244", "fi-bcm-formplugin", new Object[0]));
		saveOpLog(
				new OpNameMultiLangEnumBridge("\u516c\u5f0f\u53d6\u6570\u89e3\u9501", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin",
						"dataCollectUnLock"),
				new MultiLangEnumBridge("%1$s\uff0c%2$s\uff0c%3$s\uff0c%4$s\u89e3\u9501\u5355\u5143\u683c\uff1a%5$s\u3002",
						"CslReportProcessPlugin_32", "fi-bcm-formplugin"),
				sb.toString());
	}

	private void saveOpLog(OpNameMultiLangEnumBridge opBridge, MultiLangEnumBridge opDescBridge, String sb) {
		// Common params are read by number and cast to String. The log arguments are year, period,
		// entity, template name and cell list, in that order.
		Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
		String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
		String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD);
		String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);

		writeMultiLangLog(opBridge, new OPDescMultiLangEnumBridge(opDescBridge,
				new String[] { yearNum, periodNum, orgNum, template.getName(), sb }));
	}
	
	@Override
	public void quickReportAdjust() {
		checkPerm("btn_save", "bcm_cslreportprocess");
		if (isWithCwp()) {
			return;
		}
		TemplateModel t = getTemplateModel();
		// Unsaved changes are offered for saving first. The confirm callback key is
		// "quickReportAdjust" and this call returns without switching.
		if (isCanSave() && isModified() && !isView()
				&& t.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
			showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f",
					"AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "quickReportAdjust");
			return;
		}
		// A failed checkCwp ends the switch with no further message from this method.
		boolean check = checkCwp(getModelId(), true, true);
		if (!check) {
			return;
		}
		// Process and audit trail must both be page dimensions
		List<IDimension> pageDims = getSpreadModel().getFilter().getPageDomain().getDimensions();
		boolean containProcess = false;
		boolean containAt = false;
		String processMem = "";
		String atMem = "";
		if (pageDims != null) {
			for (IDimension pageDim : pageDims) {
				String dimNumber = pageDim.getNumber();
				// The match uses contains, not equals, so any page dimension whose number includes
				// the text matches. Its first member is taken, and a later match overwrites an
				// earlier one.
				if (dimNumber.contains("Process")) {
					processMem = pageDim.getMembers().get(0).getNumber();
					containProcess = true;
				}
				if (dimNumber.contains("AuditTrail")) {
					atMem = pageDim.getMembers().get(0).getNumber();
					containAt = true;
				}
			}
		}
		if (!containAt || !containProcess) {
			getView().showTipNotification(ResManager.loadKDString("\u201c\u8fc7\u7a0b\u201d\u548c\u201c\u5ba1\u8ba1\u7ebf\u7d22\u201d\u4e0d\u5728\u9875\u9762\u7ef4\uff0c\u4e0d\u652f\u6301\u5feb\u6377\u62a5\u8868\u8c03\u6574\u3002",
					"AbstractMultiReportPlugin_501", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!CAN_TABLEADJUST_PROCESS.contains(processMem)) {
			// Membership is an exact, case-sensitive match against CAN_TABLEADJUST_PROCESS; any
			// other process stops here before members are looked up.
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u8fc7\u7a0b\u4e0d\u5728\u8303\u56f4\uff08EIRpt\u3001ERAdj\u3001ERPT\u3001IRpt\u3001RAdj\u3001RPT\uff09\u4e2d\uff0c\u4e0d\u53ef\u4ee5\u5207\u6362\u5230\u5feb\u6377\u62a5\u8868\u8c03\u6574\u72b6\u6001\u3002",
					"AbstractMultiReportPlugin_502", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Already on ERpt or Rpt with ATTotal, so no page member has to change: enter the mode and
		// restyle the spread at once.
		if (("ERpt".equals(processMem)||"Rpt".equals(processMem))&&"ATTotal".equals(atMem)) {
			startQuickCwpInitBtn();
			controlSpreadStyle(null);
			return;
		}
		// Process or audit trail has to be switched to ERpt/Rpt and ATTotal first
		int changeTimes = 0;
		if (!("ERpt".equals(processMem)||"Rpt".equals(processMem))) {
			changeTimes += 1;
		}
		if (!"ATTotal".equals(atMem)) {
			changeTimes += 1;
		}
		// The count goes into the thread cache under "changetimes" before the member values are
		// set below.
		ThreadCache.put("changetimes", changeTimes);
		// EIRpt and ERAdj map to ERpt, IRpt and RAdj map to Rpt. When the current process is
		// already ERpt or Rpt, adjProcess stays empty.
		String adjProcess = "";
		if ("EIRpt".equals(processMem) || "ERAdj".equals(processMem)) {
			adjProcess = "ERpt";
		} else if ("IRpt".equals(processMem) || "RAdj".equals(processMem)) {
			adjProcess = "Rpt";
		}
		Long atId = MemberReader
				.findMemberByNumber(getModelNumber(), DimEntityNumEnum.AUDITTRIAL.getNumber(), "ATTotal")
				.getId();
		Long processId = MemberReader.findMemberByNumber(getModelNumber(), DimEntityNumEnum.PROCESS.getNumber(), adjProcess)
				.getId();

		long modelId = getModelId();
		// Collect the audit trail and process members in the template's page range
		Set<Long> auditIds = new HashSet<>(16);
		Set<Long> processIds = new HashSet<>(16);
		for (PageDimensionEntry pDimEntry : t.getPageDimensionEntries()) {
			String dimNum = pDimEntry.getDimension().getNumber();
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
				for (Member e : pDimEntry.getMembers()) {

					new MembRangeItem("bcm_audittrialmembertree", e.getId(), e.getNumber(), e.getScope(),
							false, Long.valueOf(modelId)).matchItems(c -> {
								auditIds.add(Long.valueOf(c.getId()));
							});
				}
			}
			if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				for (Member e : pDimEntry.getMembers()) {

					new MembRangeItem("bcm_processmembertree", e.getId(), e.getNumber(), e.getScope(),
							false, Long.valueOf(modelId)).matchItems(c -> {
								processIds.add(Long.valueOf(c.getId()));
							});
				}
			}
		}
		// Property-based page entries add to the same id sets, built with the property flag set to
		// true instead of false.
		for (PageDimPropEntry pDimEntry : t.getPagePropEntries()) {
			String dimNum = pDimEntry.getDimension().getNumber();
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
				for (MembProperty e : pDimEntry.getAllMembProperties()) {

					new MembRangeItem("bcm_audittrialmembertree", e.getId(), e.getNumber(), e.getScope(),
							true, Long.valueOf(modelId)).matchItems(c -> {
								auditIds.add(Long.valueOf(c.getId()));
							});
				}
			}
			if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				for (MembProperty e : pDimEntry.getAllMembProperties()) {

					new MembRangeItem("bcm_processmembertree", e.getId(), e.getNumber(), e.getScope(), true,
							Long.valueOf(modelId)).matchItems(c -> {
								processIds.add(Long.valueOf(c.getId()));
							});
				}
			}
		}

		// Both target members must lie in the template range. Only the member that differs from
		// the current page value is set.
		if ((processIds.contains(processId)) && (auditIds.contains(atId))) {
			startQuickCwpInitBtn();
			if (!("ERpt".equals(processMem)||"Rpt".equals(processMem))) {
				this.getModel().setValue("bcm_processmembertree", processId);
			}
			if (!"ATTotal".equals(atMem)) {
				this.getModel().setValue("bcm_audittrialmembertree", atId);
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("\u8fc7\u7a0bERpt/Rpt\u548c\u5ba1\u8ba1\u7ebf\u7d22ATTotal\u5728\u6a21\u677f\u8303\u56f4\u5185\uff0c\u624d\u53ef\u4ee5\u5207\u6362\u5230\u5feb\u6377\u62a5\u8868\u8c03\u6574\u72b6\u6001\u3002",
					"AbstractMultiReportPlugin_505", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void startQuickCwpInitBtn() {
		// The page is marked as being in the cwp mode before the buttons are initialised.
		this.getPageCache().put("isWithCwp", "true");
		// The default limit is 500000 cells, and the model parameter TableAdjCellSize overrides
		// it. A non-numeric value makes parseInt throw NumberFormatException. Example: 1000
		// columns x 500 rows = 500000 reaches the default limit and counts as big data.
		int adjCellSize = 500000;
		String adjCellSizeStr = ConfigServiceHelper.getStringParam(getModelId(),
				"TableAdjCellSize");
		if (!StringUtil.isEmptyString(adjCellSizeStr)) {
			adjCellSize = Integer.parseInt(adjCellSizeStr);
		}
		// Only the first sheet is measured.
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		int maxColumnCount = sheet.getMaxColumnCount();
		int maxRowCount = sheet.getMaxRowCount();
		// Extended reports are never flagged as big data here, whatever their size.
		boolean isBigData = ((maxColumnCount * maxRowCount >= adjCellSize) && !isExtReport());
		this.getPageCache().put("TableAdjCellSize", String.valueOf(isBigData));
		initQuickCwpBtn(true);
		// Collapse the extra fields panel
		setReportViewVisible(false, "morefieldsetpanel", "show_less");
		setReportViewVisible(true, "show_more");
		cacheTrueOrFalseFlag("has_display_more", false);
		saveUserSelect("isShowMore", false);
	}
	
	protected void clearReportStausBar4cwp() {
		StatusBarModel statusBarModel = new StatusBarModel();
		statusBarModel.setCellNameStr("");
		statusBarModel.setCellFormulaStatus("");
		// The formula lock is shown as true while the other cell fields are blanked.
		statusBarModel.setCellFormulaLock(true);
		statusBarModel.setStage("");
		statusBarModel.setConvertStatus("");
		statusBarModel.setSource("");
		String reportStatus = getCurrentReportStatus();
		// The status text is taken from the current report status.
		String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
		statusBarModel.setStatus(statusStr);
		invokeSetDisplayContentMethod(statusBarModel);
	}

}
