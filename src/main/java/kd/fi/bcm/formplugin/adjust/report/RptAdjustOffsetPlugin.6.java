package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashMultimap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.BooleanUtils;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	public void initCodeRuleData() {
		if (!isAddNew()) {
			return;
		}
		Object isUseCodeRule = getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if (null != isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = getView().getFormShowParameter().getCustomParam("isModifiable");
			// When the code rule is on, showNumber must be passed; a missing value throws here.
			String showNumber = getView().getFormShowParameter().getCustomParam("showNumber").toString();
			getPageCache().put("showNumber", showNumber);
			getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			// Only an actual Boolean false hides or disables the number field; null or a string
			// value leaves it as is.
			if (Boolean.FALSE.equals(isAddView)) {
				getView().setVisible(Boolean.FALSE, "number");
			} else {
				if (Boolean.FALSE.equals(isModifiable)) {
					// 编码不可修改时禁用编码字段
					getView().setEnable(Boolean.FALSE, "number");
				}
			}
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	/**
	 * 加载表格数据
	 */
	public void loadSpreadTableDataAndLockCol() {
		if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			// 锁定已经审批的调整
			lockAuditedSheet();
		} else {
			SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1,
					getEffectiveSheet().getMaxColumnCount());
		}
		restAjustLockCell();
	}

	protected void showFromView(String tab, String form) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), form, true));
		formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
		getView().showForm(formShowParameter);
	}

	private Map<String, ?> getCommonCustomParamMap() {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		// When the merge node is in the sheet, the forms opened from here get the default
		// consolidation org instead of the model's merge id.
		if (getAdjustModel().isMergeinspread()) {
			// 合并节点在表格中时，使用默认合并组织
			mergeid = getDefaultCslOrg().getLong("id");
		}
		paramMap.put("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = getView().getFormShowParameter().getCustomParam("selectedNodeId");
		paramMap.put("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		paramMap.put("yearId", getAdjustModel().getYearId());
		paramMap.put("perioId", getAdjustModel().getPeriodId());
		paramMap.put("scenarioId", getAdjustModel().getScenarioId());
		paramMap.put("cslscheme", this.getValue("cslscheme_id"));
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				paramMap.put("currencyId", com.getDimension().getNumber());
				break;
			}
		}
		paramMap.put("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		paramMap.put("bussinessType", this.getModel().getValue("bussnesstype"));
		paramMap.put("bussinessTypeName", this.getValue("businesstypetext"));
		paramMap.put("mergeinSpread", getAdjustModel().isMergeinspread());
		paramMap.put("isRADJ", getAdjustModel().isRADJ());
		paramMap.put("isbaseaccessible", getAdjustModel().isBaseAccessible());
		return paramMap;
	}

	@Override
	protected void initPage() {
		buildSpreadData();
		hideContextMenuItems();
	}

	protected void initCommonF7() {
		initPageViewPanel();
		bindCtrlMapping();
		// 初始化左侧公共维度
		initDefaultFirstMemberFromModel();
		this.getView().updateView("fieldsetpanelap");
	}

	@Override
	protected void buildSpreadData() {

		// Link pages discard the saved JSON and data, so the sheet is always rebuilt from the
		// model.
		if (isLinkPage()) {
			getAdjustModel().setSpreadJson(null);
			getAdjustModel().setData(null);
		}

		if (isAddNew()) {
			setBtnKeyShow("btn_showsamecolmun", true);
			setBtnKeyShowName("btn_showsamecolmun", true);
		}
		// 1.初始化表格数据
		refreshSheetData();

		// 2.控制列隐藏
		setColumnVisble();

		// 3.初始化F7控件
		initCommonF7();

		// 4.设置标题
		setCommonTitle();

		// New pages get toolbar permission directly and skip the permission style refresh, since
		// there is no saved data to check yet.
		if (isAddNew()) {
			// 新增页面直接设置工具栏权限
			setOperationPerm(true);
			setVisible();
		} else {
			// 5.刷新表格状态
			refreshSheetPermStyle();
		}

		// 6.着色自制数据列
		AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(getAdjustSheetHandler(), getRealEffectRows(), olapOrg -> StringUtils.isNotEmpty((String) getInputMemberReader().resolveInputValue("olaporg", olapOrg)));

		// 7.金额列格式化
		calMoney();

		// 8.表头标题
		setTitle();

		// 9.设置锁定样式
		AdjustStyleBuildServiceHelper.buildManualAdjustLockSpreadStyle(getAdjustSheetHandler(), getAdjustModel(), true, getOperationPerm(), isLinkPage());

	}

	/** 刷新Sheet数据 */
	protected void refreshSheetData() {
		// 按模板新增
		if ("addByTemplate".equals(getView().getFormShowParameter().getCustomParam("loadType"))) {
			Sheet sheet = this.getEffectiveSheet();
			// 转单刷新
			refreshSheetDataBySm(sheet);
			refreshSheetStyle();
		}
		// 默认刷新
		else {
			// 刷新基础数据
			String spreadjson = getAdjustModel().getSpreadJson();
			if (StringUtils.isEmpty(spreadjson)) {
				AdjustModelBuildServiceHelper.buildManualSpreadModel(getAdjustSheetHandler(), getAdjustModel(), isLinkPage());
				// 在最大行基础上增加100行（至少200行），最大列基础上增加5列
				spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(getEffectiveSheet().getMaxRowCount(), 100) + 100, getAdjustSheetHandler().getCurrentMaxCol() + 5);
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
			} else {
				// The saved JSON is pushed to the client before the model is repaired against it.
				SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), spreadjson);
				AdjustModelBuildServiceHelper.repairManualAdjustSpreadData(getAdjustSheetHandler(), getAdjustModel(), isLinkPage());
				// Cleared after the repair so the next createOrGetIndexMap rebuilds the column
				// index from the restored sheet.
				indexMap = null;
				refreshSheetStyle();
			}
			// 刷新表头表体样式
			AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
			AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(this.getAdjustSheetHandler(), this.isLinkPage());
		}

		getAreaPositionManger().setSpreadManager(this.getSpreadModel(), true);
		// 设置表格边框
		SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", 0, 0,
				getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
	}

	// 按模板重建表头并重新填入表体数据
	protected void refreshSheetDataBySm(Sheet sheet) {
		// 转换表格为分录数据
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);

		// The old layout is cleared before the template header is built; the body data was already
		// captured above.
		AdjustModelBuildServiceHelper.clearSpreadManger(this.getSpreadModel());

		AdjustModelBuildServiceHelper.buildAdjustSpreadHead(this.getAdjustSheetHandler(), this.getAdjustModel());

		// 表头样式
		AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
		int row = 0;
		// Read after the header rebuild, so the entity column index comes from the new template
		// layout.
		Integer entityCol = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet()).get("Entity");
		// 表体数据重新填入
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
			// Entry keys are row indexes held as strings; a non-numeric key throws here.
			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				// 跳过olaporg
				if ("olaporg".equals(cellSet.getKey())) {
					continue;
				}
				// Fields with no column in the rebuilt header are dropped.
				int col = createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
				if (col != -1) {
					Object value = cellSet.getValue();
					// For RADJ adjustments built from a template on the offset entry form, the
					// entity column is replaced with the merge id instead of the copied member.
					if (value != null && entityCol != null && col == entityCol && getAdjustModel().isRADJ() && "addByTemplate".equals(getView().getFormShowParameter().getCustomParam("loadType")) && "bcm_adjustoffset_entry".equals(getView().getEntityId())) {
						value = getAdjustModel().getMergeId();
					}
					postDataInfoList.add(MapInitHelper.ofCvMap(row, col, value));
				}
			}

		}
		handleUpdateMulvalueAfterEvent(postDataInfoList);
		// 表体样式
		AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(this.getAdjustSheetHandler(), this.isLinkPage());
		// At least 400 rows, and never fewer than the larger of the handler's and the sheet's row
		// counts. Columns get 5 spare.
		String spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(Math.max(this.getAdjustSheetHandler().getMaxRow(), this.getEffectiveSheet().getMaxRowCount()), 400), getAdjustSheetHandler().getCurrentMaxCol() + 5);
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
	}

	void refreshSheetPermStyle() {
		// Dropped first so the index map is rebuilt from the current sheet, not a stale layout.
		this.indexMap = null;
		indexMap = this.createOrGetIndexMap();
		refreshAdjustDataPermStyle();
		boolean isByolap = true;
		Integer entrySource = indexMap.get("entrysource");
		if (entrySource != null) {
			// 来源为8的分录不允许操作
			isByolap = !"8".equals(this.getEffectiveSheet().getCell(1, entrySource).getValue() + "");
		}
		// Toolbar operations need all three: a source other than 8, read-write data permission and
		// the adjust class check.
		setOperationPerm(isByolap && getDataPerm() == PermEnum.READWRITE.getValue() && getAdjustPermClassStyle());

		// A "read" custom parameter locks the sheet and toolbar even when operation permission is
		// granted.
		if (getFormCustomParam("read") != null || !getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "adjustreport", true);
		}
		setVisible();
	}

	/**
	 * 权限控制 刷新及校验表格权限
	 */
	protected void refreshAdjustDataPermStyle() {

		// A model in this list gets read-write directly, and no common or spread member checks
		// run.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			List<Integer> realEffectRowList = getRealEffectRows();

			final int[] dataPerm = {this.checkCommDimDataPermStyle()};

			Set<Integer> bigicmalColSet = getBigicmalColSet();

			boolean isLocked = false;
			// With no permission on the common dimensions, every amount column of every effective
			// row is masked. Otherwise masking is decided per row from the spread dimension
			// members.
			if (dataPerm[0] == PermEnum.NOPERM.getValue()) {
				isLocked = true;
				realEffectRowList.forEach(r ->
						bigicmalColSet.forEach(c ->
								getAdjustSheetHandler().setCellValue(r, c, "********************************************************************************", Boolean.TRUE)
						)
				);
			} else {
				Set<Integer> noPermRows = Sets.newHashSet();
				isLocked = dataPerm[0] != PermEnum.READWRITE.getValue();
				for (SpreadDimensionEntry sEntry : getAdjustModel().getSpreadDimensionEntries()) {
					// 关联过程下不校验组织维度的成员权限
					if ("Entity".equals(sEntry.getDimension().getNumber())
							&& OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
						continue;
					}
					int col = getAreaPositionManger().getColIndexBySign(sEntry.getDimension().getNumber());
					HashMultimap<Long, Integer> result = HashMultimap.create();
					realEffectRowList.forEach(row -> {
						Long membId = LongUtil.toLong(getEffectiveSheet().getCell(row, col).getUserObject("membid"));
						// Rows whose member id resolves to 0 are left out of the permission match.
						if (membId != 0L) {
							result.put(membId, row);
						}
					});

					Set<Long> noPermSet = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet());
					if (!noPermSet.isEmpty()) {
						noPermSet.forEach(noPermId -> noPermRows.addAll(result.get(noPermId)));
						// NOPERM is sticky across the remaining spread dimensions, and only the
						// rows holding the offending members are masked below.
						dataPerm[0] = PermEnum.NOPERM.getValue();
						isLocked = true;
					}
					// The read-only check runs only while nothing is locked yet, so it can never
					// downgrade NOPERM to READONLY. A NOPERM found on a later dimension still
					// overrides an earlier READONLY.
					if (!isLocked && !CollectionUtils.isEmpty(PermissionServiceImpl.getInstance(Long.valueOf(getModelId())).matchReadPermMembers(Long.valueOf(sEntry.getDimension().getId()), sEntry.getDimension().getMemberEntityNumber(), result.keySet()))) {
						isLocked = true;
						dataPerm[0] = PermEnum.READONLY.getValue();
					}
				}
				noPermRows.forEach(r ->
						bigicmalColSet.forEach(c ->
								getAdjustSheetHandler().setCellValue(r, c, "********************************************************************************", Boolean.TRUE)
						)
				);
			}
			setDataPerm(dataPerm[0]);
		}
	}

	protected Set<Integer> getBigicmalColSet() {
		// Parallel collection into a set, so the column order is not kept.
		return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
	}


	public int checkCommDimDataPermStyle() {
		Map<String, Integer> permMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
		getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				String key = null;
				int dimPerm;
				// The merge node entry is checked against the adjust model's merge id rather than
				// its own member, and its masked value goes to the "entity" field.
				if (com.getNumber().equals("bcm_mergenode")) {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), getAdjustModel().getMergeId(), com.getDimension().getNumber());
					key = "entity";
				} else {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), com.getMember().getId(), com.getDimension().getNumber());
					key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					// A placeholder keeps the real member id but shows "***" as number and name,
					// so the F7 field hides the member without losing the id.
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);
				}
			}
		});

		// The strongest restriction wins: NOPERM over READONLY over READWRITE.
		int perm = PermEnum.READWRITE.getValue();
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	/**
	 * 刷新数据以及样式
	 */
	void refreshSheetStyle() {
		// 行数
		int maxRow = getEffectiveSheet().getMaxRowCount();
		// 列数
		int maxCol = getEffectiveSheet().getMaxColumnCount();

		// 按成员刷新单元格显示值
		getEffectiveSheet().iteratorRangeCells(1, maxRow, 0, maxCol, cell -> {
			if (!CollectionUtils.isEmpty(getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
				String dimNumber = ((IDimension) getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
				DimMemberNode dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
				if (dimMemberNode != null) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), dimMemberNode.toString());
				}
			}
		});

		Map<String, Integer> indexMap = createOrGetIndexMap();
		AdjustModelUtil.moneyCols.forEach(sign -> indexMap.entrySet().forEach(entry -> {
			String key = entry.getKey();
			Integer col = entry.getValue();
			// A sign matches its own key or any key starting with sign plus "_", e.g. "X" and
			// "X_2" but not "XY".
			if (key != null && (key.equals(sign) || key.startsWith(sign + "_")) && col != null) {
				// 设置金额列对齐
				getAdjustSheetHandler().setAlign(1, maxRow, col, 1, 2);
			}
		}));
	}

	void setReportPanel(boolean isHidden) {
		// In split-screen mode the bottom panel is always hidden and cached as hidden, whatever
		// isHidden says.
		if (isSpiltScreanModel()) {
			SplitContainer bottomTemplate = getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, true);
			getPageCache().put("bottom_template_isHidden", Boolean.TRUE.toString());
			if (getDataPerm() != 1) {
				closeSpiltScreanPage();
			} else {

				// Committed or audited adjustments are sent to the bottom page as protected ("1");
				// any other status sends "0".
				boolean isLockStatus = RptAdjustStatusEnum.COMMIT.status().equals(this.getAdjustModel().getStatus())
						|| RptAdjustStatusEnum.AUDIT.status().equals(this.getAdjustModel().getStatus());
				// 下发锁定事件
				CommandParam setLockStatusCom = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom",
						"setProtected", isLockStatus ? "1" : "0");

				AdjustWebSocketCommandProcessor.sendCommandParam(setLockStatusCom.getReceiver(),
						setLockStatusCom.getReceiver(), getSpiltScreanPageId(), getSpiltScreanPageId(),
						setLockStatusCom);
			}
		} else {
			SplitContainer bottomTemplate = getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, isHidden);

			// isHidden is false inside this branch, so the XOR leaves just the cached flag, and a
			// missing cache counts as hidden. The bottom form is therefore opened once and then
			// marked shown, so repeated calls with isHidden false do not open it again.
			if (!isHidden && Boolean.parseBoolean((getPageCache().get("bottom_template_isHidden") == null ? "true"
					: getPageCache().get("bottom_template_isHidden"))) ^ isHidden) {
				getPageCache().put("bottom_template_isHidden", Boolean.toString(isHidden));
				showFromView("bottom_template", "bcm_adjustoffset_bottom");
			}
		}
	}

	void setProcessValue(String process) {

		QFilter qFilter = new QFilter("model", "=",
				getView().getFormShowParameter().getCustomParam("model"));
		qFilter.and("number", "=", process);
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"),
				"id,number,name", new QFilter[] { qFilter });

		// If the process member is missing in this model, the user is told and the common
		// dimensions are left unchanged.
		if (obj == null) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("不存在过程成员:%1$s，请先升级体系。", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]),
					process));
			return;
		}

		// Only the first process dimension entry is updated, and the model is re-cached so the
		// change persists.
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (!DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
				continue;
			}

			Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
			member.setDimension(com.getDimension());
			com.setMember(member);
			cacheAdjustModel(getAdjustModel());
			break;
		}
	}
}
