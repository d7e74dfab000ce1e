/*
 * Rescales a report spreadsheet's displayed amounts and unit captions when the report's amount
 * unit changes, where the unit is stored as a power-of-ten exponent. getReportUnitInfo supplies
 * the exponent to every rescaling method. Server values are divided by ten to that power before
 * they are pushed to the client, and client input is multiplied back by the same power. Cell data
 * types come from getCellDataType, which reads dataTypeMap, so the unit methods refresh that map
 * before they classify cells. Two lookups, the parent organisation currency and the conversion
 * path, are memoised in fields and in the page cache so later calls skip the queries.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.model.ReportShowSetInfo;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 *  多元报表基类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab,
	BeforeF7SelectListener {

	/**
	 * 记录每种数据类型的替换表号口径及其参数
	 */
	protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	/**
	 * Holds a model id that none of the methods below read; they call getModelId() instead.
	 */
	protected long modelId = 0l;

	/**
	 * Memo for getParentOrgCurrencyNumb, backed by the page cache entry "parentCurrency".
	 */
	private String parentCurrency;
	
	/**
	 * Memo for containsInCvtPath: the currency numbers on the organisation's conversion path,
	 * without its first node.
	 */
	private List<String> pathNodes;

	protected void changeDataUnitDisplay() {
		// The new exponent gives the new caption, and the exponent saved under "oldunit" gives the
		// caption to look for in the cell text.
		int dataUnit = getReportUnitInfo();
		String unitName = getUnitName(dataUnit);
		String oldunit = this.getPageCache().get("oldunit");
		String oldUnitName = "";
		if (oldunit != null) {
			oldUnitName = getUnitName(Integer.parseInt(oldunit));
		}
		String number = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString();
		// Resolves the currency parameter to a concrete currency so that its member name can
		// follow the unit in the caption.
		number = getConcreteCY(number);
		IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), number);
		String curname = memberByNum.getName();

		final String dataUnitName = unitName;
		final List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
		final String finalOldUnitName = oldUnitName;
		// Only two kinds of formula cell are touched: newrptinfo cells that read template.data get
		// their caption text rewritten, and xgetcolsum cells get their number rescaled.
		getEffectiveSheet().iteratorCells(c -> {
			String formula = c.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")
					&& formula.contains("template.data")) {
				try {
					String cyName = curname;
					// 人民币的取值为 元
					if (ResManager.loadKDString("人民币","AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(cyName)) {
						cyName = ResManager.loadKDString("元","AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
					}
					if (c.getValue() != null) {
						Expression exp = ExcelFormulaPaserHelper.parse(formula);
						String finalCyName = cyName;
						ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e1 -> {
							if (e1 instanceof FunctionExpr) {
								Object value1 = c.getValue();
								if(((FunctionExpr) e1).getFuncionName().equalsIgnoreCase("newrptinfo")
										&& ((FunctionExpr) e1).getParameters().get(1).toString().contains("template.data")) {
									// The first function argument, with quotes removed, is the
									// fixed label that comes before the unit, so the old and new
									// strings differ only in the unit name.
									String showText = ((FunctionExpr) e1).getParameters().get(0).toString().replaceAll("\"", "");
									// find 旧单位名称拼接的字符串，replace 为新单位名称拼接的字符串
									String replace = value1.toString()
											.replace(showText + finalOldUnitName + finalCyName, showText + dataUnitName + finalCyName);
									c.setValue(replace);
								}
							}

						});
						cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), c.getValue()));
						// Removing "oldunit" here does not affect later cells, because the old
						// caption was captured in finalOldUnitName before the loop.
						getPageCache().remove("oldunit");
					}
				} catch (Exception e) {
					// Any failure while parsing or rewriting a caption is reported as one business
					// error, which stops the whole update.
					throw new KDBizException(ResManager.loadKDString("金额单位解析失败。","AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}

			} else if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")) {
				Object value = c.getValue();
				if (value instanceof BigDecimal) {

					// Dividing by an exact power of ten never throws. For example, 12345 with
					// exponent 4 becomes 1.2345.
					BigDecimal unit = BigDecimal.TEN.pow(dataUnit);
					BigDecimal cur = BigDecimal.ZERO;
					// A value saved as "oldx" is preferred as the source of the division, so a
					// repeated unit change does not divide an already scaled number again.
					if (c.getUserObject("oldx") == null) {
						cur = ((BigDecimal) value).divide(unit);
					} else if (c.getUserObject("oldx") instanceof BigDecimal) {
						cur = ((BigDecimal) c.getUserObject("oldx")).divide(unit);
					}
					cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), cur));
				}

			}

		});
		// All collected cells are sent to the client view named "report" in one call.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));

		Map<String, Object> language = new HashMap<>(16);
		Map<String, Object> parm = new HashMap<>(16);
		// The unit button caption is set only for the current language tag, written with
		// underscores, for example zh_CN.
		language.put(Lang.get().getLangTag().replace("-", "_"), 
				String.format(ResManager.loadKDString("%s元表","AbstractMultiReportPlugin_172", "fi-bcm-formplugin", new Object[0]),unitName));
		parm.put("text", language);
		this.getView().updateControlMetadata("btn_dataunit", parm);
	}

	/**
	 * Maps an exponent to its localised unit word, for example 4 to ten-thousand and 8 to
	 * hundred-million. Any other value, including 0, gives an empty string, which leaves the
	 * caption without a unit.
	 */
	private String getUnitName(int dataUnit) {
		String unitName = "";
		switch (dataUnit) {
		case 4:
			unitName = ResManager.loadKDString("万","AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
			break;
		case 3:
			unitName = ResManager.loadKDString("千","AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
			break;
		case 6:
			unitName = ResManager.loadKDString("百万","AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
			break;
		case 8:
			unitName = ResManager.loadKDString("亿","AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
			break;
		case 10:
			unitName = ResManager.loadKDString("百亿","AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
			break;
		case 7:
			unitName = ResManager.loadKDString("千万","AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		return unitName;
	}

	/**
	 * Keeps the page-cache entry "positionOfUnit" (stored as "col:row") pointing at a cell whose
	 * formula starts with the currency weave formula. direct 1 searches the stored column from the
	 * top, and direct 2 searches the stored row from the left.
	 */
	public void findPositionOfUnit(int direct) {
		Sheet activeSheet = getEffectiveSheet();
		String position = this.getPageCache().get("positionOfUnit");
		// Without a stored position there is nothing to relocate.
		if (position == null) {
			return;
		}
		int nowRow = Integer.parseInt(position.split(":")[1]);
		int nowCol = Integer.parseInt(position.split(":")[0]);
		Cell cell = activeSheet.getCell(nowRow, nowCol);
		if(null != cell){
			String formula = cell.getFormula();
			// When the stored cell still holds the unit formula, the position is kept unchanged.
			if(null != formula && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
				return;
			}
		}
		if (direct == 1) {
			int maxRow = activeSheet.getMaxRowCount();
			for (int row = 0; row < maxRow; row++) {
				cell = activeSheet.getCell(row, nowCol);
				if(null != cell){
					String formula = cell.getFormula();
					if(null != formula && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}				
			}
		} else if (direct == 2) {
			int maxCol = activeSheet.getMaxColumnCount();
			for (int col = 0; col < maxCol; col++) {
				cell = activeSheet.getCell(nowRow, col);
				if(null != cell){
					String formula = cell.getFormula();
					if(null != formula && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}			
			}
		}
		// When no matching cell is found in the searched line, the entry is overwritten with null.
		getPageCache().put("positionOfUnit", null);
	}
	
	/**
	 * 根据单位显示更新数据
	 * @param e
	 * @return
	 */
	public BigDecimal checkUpdateCellValByUnit(NotifyEvent e){
		// Converts a value typed by the user at the displayed unit back to full size; text and
		// percentage cells are left unchanged.
		Cell cell = (Cell) e.getSource();
		int unit = getReportUnitInfo();
		BigDecimal val = new Variant((Object) e.getParam()).toBigDecimal();
		if (val != null && unit != 0
				&& getCellDataType(cell) == DataTypeEnum.DEFAULT ) {

			// Multiplying by 10^unit appends unit zero digits to the scale, so removing that many
			// places is exact. For example, 1.234567 with exponent 4 gives 12345.670000, whose
			// scale 6 drops to 2, giving 12345.67.
			val = val.multiply(BigDecimal.TEN.pow(unit));
			int nowscale = val.scale();
			// When the scale is smaller than the exponent, for example 12 (scale 0) with exponent
			// 4 giving 120000, the result is set to scale 0 instead of going negative.
			nowscale = nowscale < unit ? 0 : nowscale - unit;
			val = val.setScale(nowscale);
		}
		return val;
	}
	
	public int getReportUnitInfo(){
		Sheet activeSheet = getEffectiveSheet();
		// A sheet with no stored unit is treated as exponent 0, meaning no unit.
		if (null == activeSheet.getUserObject("dataunit")) {
			activeSheet.putUserObject("dataunit", 0);// 无单位
		}
		Integer unit =(Integer) activeSheet.getUserObject("dataunit");
		// A parent view's report display setting with scope "all" overrides the sheet's exponent.
		if (getView().getParentView() != null && StringUtils.isNotEmpty(getView().getParentView().getPageCache().get("rptshowset")) ) {
			ReportShowSetInfo rptShowInfo = (ReportShowSetInfo) deSerializedBytes(
					getView().getParentView().getPageCache().get("rptshowset"));
			if (rptShowInfo != null && ReportShowSetInfo.UnitScopeEnum.all == rptShowInfo.getUnitScope()) {
				// The exponent is parsed from the characters that follow the first eight
				// characters of the unit key.
				int newUnitSize = Integer.parseInt(rptShowInfo.getDataUnit().key.substring(8));
				activeSheet.putUserObject("dataunit", newUnitSize);
			}
		}
		return unit;
	}
	
	public void updateClientValuesWhenUnitChange() {
		Sheet activeSheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		int unit = getReportUnitInfo();
		// Refreshes dataTypeMap first, because isChangeUnitType and getCellDataType classify cells
		// from it.
		dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(),getSpreadModel(),getTemplateModel());
		int scale = getCurrencyScale();
		activeSheet.iteratorCells(cell -> {
			Variant value = cell.getVariant();
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(), cell);
			// Cells whose user object "p" is set are skipped, so the client keeps its current
			// value for them.
			if ((cell.isMdDataDomain() && !value.isNull()) || xSumcell != null) {
				if (null != cell.getUserObject("p")) {
					return;
				}
				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				// Because of operator precedence, a cell linked to an xsum unit cell of a
				// changeable type qualifies even when its own value is not numeric.
				if (value != null &&value.isNumeric() && isChangeUnitType(cell) ||(xSumcell != null &&isChangeUnitType(xSumcell))
						) {

					Variant right = Variant.getTenPow(unit);
					Variant newData = value.isNumber() ? new Variant(value).divide(right) : value;
					// Dividing moves digits right, so the result keeps currency scale plus
					// exponent places. For example, with scale 2 and exponent 4, 12345678.9
					// becomes 1234.567890.
					e.put("v", newData.toBigDecimal().setScale(scale + unit, RoundingMode.HALF_UP));
				} else {
					e.put("v", value.getValue());
				}
				cellValues.add(e);
			}	
		});
		
		// Number of 10^unit handed to structureValueMap for the rows of extended areas.
		Variant powSum = new Variant(Math.pow(10, unit));
		
		// Only areas that carry extend information are rescanned, covering every row between the
		// area's start and end rows. Float member cells are excluded.
		for(PositionInfo posinfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(posinfo.getExtendInfo() == null) {
				continue;
			}
			RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
			
			int startRowIndex = rangeModel.getY_start();
			int endRowIndex = rangeModel.getY_end();
			for(int i = startRowIndex; i <= endRowIndex; i++ ) {	
				for(Cell cell : activeSheet.getRow(i)) {
					Variant value = cell.getVariant();
					if(!cell.isFloatMember() && value.isNumeric() && isChangeUnitType(cell)) {
						structureValueMap(cell, powSum, cellValues, scale);
					}
				}
			}
		}
		
		if (!cellValues.isEmpty()){
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
			// Users who are not model managers have cell styles and edit status re-applied after
			// the values change, and the spread model is cached again.
			if(!MemberPermHelper.isModelManager(getModelId())){
				ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
				reportStyleHandle.statusControl(true, isWithCwp());
				cacheSpreadModel();
			}
			
		}
		// Zero values are hidden only when configuration CM015 is on and the report is not a
		// work-paper template; otherwise hiding is switched off explicitly.
		if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM015.getNumber())) {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report",true);
		} else {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report",false);
		}
	}
	
	/**
	 * 根据单位切换改变单元格值
	 * @param cellsUpdate
	 */
	
	public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
		Sheet activeSheet = getEffectiveSheet();
		int unitSize =  getReportUnitInfo();
		if(unitSize == 0){
			return;
		}
		BigDecimal unit = BigDecimal.TEN.pow(unitSize);
		dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(),this.getSpreadModel(),getTemplateModel());
		boolean saveByDim = getTemplateModel().isSaveByDim();
		// The style JSON, read by row and then by column, is needed only for templates that are
		// not saved by dimension.
		JSONObject finalDataTable = saveByDim ? new JSONObject() : this.getStyleByJson();
		for (Map<String, Object> cellData : cellsUpdate) {
			Object value = cellData.get("v");
			int row = (int) cellData.get("r");
			int col = (int) cellData.get("c");
			Cell cell = activeSheet.getCell(row, col);
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(), cell);
			// A cell qualifies when it is a non-float numeric default or currency cell, or when it
			// is linked to a changeable xsum unit cell. Only non-empty values are divided.
			if (value != null &&!cell.isFloatMember() && 
					(getCellDataType(cell) == DataTypeEnum.DEFAULT||getCellDataType(cell) == DataTypeEnum.CURRENCY)
					&& new Variant(value.toString()).isNumeric() && org.apache.commons.lang3.StringUtils.isNotEmpty(value.toString()) || 
						value != null && ( xSumcell != null &&isChangeUnitType(xSumcell) )){
				    if(value instanceof String){
						 cellData.put("v", new BigDecimal(value.toString()).divide(unit));
					 }else{
						cellData.put("v", ((BigDecimal) value).divide(unit));
					 }
			}
			// Cells whose number format itself requires unit scaling are divided as well. The
			// division starts again from the original value, so a cell matched by both checks is
			// still divided only once.
			if(!saveByDim && value instanceof Number){
				Object rowObj = finalDataTable.get(cell.getRow() + "");
				if(rowObj != null){
					JSONObject spreadCell = (JSONObject) ((JSONObject) rowObj).get(cell.getCol() + "");
					if(null != spreadCell){
						Object styleObj = spreadCell.get("style");
						Object formatter;
						if(null != styleObj &&  isNeedUnitChange(formatter = ((Map)styleObj).get("formatter"))){
							cellData.put("v", ((BigDecimal) value).divide(unit));
						}
					}
				}

			}
		}
	}
	

	
	/**
	 * Classifies a cell without detail handling.
	 */
	protected DataTypeEnum getCellDataType(Cell cell) {
		return getCellDataType(cell, false);
	}

	protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
		// Data-domain cells are reduced to five numeric or typed kinds, with currency counted as
		// default. Every other kind becomes text, and as a side effect the cell's value is stored
		// as its string form.
		if(cell.isMdDataDomain()){
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap, isDetail);
			if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) 
				return DataTypeEnum.DEFAULT;
			if (DataTypeEnum.PROPORTION == dataType) 
				return DataTypeEnum.PROPORTION;
			if (DataTypeEnum.UNCURRENCY == dataType) 
				return DataTypeEnum.UNCURRENCY;
			if (DataTypeEnum.ENUMTP == dataType) 
				return DataTypeEnum.ENUMTP;
			if (DataTypeEnum.DATETP == dataType)
				return DataTypeEnum.DATETP;
			
			
			//其他返回 DataTypeEnum.TXT
			if(cell.getValue() != null){
				cell.setValue(String.valueOf((Object) cell.getValue()));//处理数字类型。
			}
			return DataTypeEnum.TXT;
			
		}
		
		// Cells outside the data domain keep whatever type the utility reports.
		return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
	}

	/**
	 * 更新指定单元格的显示值
	 *
	 * @param r
	 * @param c
	 * @param ordinal
	 *            -1: 本期 0: 期初 1: 期末 否则当前期间的年初
	 */
	protected void invokeJsupdateCellValues(int r, int c, int ordinal){
		// Writes the period description text into the server cell as well, so the server sheet and
		// the client show the same text.
		String msg = getEffectiveSheet().getCell(r,c).displayDimMsg(ordinal);
		getEffectiveSheet().getCell(r, c).setValue(msg);
		List<Map<String, Object>> cellValues = new ArrayList<>();
		cellValues.add(packedUpdateCellMap(r, c, msg));
		invokeSpreadUpdateValueMethod(cellValues);
	}

	/**
	 * 更新指定单元格的显示值 ，添加到列表,不刷新
	 *   @param r
	 *  @param c
	 * @param ordinal -1: 本期 0: 期初 1: 期末 否则当前期间的年初
	 * @param cellValues
	 */
	protected void collectupdateCellValues(int r, int c, int ordinal,List<Map<String, Object>> cellValues){
		// Same as invokeJsupdateCellValues, except that the map is only added to cellValues and
		// the caller must send it to the client.
		String msg = getEffectiveSheet().getCell(r,c).displayDimMsg(ordinal);
		getEffectiveSheet().getCell(r, c).setValue(msg);
		cellValues.add(packedUpdateCellMap(r, c, msg));
	}

	protected String getConvertInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(createConvertInfoFromEntity());
		return sb.toString();
	}

	/**
	 * Builds the text "orgNumber(ownCurrency->parentCurrency)" for the real organisation.
	 * Organisations below level 3 give an empty string.
	 */
	private String createConvertInfoFromEntity() {
		Map<String, Object> map = this.getCurrentReportCommonParam4StringKey("id");
		long orgId = Long.parseLong(map.get("Entity").toString());
		long yearId = Long.parseLong(map.get("Year").toString());
		long periodId = Long.parseLong(map.get("Period").toString());
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getRealOrg();
		// The Entity id from the report parameters is replaced by the real organisation's id; only
		// year and period come from the parameters.
		orgId = org.getLong("id");
		if(org.getInt("level") < 3){
			return sb.toString();
		}
		DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId,yearId,periodId);
		// 获取上级组织的货币
		IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(orgId,getModelId());
		sb.append(org.getString("number")).append('(').append(before.getString("name")).append("->").append(cyNode.getName()).append(')');
		return sb.toString();
	}

	private DynamicObject getRealOrg() {
		// Looks up the organisation id held in the first element of getRealOrgInfo() in the entity
		// member tree, reading its number, level and parent currency.
		QFilter qFilter = new QFilter("id","=", getRealOrgInfo().p1);
		StringBuilder selectFields = new StringBuilder("id, number, parent.currency.number, model, level");
		DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(),new QFilter[]{qFilter});
		return org;
	}

	private String getParentOrgCurrencyNumb(Long orgId, Long yearId, Long periodId) {
		// Checks the field, then the page cache, then the database. Organisations below level 3
		// store the text "NULL", so the cached entry is never empty and the query is not repeated.
		if (parentCurrency == null) {
			// 从缓存拿
			parentCurrency = getPageCache().get("parentCurrency");
			if (StringUtils.isEmpty(parentCurrency)) {
				DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
				if (org.getInt("level") < 3) {
					parentCurrency = "NULL";
				} else {
					parentCurrency = org.getString("currency.number");
				}
				getPageCache().put("parentCurrency", parentCurrency);
			}
		}
		return parentCurrency;
	}

	private boolean containsInCvtPath(String currency, Object orgId){
		// The path is loaded once per plugin instance. It comes from the page cache entry keyed by
		// "pathNodes" plus orgId, or else from the entity's conversion path for the current
		// scenario, year and period.
		if (pathNodes == null){
			String serial = getPageCache().get("pathNodes"+orgId);
			if (StringUtils.isEmpty(serial)){
				Map<DimTypesEnum,Object> idparam = getCurrentReportCommonParam("id");
				Long modelId = getModelId();
				LongUtil.toLong(orgId.toString());
				Long sceneid = LongUtil.toLong(idparam.get(DimTypesEnum.SCENARIO));
				Long fyid = LongUtil.toLong(idparam.get(DimTypesEnum.YEAR));
				Long periodid = LongUtil.toLong(idparam.get(DimTypesEnum.PERIOD));
				BaseData baseData = new BaseData(modelId,sceneid,fyid,periodid);
				PairList<Long,String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(baseData,LongUtil.toLong(idparam.get(DimTypesEnum.ENTITY)));
				// Keeps only the string half of each path pair, in a mutable list so that the
				// first node can be removed.
				pathNodes = new ArrayList<>(Lists.transform(cvtPath.toList(), pair -> (String) ((Pair) pair).p2));
				if (!pathNodes.isEmpty()){
					// The first node of the path is excluded, so that currency never counts as
					// being on the path.
					pathNodes.remove(0);
				}
				getPageCache().put("pathNodes"+orgId,toByteSerialized(pathNodes));
			}else {
				pathNodes = (List<String>) deSerializedBytes(serial);
			}
		}
		return pathNodes.contains(currency);
	}
}
