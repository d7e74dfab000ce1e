/*
 * Spreadsheet report plugin logic for multi-report pages: it checks cell permission markers,
 * rounds and unit-scales numeric cells, registers debug shortcuts and shows diagnostic forms. The
 * permission checks read the user objects "p" and "r" on cells and push masked or original values
 * back through SpreadClientInvoker. After each UPDATE_VALUE spread event, queued float cells are
 * cleared and enum indexes refreshed. The scale handlers share the dataTypeMap cache and the
 * currencyScale field. Scaled values are divided by the report unit before the client update
 * commands are queued.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.MergeControlDataUpgradeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.ResultPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
	
	/**
	 * Gates the shortcut and linkquery setup in afterCreateNewData when the matching accessor
	 * reports a mock creation.
	 */
	private boolean isMockCreateNewData = false;
	/**
	 * Cells handed to FloatLogicImpl.cacheClearDatas after every UPDATE_VALUE event; the list is
	 * never replaced, only passed on.
	 */
	private List<Cell> needToClearCell = new ArrayList<>();

	/**
	 * Cache of data type lookups per key, passed to CellDataTypeUtil so repeated cells avoid
	 * re-resolving; sized 16 to start.
	 */
	protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
	/**
	 * Fallback decimal scale used when no account scale is found; handleCurrencyScale4Ext
	 * overwrites it from getCurrencyScale() for every cell it rounds.
	 */
	protected int currencyScale = 2;
	/**
	 * When non-null after an UPDATE_VALUE event, these indexes drive
	 * FloatLogicImpl.UpdateEnumByindex over the selected float area.
	 */
	private List<Integer> updateenumindex;


	/**
	 * @param data data
	 * @return if spread‘s no-perm cells,return true
	 */
	private boolean isHasReadOrNoPerm(SpreadPostDataInfo data) {
		// Cells collected here are sent to the client in one update call after the scan, not one
		// call per cell.
		List<Map<String, Object>> encryptCells = new ArrayList<>();
		Recorder<Boolean> isHasReadOrNoPerm = new Recorder<>(false);
		// The predicate returns true for a restricted cell and false otherwise; allMatch stops
		// evaluating as soon as the predicate returns false, and the Recorder carries the result
		// out of the lambda.
		data.getValues().stream().allMatch(map -> {
			int rowIndex = (int) map.get("r");
			int colIndex = (int) map.get("c");
			Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
			// For a float member cell the whole row or column is scanned, so one restricted cell
			// in that line restricts the float cell too.
			if (cell.isFloatMember()) {
				boolean isRCHasReadOrNoPerm = false;
				if (getSpreadModel().isHorizon() == 2) {
					// horizon model, check current row cells of whether hasNoPerm.
					List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
					if (row != null) {
						isRCHasReadOrNoPerm = row.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
				} else {
					// portrait model, check current col cells of whether hasNoPerm.
					List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
					if (col != null) {
						isRCHasReadOrNoPerm = col.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
				}
				// The float cell's own value is sent back so the client shows the stored value
				// again.
				if (isRCHasReadOrNoPerm) {
					Map<String, Object> valMap = new HashMap<>(8);
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
					encryptCells.add(valMap);
					isHasReadOrNoPerm.setRecord(isRCHasReadOrNoPerm);
					return isRCHasReadOrNoPerm;
				}
			} else if (cell.isMdDataDomain() && (cell.getUserObject("p") != null
					|| cell.getUserObject("r") != null)) {
				Map<String, Object> valMap = new HashMap<>(8);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				// Formula cells get no value entry and so are not added to the update list, but
				// they still count as restricted.
				if (!cell.hasFormula()) {
					// Cells marked "r" get their real value back; cells marked only "p" get the
					// masked string instead.
					if (cell.getUserObject("r") != null) {
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
					} else {
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
					}
				}
				if (valMap.containsKey("v")) {
					encryptCells.add(valMap);
				}
				isHasReadOrNoPerm.setRecord(true);
				return true;
			}
			return false;
		});
		if (!encryptCells.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
		}
		return isHasReadOrNoPerm.getRecord();
	}

	/**
	 * Returns true when the given row or column index holds any cell marked "p" or "r"; in adjust
	 * mode the check is skipped and false returned. A null line from the sheet also yields false.
	 */
	private boolean checkDelRowColByPerm(int rowCol) {
		if (this.isAdjust()) {
			return false;
		}
		boolean ishasNoPermOrRead = false;
		if (getSpreadModel().isHorizon() == 2) {
			// horizon model, check current row cells of whether hasNoPerm.
			List<Cell> row = getEffectiveSheet().getRow(rowCol);
			if (row != null) {
				ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
						rc.getUserObject("r") != null);
			}
		} else {
			// portrait model, check current col cells of whether hasNoPerm.
			List<Cell> col = getEffectiveSheet().getCol(rowCol);
			if (col != null) {
				ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
						rc.getUserObject("r") != null);
			}
		}
		return ishasNoPermOrRead;
	}

	private boolean checkChangeFloatF7ByPerm(Cell cell) {
		if (this.isAdjust()) {
			return false;
		}
		if (cell.isFloatMember()) {
			Map<Integer, Boolean> rcPerms;
			// Per-thread memo keyed by row index in the horizon case or column index otherwise, so
			// repeated cells in the same line scan it only once per thread.
			if (ThreadCache.get("rcPerms") == null) {
				rcPerms = new HashMap<>(128);
			} else {
				rcPerms = (Map<Integer, Boolean>) ThreadCache.get("rcPerms");
			}
			boolean ishasNoPermOrRead = false;
			if (getSpreadModel().isHorizon() == 2) {
				// horizon model, check current row cells of whether hasNoPerm.
				if (rcPerms.get(cell.getRow()) == null) {
					List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
					if (row != null) {
						ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
					// The map is put back into ThreadCache so a freshly created map is kept for
					// later calls on this thread.
					rcPerms.put(cell.getRow(), ishasNoPermOrRead);
					ThreadCache.put("rcPerms", rcPerms);
				} else {
					ishasNoPermOrRead = rcPerms.get(cell.getRow());
				}
			} else {
				// portrait model, check current col cells of whether hasNoPerm.
				if (rcPerms.get(cell.getCol()) == null) {
					List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
					if (col != null) {
						ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null ||
								rc.getUserObject("r") != null);
					}
					rcPerms.put(cell.getCol(), ishasNoPermOrRead);
					ThreadCache.put("rcPerms", rcPerms);
				} else {
					ishasNoPermOrRead = rcPerms.get(cell.getCol());
				}
			}
			// For a restricted float cell the current value is pushed back so the client edit is
			// replaced by the stored value.
			if (ishasNoPermOrRead) {
				List<Map<String, Object>> encryptCells = new ArrayList<>();
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
				encryptCells.add(valMap);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
			}
			return ishasNoPermOrRead;
		} else if (cell.isMdDataDomain()) {
			boolean ishasNoPermOrRead = false;
			if (cell.getUserObject("p") != null ||
					cell.getUserObject("r") != null) {
				ishasNoPermOrRead = true;
				List<Map<String, Object>> encryptCells = new ArrayList<>();
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				// Only "p"-marked cells are masked on the client; an "r"-marked cell still returns
				// true but sends no update.
				if (cell.getUserObject("r") == null) {
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
					encryptCells.add(valMap);
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
				}
			}
			return ishasNoPermOrRead;
		}
		return false;
	}

	/**
	 * whether the cell's data type is default or currency, so that the report unit applies to it
	 */
	public boolean isChangeUnitType(Cell cell) {
		DataTypeEnum cellDataType = getCellDataType(cell);
		return DataTypeEnum.DEFAULT == cellDataType || DataTypeEnum.CURRENCY == cellDataType;
	}

	/**
	 * 抵销模板自定义业务
	 */
	public void rptAdjustOffsetTemplateUpdateValue(Cell cell) {

	}

	/**
	 * 抵销模板自定义业务
	 */
	public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell) {

	}

	@Override
	protected void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "fetchCellInfo", "F9", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "debugAcct", "F12", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "forceReleaseMutex", "M", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDiff", "Z", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "upgradeMergeStatus", "U", true, true, true);
	}

	public void upgradeMergeStatus() {
		// Runs only when the global parameter "updateMergeStatus" is true; otherwise the shortcut
		// does nothing.
		if (ConfigServiceHelper.getGlobalBoolParam("updateMergeStatus")) {
			try {
				MergeControlDataUpgradeService mergeControlDataUpgradeService = new MergeControlDataUpgradeService();
				Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
				// Scenario, year and period ids come from the current report parameters; a missing
				// entry throws and lands in the catch, which shows the error notification.
				long scenarioId = currentReportCommonParam4Pair.get("Scenario").p1;
				long yearId = currentReportCommonParam4Pair.get("Year").p1;
				long periodId = currentReportCommonParam4Pair.get("Period").p1;
				mergeControlDataUpgradeService.updateMcData(getModelId(), scenarioId, yearId, periodId);
				this.getView().showSuccessNotification("MergeStatus Update Success");
			} catch (Exception e) {
				log.error("update merge status error");
				log.error(e);
				this.getView().showErrorNotification("MergeStatus Update error:" + e.getMessage());
			}
		}
	}

	public void showDiff() {
		// get client spread json
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showDiff");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}

	public void showDiff(String json) {
		Map<String, Object> customs = new HashMap<>(16);
		// The diff between the client JSON and the server spread model is serialized with the
		// model into the custom params of the floating difference form.
		customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, getSpreadModel(), true)));
		customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
		// The template model is passed too only when it is saved by dimension.
		if (this.getTemplateModel().isSaveByDim()) {
			customs.put("template_model", ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
		}
		this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference", ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Shortcuts and linkquery visibility are set only on a real creation, not on a mock one.
		if (!isMockCreateNewData()) {
			registSpreadShortcutKey();
			// linkquery is only shown in RPT and CM applications
			if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView())) {
				setReportViewVisible(true, "linkquery");
			} else {
				setReportViewVisible(false, "linkquery");
			}
		}

	}

	public void handlePagingFloat(ResultPage areaPageResult) {
	}

	public void refreshFilterPanel() {
	}

	/**
	 * set view visible
	 * param num_threadtraceptint set the trace stack level
	 */
	public void setReportViewVisible(Boolean flag, String... keys) {
		// When "num_threadtraceptint" is set, it is parsed as the stack depth for a debug trace; a
		// non-numeric value logs the exception instead, and visibility is still applied either
		// way.
		String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
		if (StringUtils.isNotEmpty(param)) {
			try {
				int level = Integer.parseInt(param);
				log.debug("setReportViewVisible:\n" + Arrays.toString(keys) + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
			} catch (Exception e) {
				log.debug("setReportViewVisible:\n" + Arrays.toString(keys) + "\n" + e);
			}
		}
		this.getView().setVisible(flag, keys);
	}

	public void debugAcct() {
		// Opens the bcm_formularegister list modally; bound to F12 in registSpreadShortcutKey.
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId("bcm_formularegister");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(lsp);
	}

	/**
	 * fetch cell info
	 */
	protected Map<String, Object> getCellInfo() {
		// Shows a tip on an invalid selection and ignores extended area info.
		return getCellInfo(false, false);
	}

	/**
	 * fetch cell info
	 */
	public Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {
		// Uses the top-left cell of the current selection.
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		PositionInfo posInfo = cell == null ? null : getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
		// Order of choice: extended area info when asked for and the cell lies in an extended
		// area, then plain data cell info, else null. The tip is shown only when hideNotify is
		// false.
		if (supportExtInfo && posInfo != null) {
			return SpreadMemberUtil.getExtCellInfo(getSpreadModel(), posInfo, getCurrentReportCommonParam("number"), cell, getModelId(), false);
		} else if (cell != null && cell.isMdDataDomain()) {
			return SpreadMemberUtil.getCellInfo(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), false);
		} else {
			if (hideNotify) {
				return null;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		// Runs only after UPDATE_VALUE events, after the base handling has finished.
		if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
			if (needToClearCell != null) {
				FloatLogicImpl.cacheClearDatas(this.getPageCache(), needToClearCell);
			}
			if (updateenumindex != null) {
				// The area of the float member at the selection start limits which enum indexes
				// are refreshed; with no such area nothing is updated.
				PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), this.getSelectorStartRow(),
						this.getSelectorStartCol());
				if (ps != null) {
					FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
				}
			}
		}
	}

	/**
	 * Rounds a numeric data cell to the scale of its account and pushes the
	 * value, converted by the report unit, to the client.
	 */
	private void handleCurrencyScale(Cell cell) {


		// not a data cell, return

		if (!cell.isMdDataDomain()) {
			return;
		}

		// value is null ,return
		Variant val = cell.getVariant();
		// Nulls, empty values and non-numeric values are left untouched.
		if (val.isNull() || val.isEmpty() || !val.isNumeric()) {
			return;
		}

		// floatcell no need to find out,and also not need to update float cell
		if (cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")) {
			return;
		}

		// get scale
		DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(this.getModelId(), cell, this.getPageCache(), this.getSpreadModel(), dataTypeMap);

		// Only DEFAULT and CURRENCY cells are scaled; other types such as ratios keep their value.
		if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
			return;
		}
		BigDecimal numVal = val.toBigDecimal();
		int scale = this.currencyScale;
		List<String> accountnumber = new ArrayList<>();
		// collect account numbers from the cell's user object
		for (IDimMember account : cell.getUserObject().getMemberFromUserObject()) {
			if ("Account".equals(account.getDimension().getNumber())) {
				accountnumber.add(account.getNumber());
			}
		}
		// get scale from field.
		if (accountnumber.isEmpty() && this.getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {
			String fieldAccountNumber = this.getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
			accountnumber.add(fieldAccountNumber);
		}
		Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
		// If the account has no scale entry, currencyScale (2 by default) stays in force.
		if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null)
			scale = accountList.get(accountnumber.get(0));
		if (numVal != null){
			numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
			// The server cell keeps the rounded value in base units; only the client value is
			// unit-scaled.
			cell.setValue(numVal);
		}

		int unit = getReportUnitInfo();
		// Example: rounded value 12345.68 with unit 3 becomes 12345.68 / 10^3 = 12.34568; dividing
		// by a power of ten always terminates, so divide needs no rounding mode.
		if (unit != 0 && numVal != null) { // 单位转换
			numVal = numVal.divide(BigDecimal.TEN.pow(unit));
		}
		// Formula cells are rounded on the server but get no client update.
		if (!cell.hasFormula()){
			mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
		}

	}

	/**
	 * Rounds the numeric cells of an extended area to the scale of their account
	 * and pushes the values, converted by the report unit, to the client.
	 * When the account column itself changed, the whole row is handled.
	 */
	private boolean handleCurrencyScale4Ext(PositionInfo extPos, Cell updateCell) {

		// The extended header number for the column is cached per thread under "HeadCol" plus the
		// original area range plus the column index.
		String number = (String) ThreadCache.get("HeadCol" + extPos.getOriginalAreaRange() + updateCell.getCol(), () -> getSpreadModel().getExtHeadCol2(updateCell.getRow(), updateCell.getCol()));
		boolean isUpdateAcct = DimTypesEnum.ACCOUNT.getNumber().equals(number);
		// floatcell no need to find out,and also not need to update float cell
		if (updateCell.getUserObject("floatmember") != null &&
				(Boolean) updateCell.getUserObject("floatmember") && !isUpdateAcct) {
			return true;
		}

		List<Cell> row = new ArrayList<>(16);
		// When the account changed, every cell in the row may need a new scale, so the whole row
		// is processed.
		if (isUpdateAcct) {
			row = getEffectiveSheet().getRow(updateCell.getRow());
		} else {
			row.add(updateCell);
		}

		for (Cell cell : row) {
			// skip the updated account cell itself
			if (isUpdateAcct && cell.getCol() == updateCell.getCol()) {
				continue;
			}

			// skip float cells and non-numeric values
			Variant val = cell.getVariant();
			// Because && binds tighter than ||, non-numeric values are skipped here only when the
			// account did not change; otherwise toBigDecimal may throw and the catch logs it.
			if ((cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")) || val.isNull() || val.isEmpty() || !val.isNumeric() && !isUpdateAcct) {
				continue;
			}

			try {
				// Cells whose header is a float dimension of the extended area are not scaled;
				// lookup errors are logged and the cell is still processed.
				if (extPos.getExtendInfo().getFloatDimNums().contains(getSpreadModel().getExtHeadCol(cell.getRow(), cell.getCol()))) {
					continue;
				}
			} catch (Exception e) {
				log.error(e);
			}

			DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(this.getModelId(), cell, this.getPageCache(), this.getSpreadModel(), dataTypeMap);

			if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
				continue;
			}

			try {
				BigDecimal numVal = val.toBigDecimal();
				// The shared field is refreshed per cell, so it also changes the fallback used
				// later by handleCurrencyScale.
				currencyScale = getCurrencyScale();
				int scale = this.currencyScale;
				List<String> accountnumber = new ArrayList<>();
				Map<String, Integer> extHeadInfoColNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(extPos);
				if (extHeadInfoColNum2Indexs.containsKey(DimTypesEnum.ACCOUNT.getNumber())) {
					// The account column index is cached per thread under the original area range
					// alone, so every row of the area reuses it.
					int acctIndex = (Integer) ThreadCache.get(extPos.getOriginalAreaRange(), () -> extHeadInfoColNum2Indexs.get(DimTypesEnum.ACCOUNT.getNumber()));
					// collect account numbers from the account cell's user object
					if (getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject() != null) {
						for (IDimMember account : getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject()) {
							if ("Account".equals(account.getDimension().getNumber())) {
								accountnumber.add(account.getNumber());
							}
						}
					}
				}
				// get scale from field.
				if (accountnumber.isEmpty() && this.getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {
					String fieldAccountNumber = this.getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
					accountnumber.add(fieldAccountNumber);
				}
				Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
				if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null)
					scale = accountList.get(accountnumber.get(0));
				if (numVal != null){
					numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
					cell.setValue(numVal);
				}
				int unit = getReportUnitInfo();
				// Same unit division as in handleCurrencyScale, for example 1500.00 with unit 2
				// gives 15.0000.
				if (unit != 0 && numVal != null) { // 单位转换
					numVal = numVal.divide(BigDecimal.TEN.pow(unit));
				}
				// Unlike handleCurrencyScale, this sends a client update even for formula cells.
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
			} catch (Exception e) {
				log.error(e);
			}
		}

		// Always returns true; any per-cell failure is logged and the loop goes on to the next
		// cell.
		return true;
	}



}
