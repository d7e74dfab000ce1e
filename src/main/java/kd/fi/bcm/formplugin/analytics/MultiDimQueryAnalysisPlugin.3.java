package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	// 记录数据是否被修改过
	protected boolean isModified;
	// 标志是否通过双击行列头展开
	protected boolean isDoubleClick;

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Closing skips the model check, the permission check and the empty-sheet check.
		if ("btn_close".equals(key)) {
			return;
		}

		// The handler stops whenever checkModel returns true.
		if (this.checkModel(false)) {
			return;
		}

		// The helper button runs the parent handler. Every other key goes through the permission
		// check first.
		if ("btn_analysishelper".equals(key)) {
			super.itemClick(evt);
		} else {
			QueryAnalysisPermHelper.checkItemPerm(getModelId(), key, this.getBizAppId());
		}
		if (beforeCheckEmptySheet(key)) {
			return;
		}
		switch (key) {
		case "btn_save":
			// 表头维度成员过多时，提示减少成员
			if ("true".equals(getPageCache().get("checkTableHeadCount"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请减少成员，再保存方案。", "MultiDimQueryAnalysisPlugin_1", "fi-bcm-formplugin"));
				break;
			}
			this.saveSolution();
			cacheSpreadModel();
			break;
		case "btn_dimcfg":
			showDimDesigner();
			hidePageDim();
			break;
		case "btn_list":
			openSolutionList();
			break;
		case "btn_export": {
			// 开启参数CM065时，导出前重新设置行列头并加载数据
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM065")) {
				// The range spans every header row and column, from 0 up to the maximum header
				// size minus 1.
				RangeWindow rangeWindow = new RangeWindow(0, getEffectiveSheet().getMaxRowHeaderSize() - 1, 0,
						getEffectiveSheet().getMaxColHeaderSize() - 1);
				// 按当前显示方式设置行列头
				MultiDimQAStyleService.setRowColHeaderValue(this.getEffectiveSheet(), rangeWindow,
						this.getModel().getValue("showtype").toString(), this.getClientViewProxy(), "report");
				this.buildSpreadData(rangeWindow, this.getEffectiveSheet(), true);
			}
			Map<String, Object> map2 = new HashMap<>(16);
			map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("即席分析", "MultiDimQueryAnalysisPlugin_2",
					"fi-bcm-formplugin"));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map2);
			writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "MultiDimQueryAnalysisPlugin_3", "fi-bcm-formplugin",
					"export"), new OPDescMultiLangEnumBridge("导出成功", "MultiDimQueryAnalysisPlugin_4",
							"fi-bcm-formplugin", null));
			break;
		}
		case "btn_packup": {
			// This uses the empty-sheet check for "btn_unfoldtox", not for "btn_packup".
			if (beforeCheckEmptySheet("btn_unfoldtox")) {
				return;
			}
			// The hidden state is captured before the rebuild so it can be put back and reapplied
			// afterwards.
			boolean isExitHide = getPageCache().get("ishide") != null;
			this.refreshAndRebuildData();
			if (isExitHide) {
				getPageCache().put("ishide", "true");
				invokeHideRC(true, false);
			}
			break;
		}
		case "btn_unfolddescendant":
			this.unfoldAllDescendants();
			// 展开后，要把隐藏的空白重新隐藏
			invokeHideRC(false, false);
			break;
		case "btn_unfoldto1":
			this.unfoldDescendants(1);
			break;
		case "btn_unfoldto2":
			this.unfoldDescendants(2);
			break;
		case "btn_unfoldto3":
			this.unfoldDescendants(3);
			break;
		case "btn_unfoldtox":
			this.unfoldToX();
			break;
		// 打开数据追踪
		case "btn_linkdata":
			this.openDataTrace();
			break;
		case "btn_name":
		case "btn_number":
		case "btn_numname": {
			// 行、列头的代码和名称的显示切换后，需要重新调整的样式
			Sheet sheet = this.getEffectiveSheet();
			RangeWindow rangeWindow = getRangeWindow();
			MultiDimQAStyleService.setRowColHeaderValue(sheet, rangeWindow, key, this.getClientViewProxy(), "report");
			this.getModel().setValue("showtype", key);
			// 切换显示内容后，要重新设计元表切换状态
			if ((int) sheet.getUserObject("dataunit") != 0) {
				String dataUnit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
				MultiDimQAStyleService.changeDataUnit(this.getView(), dataUnit, this.getEffectiveSheet(), false,
						new SpreadEasyInvoker(getClientViewProxy(), "report"));
			} else {
				getMDQueryAnalysisStyleHandle().statusControl();
			}
			cacheSpreadModel();
			break;
		}
		case "btn_hidenodata": {
			invokeHideRC(false, true);
			break;
		}
		case "btn_restore": {
			invokeHideRC(true, true);
			break;
		}
		case "bar_info":
		case "btn_saveother":
		case "btn_add": {
			openAddOrSaveOtherPage(key);
			cacheSpreadModel();
			break;
		}
		case "btn_savedata":
			// Data can be saved only when every page dimension has a member selected.
			if (!checkPageDimAllSelect(true)) {
				break;
			}
			// 未允许保存数据或者数据没改变，不需要保存
			if (!isModified()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有改变任何值，不需要保存。", "MultiDimQueryAnalysisPlugin_5", "fi-bcm-formplugin"));
				break;
			}
			// The actual save runs in the "confirm_save" callback after the user confirms.
			this.getView().showConfirm(
					ResManager.loadKDString("是否保存已修改的数据？", "MultiDimQueryAnalysisPlugin_6", "fi-bcm-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_save", this));
			break;
		case "btn_query": {
			showPageDim(true);
			break;
		}
		case "btn_refresh": {
			showToolBtn(getModelId());
			if (isModified()) {
				// The refresh is deferred to the "refresh_cf" callback when there are unsaved
				// changes.
				this.getView().showConfirm(
						ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_cf", this));
			} else {
				this.refreshData(true, true);
			}
			break;
		}
		case "btn_analysishelper":
			this.openAnalysisHelperView(false);
			break;
		case "btn_unit0":
			MultiDimQAStyleService.changeDataUnit(this.getView(), key, this.getEffectiveSheet(), true,
					new SpreadEasyInvoker(getClientViewProxy(), "report"));
			this.cacheSpreadModel();
			this.getMDQueryAnalysisStyleHandle().statusControl();
			getPageCache().put("dataunit", key);
			writeMultiLangLog(new OpNameMultiLangEnumBridge("元表", "MultiDimQueryAnalysisPlugin_9", "fi-bcm-formplugin",
					"Amount in One"), new OPDescMultiLangEnumBridge("切换元表成功",
							"MultiDimQueryAnalysisPlugin_10", "fi-bcm-formplugin", null));
			openAnalysisHelperView(true);
			break;
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit8": {
			MultiDimQAStyleService.changeDataUnit(this.getView(), key, this.getEffectiveSheet(), true,
					new SpreadEasyInvoker(getClientViewProxy(), "report"));
			this.getMDQueryAnalysisStyleHandle().unitDataControl();
			this.cacheSpreadModel();
			getPageCache().put("dataunit", key);
			OpNameMultiLangEnumBridge multiLangUnitName = MultiDimQAStyleService
					.getMultiLangUnitName(Integer.parseInt(key.substring(8)));
			if (multiLangUnitName != null) {
				writeMultiLangLog(multiLangUnitName,
						new OPDescMultiLangEnumBridge("切换%s元表成功", "MultiDimQueryAnalysisPlugin_12",
								"fi-bcm-formplugin", new String[]{MultiDimQAStyleService.getUnitName(Integer.parseInt(key.substring(8)))}));
			}
			openAnalysisHelperView(true);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Data counts as modified only when CM008 allows saving, the cached flag is set, and the sheet
	 * reports changes.
	 */
	private boolean isModified() {
		boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
		return canSaveData && isTrueFlagInCache("is_modify")
				&& MDQADataQueryHelper.hasChange(getEffectiveSheet());
	}

	/**
	 * The flag is cached and also sent to the solution data and dimension design pages.
	 */
	private void setModified(boolean isModified) {
		cacheTrueOrFalseFlag("is_modify", isModified);
		CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign",
				"setModified", isModified);
		sendMsg(this.getView(), commandParam);
	}

	private void doubleClickRowColHeaderCell(int r, int c) {
		Sheet sheet = this.getEffectiveSheet();
		Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
		Map<String, Object> memberMap = pair.p1;
		Object showValue = memberMap.get("msv");
		if (memberMap.isEmpty() || showValue == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin"));
			return;
		}
		// 叶子节点，不扩展
		if (MDQADataQueryHelper.getValue(memberMap, "isleaf", true)) {
			return;
		}
		showLoading();
		try {
			// 扩展前，先恢复被隐藏的行列
			invokeHideRC(true, false);
			Integer isMerge = MDQADataQueryHelper.getValue(memberMap, "isMerge", 0);
			Integer mergeCount = MDQADataQueryHelper.getValue(memberMap, "mergeCount", 0);
			// This flag must be set before expanding. getShowChilds reads it to choose between
			// threshold filtering and recording openCount. The finally block resets it.
			isDoubleClick = true;
			if (pair.p2) {
				// row header
				if (showValue.toString().startsWith("+  ")) {
					this.expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap, true);
				} else {
					int openCount = MultiDimQAStyleService.packUpRowOrCol(
							new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, true);
					MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
				}
			} else {
				// col header
				if (isMerge != null && isMerge.equals(1)) {
					// In a merged column-header cell, the column is shifted by mergeCount before
					// expanding or collapsing.
					c += mergeCount;
				}
				if (showValue.toString().startsWith("+  ")) {
					this.expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap, false);
				} else {
					int openCount = MultiDimQAStyleService.packUpRowOrCol(
							new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, false);
					MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
				}
			}
			// 重置边框线条
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			invoker.setBatch(true);
			MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
			MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
			MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, getModelId());
			// The queued style calls are sent as one batch before the data is reloaded.
			invoker.startToInvoke();
			loadSpreadData(sheet, true);
			// 扩展后，重新隐藏空白
			invokeHideRC(false, false);
		} finally {
			hideLoading();
			isDoubleClick = false;
		}
	}

	private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
		int rowDimSize = sheet.getRowHeader().getDimNums().size();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		// These are the sizes of the data area: header size minus the dimension count on the other
		// axis. For example, a row header size of 20 with 2 column dimensions gives 18 data rows.
		int rc = sheet.getMaxRowHeaderSize() - colDimSize;
		int cc = sheet.getMaxColHeaderSize() - rowDimSize;
		if (!checkPageDimAllSelect(true)) {
			// The data area starts after the header rows and columns. When not every page
			// dimension is selected, the data cells are locked instead of loaded.
			new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(colDimSize, rowDimSize, rc, cc);
			cacheSpreadModel();
		} else {
			MultiDimQAStyleService.setDataCellLockStatus(new SpreadEasyInvoker(getClientViewProxy(), "report"), sheet, getModelId());
			try {
				// This flag is put into the thread cache before the data is built.
				ThreadCache.put("null_value_notupdate", true);
				RangeWindow curLastWindow = getRangeWindow();
				this.buildSpreadData(curLastWindow, sheet, isControlLocked);
			} catch (MDQueryException exception) {
				String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
				int strStartIndex = msg.indexOf(ResManager.loadKDString("在", "MultiDimQueryAnalysisPlugin_33",
						"fi-bcm-formplugin"));
				int strEndIndex = msg
						.indexOf(ResManager.loadKDString("元素", "MultiDimQueryAnalysisPlugin_34", "fi-bcm-formplugin")) + 2;
				String result = exception.getMessage();
				// strEndIndex is 1 when the end marker is not found
				if (strStartIndex != -1 && strEndIndex != 1 && strEndIndex >= strStartIndex) {
					result = msg.substring(strStartIndex, strEndIndex);
				}
				this.getView().showTipNotification(result);
			}
		}
	}

	private List<IDNumberTreeNode> getShowChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow,
			String dimNum, Sheet sheet) {
		long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
		long modelId = this.getModelId();
		IDNumberTreeNode node = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum),
				memberId);
		// If the id lookup finds a member with no children, the member is looked up again by its
		// number.
		if (node.getChildren().isEmpty()) {
			String modelNum = MemberReader.findModelNumberById(modelId);
			String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
			node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
		}
		List<IDNumberTreeNode> childs = node.getChildren();
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && this.getPageCache().get("filteric") != null) {
			String order = this.getPageCache().get("dinNumOrder");
			if (!org.apache.commons.lang3.StringUtils.isEmpty(order)) {
				Set<Long> invalidICs = getInvalidIC4AllInRowCol(r, c, sheet, memberId, modelId, order);
				if (CollectionUtils.isNotEmpty(invalidICs)) {
					childs = childs.stream().filter(e -> !invalidICs.contains(e.getId())).collect(Collectors.toList());
				}
			}
		}
		Object yearAndPeriodCache = SearchHelper.getObjectCache(this.getView(), "yearAndPeriod");
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && yearAndPeriodCache instanceof Map) {
			Set<Long> invalidIC = new HashSet<>(16);
			try {
				@SuppressWarnings("unchecked")
				Map<String, Long> dimNums2MemId = (Map<String, Long>) yearAndPeriodCache;
				// The Year and Period ids come from the page cache. Any failure here is logged,
				// and no filtering from this source is applied.
				VersionParam versionParam = new VersionParam(modelId, 0L, dimNums2MemId.get("Year").longValue(),
						dimNums2MemId.get("Period").longValue());
				MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null,
						RangeEnum.VALUE_30, false, modelId);
				Set<Long> invalidICs = item.getInvalidIC(versionParam);
				if (invalidICs != null) {
					invalidIC.addAll(invalidICs);
				}
			} catch (Exception e) {
				log.error(e);
			}
			if (!invalidIC.isEmpty()) {
				childs = childs.stream().filter(e -> !invalidIC.contains(e.getId())).collect(Collectors.toList());
			}
		}

		Object periodOrYearInPage = SearchHelper.getObjectCache(this.getView(), "periodOrYear");
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && periodOrYearInPage instanceof Map) {
			Set<Long> invalidIC4periodOrYearInPage = getInvalidIC4periodOrYearInPage(r, c, sheet, memberId, modelId);
			if (CollectionUtils.isNotEmpty(invalidIC4periodOrYearInPage)) {
				childs = childs.stream().filter(e -> !invalidIC4periodOrYearInPage.contains(e.getId())).collect(Collectors.toList());
			}
		}

		Object filteragg = this.getView().getModel().getValue("filteragg");
		// A missing filteragg value counts as false.
		boolean filterAgg = filteragg != null ? Boolean.parseBoolean(filteragg.toString()) : false;
		if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
			childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastYear")&& !StringUtil.equals(child.getNumber(), "CurrentYear")).collect(Collectors.toList());
		} else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
			childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")&& !StringUtil.equals(child.getNumber(), "CurrentPeriod")).collect(Collectors.toList());
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			// 移除组织新增、停用的缓存
			AnalyticsDimMemService.removeOrgCache(getPageCache(), childs);
			List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), modelId, null);
			childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity")&& !idList.contains(n.getId())).collect(Collectors.toList());
		}
		if (filterAgg) {
			childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt()))
					.collect(Collectors.toList());
		}
		// Children are sorted by dSeq before the threshold and permission filters run, so those
		// filters see them in display order.
		childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		// Only double-click expansion applies the threshold. Other expansions store the full child
		// count as openCount.
		if (isDoubleClick) {
			childs = this.filterThresholdChilds(r, c, memberMap, isShowRow, childs);
		} else {
			memberMap.put("openCount", childs.size());
		}
		boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
		if (!admin && this.isFilterPerm() && CollectionUtils.isNotEmpty(childs)) {
			// A LinkedHashMap keeps the sorted order through the permission filter, and repeated
			// ids collapse to one entry.
			Map<Long, IDNumberTreeNode> num2node = new LinkedHashMap<>(16);
			for (IDNumberTreeNode child : childs) {
				num2node.put(child.getId(), child);
			}
			AnalyticsDimMemService.filterPermMems(modelId, dimNum, num2node);
			if (MapUtils.isEmpty(num2node)) {
				childs = new ArrayList<>();
			} else {
				childs = new ArrayList<>(num2node.values());
			}
		}
		// An empty result still returns normally, after a tip is shown.
		if (CollectionUtils.isEmpty(childs)) {
			this.getView().showTipNotification(ResManager.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。",
					"MultiDimQueryAnalysisPlugin_53", "fi-bcm-formplugin"));
		}
		return childs;
	}
}
