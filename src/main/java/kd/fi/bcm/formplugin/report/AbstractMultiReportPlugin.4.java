/*
 * Backs a multi-tab report page, checking cell edits and row/column insert or delete requests
 * before the spreadsheet applies them. Cell edits pass through handleUpdateValueBeforeEvent, which
 * checks read-only state and data type and cancels or rewrites the NotifyEvent; tips go through
 * showMessage, which also blanks the cell on the client. Row/column requests pass through
 * checkRowColCanDeal, a chain of guards in which the first failure cancels the event. In
 * save-by-dimension mode the chain then checks extension and float areas, records deleted
 * extension row IDs in the page cache under "delExts", and caches the spread model only when every
 * check passes.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	// 提示锁（不显示多次）
	private boolean unnum = false;// 不是数字
	/**
	 * Same once-only rule for the over-limit tip from isPassValue.
	 */
	private boolean overlimit = false;// 值超过限制
	/**
	 * Cleared after the first view-mode warning, so that warning appears once per plugin instance.
	 */
	private boolean isTip = true;

	/**
	 * 获取币别的数据精度
	 */
	protected int getCurrencyScale() {
		// Scenario and currency are read as member numbers; an "EC" currency becomes the current
		// organisation's own currency, and "DC" is translated through the process member in the
		// spread filter.
		Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("number");
		String scenario = param.get(DimTypesEnum.SCENARIO).toString();
		String currency = param.get(DimTypesEnum.CURRENCY).toString();
		if (currency.equals("EC")) {
			// p2 of the current org info is used as the entity number to look up that entity's
			// currency in the model.
			String entityNumber = (String) getCurrentOrgInfo().p2;
			QFilter numberFilter = new QFilter("number", "=", entityNumber);
			DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,currency",
					new QFilter[] { new QFilter("model", "=", getModelId()), numberFilter });
			currency = entity.getString("currency.number");
		}

		if (currency.equals("DC")) {
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			// With no process member in the filter, "DC" stays as it is and is used as-is in the
			// cache key and scale query.
			if (bp != null) {
				currency = (String) TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long)getRealOrgInfo().p1, bp, currency, 0L, 0L).p2;
			}
		}

		// Scales are cached per page under "model|scenario|currency", for example "101|S1|USD", so
		// the query below runs once per combination.
		String scaleCache = getPageCache().get(String.join("|", getModelId() + "", scenario, currency));
		if (StringUtils.isNotEmpty(scaleCache)) {
			return Integer.parseInt(scaleCache);
		}

		String selectFields = "scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		QFilter scenarioFilter = new QFilter("number", "=", scenario);
		QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);
		QFilter[] filters = { modelFilter, scenarioFilter, currencyFilter };
		DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
		// Falls back to 2 decimals when the scenario has no scale entry for this currency, and
		// that fallback is cached as well.
		int scale = 2;
		if (dimObj != null && dimObj.get("scale") != null) {
			scale = dimObj.getInt("scale");
		}
		getPageCache().put(String.join("|", getModelId() + "", scenario, currency), String.valueOf(scale));
		return scale;
	}


	protected void handleUpdateValueBeforeEvent(NotifyEvent e) {
		Cell c = (Cell) e.getSource();

		// In view mode the edit is cancelled unless isCsl() holds, except for MSN templates, which
		// skip this block entirely.
		if(isView() && !(template.getTemplateType() == TemplateTypeEnum.MSN.getType())){
			if(isTip){
				getView().showTipNotification(ResManager.loadKDString("报表查询页面录入的值或者删除的值不会保存。", "AbstractMultiReportPlugin_7", "fi-bcm-formplugin"));
				isTip = false;
			}
			if(!isCsl()){
				e.setCancel(true);
			}
		}
		// Runs for every edit, including ones already cancelled above, before the type checks.
		checkAndFixHideMember(c, true);
		if (c.isMdDataDomain()) {
			Variant val = new Variant(e.getParam());
			DataTypeEnum celldt = getCellDataType(c);
			// Text, enum and date cells take any content, so no numeric or range check is applied
			// to them.
			if (DataTypeEnum.TXT == celldt || DataTypeEnum.ENUMTP == celldt || DataTypeEnum.DATETP == celldt) {
				return;// 文本，日期，枚举等不做校验
			}
			if (!val.isNull() && !val.isNumeric()) {
				// 数值型不支持填入不是数字的内容，进行提示
				c.setValue(null);// 重置当前格内容
				e.setCancel(true);
				if (!c.hasFormula()) {
					String message = ResManager.loadKDString("不支持填入非数值内容。", "AbstractMultiSheetPlugin_33",
							"fi-bcm-formplugin");
					showMessage(message, e, !unnum);
					unnum = true;
					rptAdjustOffsetTemplateUpdateNullValue(c);
				}
				return;
			}
			// A numeric value reaches this point, so only its magnitude is checked against the
			// long range.
			if (!isPassValue(e)) {
				// 如果超出长度,进行提示
				e.setCancel(true);
				String message = ResManager.loadKDString("超过限制数值。", "AbstractMultiReportPlugin_9",
						"fi-bcm-formplugin");
				showMessage(message, e, !overlimit);
				overlimit = true;
			}
		} else {
			// 拓展区域中数值类型单元格不支持填入非数字内容
			DataTypeEnum datatype = getCellDataType(c);
			PositionInfo ps = getSpreadModel().getInAreaPositionByRow(c.getRow(), c.getCol());
			// Applies only to default or currency-typed columns of an extension area that are not
			// extension-dimension columns; those must stay numeric.
			if (ps != null && ps.getExtendInfo() != null
					&& (DataTypeEnum.DEFAULT == datatype || DataTypeEnum.CURRENCY == datatype)
					&& !(getSpreadModel().getExtFloatDimInfo(ps).containsKey(c.getCol()))) {
				Variant val = new Variant(e.getParam());
				if (!val.isNull() && !val.isNumeric()) {
					// 数值型不支持填入不是数字的内容，进行提示
					c.setValue(null);// 重置当前格内容
					e.setCancel(true);
					if (!c.hasFormula()) {
						String message = ResManager.loadKDString("不支持填入非数值内容。", "AbstractMultiSheetPlugin_33",
								"fi-bcm-formplugin");
						showMessage(message, e, !unnum);
						unnum = true;
					}
					return;
				}
			}
			// Date cells are normalised to an OA date string by trying three parse formats in
			// turn.
			if (datatype == DataTypeEnum.DATETP && c.getValue() != null) {
				Object param = e.getParam();
				String dateStr = param != null ? param.toString(): "";
				try {
					Date date = DateTimeUtils.parseStrDate(dateStr);
					dateStr = DateTimeUtils.convertToOADate(date);
				} catch (ParseException e1) {
					try {
						Date date = DateTimeUtils.parseStrDate2(dateStr);
						dateStr = DateTimeUtils.convertToOADate(date);
					} catch (ParseException parseException) {
						try {
							Date date = DateTimeUtils.parseStrDate3(dateStr);
							dateStr = DateTimeUtils.convertToOADate(date);
						} catch (ParseException parseException1) {
							log.error(parseException1);
						}
					}
				}
				finally {
					// The finally block always sets the check parameter: the converted OA date if
					// any parser succeeded, otherwise the raw text, or an empty string when the
					// parameter was null.
					e.setCheckParam(dateStr);
				}

			}
		}
	}

	protected boolean checkbyRedirectMembers(NotifyEvent e) {
		// Always returns false here; being protected, a subclass can override it.
		return false;
	}
	private void showMessage(String message, NotifyEvent e, boolean isShowTip) {
		Cell c = (Cell) e.getSource();
		// Sends a client update that sets the source cell to null, so the rejected input is
		// cleared even when the tip is suppressed.
		mergeInvokeUpdateValueCommands(
				Lists.newArrayList(packedUpdateCellMap(c.getRow(), c.getCol(), null)));
		if (isShowTip)
			getView().showTipNotification(message);
	}

	private boolean isPassValue(NotifyEvent e) {
		// The value comes from checkUpdateCellValByUnit, which applies the cell's unit before the
		// range check.
		BigDecimal bd = checkUpdateCellValByUnit(e);
		int xsws = bd.scale();
		// Scales above 14 are rounded to 10 decimals (HALF_UP); a value with 15 decimals is
		// compared after rounding to 10.
		xsws = xsws > 14 ? 10 : xsws;
		bd = bd.setScale(xsws, RoundingMode.HALF_UP);
		// Anything outside the signed 64-bit range fails, for example 9223372036854775808, one
		// above Long.MAX_VALUE.
		if (bd.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
			return false;
		}
		if (bd.compareTo(new BigDecimal(Long.MIN_VALUE)) < 0) {
			return false;
		}
		return true;
	}

	/**
	 * 检查是否可以操作行/列
	 * 
	 * @param e
	 */
	private void checkRowColCanDeal(NotifyEvent e) {
		// Guards run from general to specific: read-only state, closed period (only when model
		// parameter CM012 is on), report commit status, archive stage, then flow status. The first
		// one that fails cancels the event and stops.
		if (isView() || isOnlyReadTemplate()) {
			getView().showTipNotification(
					ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business"));
			e.setCancel(true);
			return;
		}
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
					"AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		// 判断报表的提交状态校验
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		if(reportStyleHandle.isCommitOrCompleteForReport()){
			getView().showTipNotification(ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business"));
			e.setCancel(true);
			return;
		}

		OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
		if (orgCommit2Archive.isStageArchive) {
			getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。",
					"AbstractMultiReportPlugin_851", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive) {
			getView().showTipNotification(ResManager.loadKDString("当前组织的报表流程状态为“已提交”或“已归档”，不可执行此操作。",
					"AbstractMultiReportPlugin_843", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		}
		// 按维度录入模式下校验模板是否设置成浮动模板
		if (getTemplateModel().isSaveByDim()) {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			if (isInFixAreaRecord(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9",
						"fi-bcm-formplugin"));
				e.setCancel(true);
				return;
			}

			// Deleting an extension header row, or every row of an extension area, is refused
			// before the extension-area branch can record row IDs.
			if ((RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()
					|| RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) && checkCanDelExtRC(excuteinfo)) {
				e.setCancel(true);
				return;
			}

			// Operations inside an extension area only record the deleted row IDs and are not
			// cancelled; the float checks below are skipped for them.
			if (isInExtAreaRecord(excuteinfo.getOperationdata())) {
				cacheDeleteEXTIDs(excuteinfo);
				return;
			}

			if (!isClickOnFloatArea(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9",
						"fi-bcm-formplugin"));
				e.setCancel(true);
				return;
			}
			((AskExcuteInfo) e.getSource()).setRev(AutoFloatLogicImpl.isRev);

			// 校验是否可以启动获取插入删除
			if (checkFloatAddOrDelRC(e, excuteinfo)) {
				return;
			}

			// Reached only when every float check passes, so the cached model reflects an
			// operation that will go ahead.
			cacheSpreadModel();
		}
	}

	// 校验是否删除了拓展维列头行或拓展区域所有行，true表示不可删除
	private boolean checkCanDelExtRC(AskExcuteInfo excuteinfo) {
		// A holder object is used because the forEach lambda cannot assign a local variable; once
		// ison is set, the remaining areas are skipped.
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		List<Integer> selrows = excuteinfo.getOperationdata();
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
			if (record.ison)
				return;
			if (position.getExtendInfo() == null)
				return;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			// The header row sits just above the area: for rows 5..8, selecting row 4 is refused.
			if (selrows.contains(rangemodel.getY_start() - 1)) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维列头行。", "AbstractMultiReportPlugin_259",
						"fi-bcm-formplugin"));
				return;
			}

			boolean isAllExtDelete = true;
			// Also refused when every row of the area is selected, for example 5, 6, 7 and 8 for
			// rows 5..8.
			for (int i = rangemodel.getY_start(); i <= rangemodel.getY_end(); i++) {
				isAllExtDelete = isAllExtDelete && selrows.contains(i);
				if (!isAllExtDelete)
					break;
			}
			if (isAllExtDelete) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维区域所有行。",
						"AbstractMultiReportPlugin_247", "fi-bcm-formplugin"));
			}
		});
		return record.ison;
	}

	private void cacheDeleteEXTIDs(AskExcuteInfo excuteinfo) {
		if (excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW) {
			Sheet sheet = getEffectiveSheet();
			Map<String, List<Long>> oriPos2DelRows = new HashMap<>(16);
			// The map is keyed by each area's original range and accumulates across delete
			// requests, since earlier entries are reloaded from the page cache before new IDs are
			// added.
			String delExtsJson = getPageCache().get("delExts");
			if (!StringUtils.isEmpty(delExtsJson)) {
				oriPos2DelRows = SerializationUtils.fromJsonString(delExtsJson, Map.class);
			}
			for (PositionInfo pos : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (pos.getExtendInfo() == null)
					continue;
				List<Integer> deleteRows = new ArrayList<>(16);
				RangeModel rangeModel = new RangeModel(pos.getAreaRange());
				excuteinfo.getOperationdata().forEach(p -> {
					if (rangeModel.getY_start() <= p && rangeModel.getY_end() >= p)
						deleteRows.add(p);
				});
				excuteinfo.getBatchOperationData().forEach(p -> {
					for (int i = 0; i < p.getSize(); i++) {
						if (rangeModel.getY_start() <= i && rangeModel.getY_end() >= i)
							deleteRows.add(p.getOprtPosition() + i);
					}
				});
				List<Long> delRowIds = oriPos2DelRows.get(pos.getOriginalAreaRange());
				if (delRowIds == null) {
					delRowIds = new ArrayList<>(16);
				}
				for (Integer deleteRow : deleteRows) {
					List<Cell> cells = sheet.getRow(deleteRow, false);
					// 取第一个拓展维行ID
					for (Cell cell : cells) {
						// The first cell with a non-zero extension row PKID identifies the row;
						// rows without one add nothing.
						if (cell.getEXTROWPKID() != 0) {
							delRowIds.add(cell.getEXTROWPKID());
							break;
						}
					}
				}
				oriPos2DelRows.put(pos.getOriginalAreaRange(), delRowIds);
			}
			getPageCache().put("delExts", SerializationUtils.toJsonString(oriPos2DelRows));
		}
	}

	/**
	 * 根据选择的行列数据(非连续)，取出需要插入或者删除的位置, 同时进行表范围内，数据越界的校验
	 * 
	 * @param e
	 * @param excuteinfo
	 */
	private boolean checkFloatAddOrDelRC(NotifyEvent e, AskExcuteInfo excuteinfo) {
		// A null direction means no float area is defined; direction true means horizontal
		// listing.
		if (isDirectHoriz() == null) {
			getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiReportPlugin_15",
					"fi-bcm-formplugin"));
			e.setCancel(true);
			return true;
		}
		boolean direct = isDirectHoriz();
		// Operation 0 is a row operation and 1 a column operation, going by the tips: horizontal
		// areas refuse rows and vertical areas refuse columns.
		if (direct && excuteinfo.getOperation() == 0) {
			getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。",
					"AbstractMultiReportPlugin_10", "fi-bcm-formplugin"));
			e.setCancel(true);
			return true;
		}
		if (!direct && excuteinfo.getOperation() == 1) {
			getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。",
					"AbstractMultiReportPlugin_11", "fi-bcm-formplugin"));
			e.setCancel(true);
			return true;
		}

		List<MatchBaseInfo> matchbaseinfos = matchBasePositonWithOperationdata(direct, excuteinfo);

		if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()
				|| RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			matchbaseinfos.forEach(match -> {
				if (match.getBasepoint() != null) {

					// Inside forEach, return only ends the handling of this match; other matches
					// are still processed.
					if (match.isOnlyOneRowCol) {
						getView().showTipNotification(String.format(
								ResManager.loadKDString("范围为%s的区域只有一行或者一列，不允许删除。",
										"AbstractMultiReportPlugin_12", "fi-bcm-formplugin"),
								match.getBasepoint().getDynaRange()));
						e.setCancel(true);
						getSpreadModel().getAreaManager().getDynaDelVal().clear();
						return;
					}

					match.getRowOrcols().forEach(rowcol -> {
						if (checkDelRowColByPerm(rowcol)) {
							e.setCancel(true);
							// The ThreadCache flag keeps the permission tip to one per pass over
							// the matched rows and columns; it is removed afterwards so the next
							// request can show it again.
							if(ThreadCache.get("tipshow") == null){
								ThreadCache.put("tipshow", 1);
								getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin"));
							}
							return;
						}
					});
					ThreadCache.remove("tipshow");
					deleteOlapData(match);
				}
			});
		}

		// 校验是否继续进行插入
		if (e.isCancel()) {
			return true;
		}

		if (RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if (match.getBasepoint() != null) {
					adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
				}
			}

		}

		if (RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()
				|| RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if (match.getBasepoint() != null) {
					RangeModel rm = new RangeModel(match.getBasepoint().getDynaRange());// 取出基准点的坐标
					// 计算范围内的行列索引，确认是不是全部的动态区域
					List<Integer> idx = new ArrayList<>();
					// Horizontal areas are checked by column index, vertical ones by row index;
					// for rows 10..12, selecting 10, 11 and 12 cancels the delete.
					if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
						// 横向罗列的是列
						for (int i = rm.getX_start(); i <= rm.getX_end(); i++) {
							idx.add(i);
						}
					} else {
						for (int i = rm.getY_start(); i <= rm.getY_end(); i++) {
							idx.add(i);
						}
					}
					if (excuteinfo.getOperationdata().containsAll(idx)) {
						getView().showTipNotification(ResManager.loadKDString("请不要删除全部区域行/列。",
								"AbstractMultiReportPlugin_14", "fi-bcm-formplugin"));
						e.setCancel(true);
						return true;
					}

				}
			}
		}
		// Returning false lets checkRowColCanDeal go on to cache the spread model.
		return false;
	}


}
