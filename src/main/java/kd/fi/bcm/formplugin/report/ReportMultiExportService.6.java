package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Table;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

	protected DynamicObject process;
	public DynamicObject scene;
	public boolean isJQExport = false;
	public boolean isExportINI = false;
	protected Map<String, List<FloatAreaInfo>> nexusMap = Collections.synchronizedMap(new HashMap<>(16));
	protected String floatdispay = "1";

	protected Set<String> dataCells = new HashSet<>(16);

	int viewDataunit = 0;
	BigDecimal divisor = BigDecimal.ONE;
	int scale = 2;
	long modelId = 0L;

	DynamicObject cyObj_view = null;
	String cube = null;
	protected boolean hasTopSort = false;
	Integer[][] needChangeUnitCells_print = new Integer[16][16];
	protected List<String> exceedReports = new ArrayList<>(16);

	/**
	 * 按浮动区域重排数据表（横向浮动时先转置），返回被删除的行/列序号
	 */
	protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable, JSONObject sheet) {
		// The float areas come from the thread cache under "floatarea". Without them the table is
		// left as is and an empty map is returned.
		Object serStr = ThreadCache.get("floatarea");
		Map<String, List<String>> deleteDatas = new HashMap<String, List<String>>(16);
		if (serStr == null){
			return deleteDatas;
		}
		List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serStr;
		// transposeTable changes dataTable in place, so the caller's object is transposed as well.
		// For column floats, rows and columns are swapped from here until the second transpose at
		// the end.
		dataTable = transposeTable(dataTable, floatAreas);
		JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
		int anti_lastEndIndex = 0;
		int lastEndIndex = 0;
		int newFloatSize = 0;
		// Orders the areas by position. An area whose start lies past another's end sorts after
		// it. Overlapping areas compare as equal. Only o1's orientation decides which axis is
		// compared.
		floatAreas.sort((o1, o2) -> {
			RangeModel r1 = new RangeModel(o1.getOriginalDynaRange());
			RangeModel r2 = new RangeModel(o2.getOriginalDynaRange());
			if (o1.isCol()){
				if ((r2.getX_start() - r1.getX_end()) > 0){
					return -1;
				}else if ((r2.getX_start() - r1.getX_end()) < 0){
					return 1;
				}
				return 0;
			}else {
				if ((r2.getY_start() - r1.getY_end()) > 0){
					return -1;
				}else if ((r2.getY_start() - r1.getY_end()) < 0){
					return 1;
				}
				return 0;
			}
		});
		for(AutoFloatLogicImpl.FloatArea floatArea : floatAreas){
			if (floatArea.isHasFloat()){
				List<String> deleteData = new ArrayList<>(16);
				// Deleted indices are stored as strings so they match the JSONObject keys. They
				// collect under "c" for column areas and "r" for row areas.
				for (Integer index : floatArea.getDeledata()){
					deleteData.add(String.valueOf(index));
				}
				String key = floatArea.isCol() ? "c" : "r";
				if (deleteDatas.get(key) != null){
					deleteDatas.get(key).addAll(deleteData);
				}else{
					deleteDatas.put(key, deleteData);
				}
				dealDeleteData(dataTable, deleteDatas);
				// If a floated area keeps no rows, its values have been cleared and it is not
				// copied again.
				int needFloatSize = floatArea.getRowMapSize();
				if (needFloatSize<1){
					continue;
				}
			}
			int float_oriendIndex = floatArea.getOriginalendIndex_report();
			int float_oristartIndex = floatArea.getOriginalStartIndex_report();
			int rptFloatSize = float_oriendIndex - float_oristartIndex + 1;
			// Keys of areas after the first are offset by the net growth of the earlier areas. For
			// example, if an earlier area grew from 3 rows to 10, newFloatSize is 7, so an area
			// whose report start is 20 is looked up at key 13. The end row is the template for new
			// rows, and the start row is the fallback.
			JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
			if(copyRow == null){
				copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
				if(copyRow == null){
					// With neither row present, the deletion map is returned and the rows are not
					// renumbered.
					return deleteDatas;
				}
			}
			String copyRowJson = copyRow.toJSONString();
			int fixIndex = 0;
			int lastati_row = 0;
			for(Map.Entry<String, Object> entry : dataTable.entrySet()){
				int anti_row = Integer.parseInt(entry.getKey());
				// Gaps between consecutive keys are kept. Keys 3 then 6 give diff_sum 2, so the
				// output also skips two indices.
				int diff_sum = (anti_row - lastati_row -1) > 0 ? (anti_row - lastati_row -1) : 0;
				lastati_row = anti_row;
				// These are fixed rows between the previous area's end and this area's start. Key
				// 0 is always kept while no area has been placed yet.
				if((anti_row < float_oristartIndex - newFloatSize && anti_row > anti_lastEndIndex) || (anti_row == 0 && anti_lastEndIndex == 0)){
					copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), entry.getValue());
					fixIndex = fixIndex + 1 + diff_sum;
				}else if(anti_row == float_oristartIndex - newFloatSize ){
					fixIndex = fixIndex + diff_sum;
					int index = lastEndIndex + fixIndex;
					for(int i =0;i< floatArea.getFloatSize();i++){
						if(anti_row < float_oristartIndex - newFloatSize || anti_row > float_oriendIndex - newFloatSize){
							// Each extra row is parsed again from the template JSON, so the new
							// rows share no objects. OrderedField keeps the column order.
							JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
							copydataTable.put(String.valueOf(index), value);
						}else if(dataTable.get(anti_row) == null){
							Integer j = anti_row;
							// For a missing row inside the area, the nearest earlier existing row
							// is copied.
							while(j >= 0){
								if(dataTable.get(j) != null){
									copydataTable.put(String.valueOf(index), JSONObject.parseObject(dataTable.get(j).toString(), Feature.OrderedField));
									break;
								}
								j--;
							}
						}else{
							copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
						}
						index ++;anti_row ++;
					}
				}
			}
			// This records the net growth of this area, for example a 3-row area floating to 10
			// rows adds 7. lastEndIndex becomes the next free output index.
			newFloatSize = newFloatSize + floatArea.getFloatSize() - rptFloatSize;
			anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
			lastEndIndex = lastEndIndex + fixIndex + floatArea.getFloatSize();
		}
		FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
		Object spansObj = sheet.get("spans");
		// Merged-cell spans are adjusted to the new area sizes.
		fservice.doAdjust(spansObj);
		int endFixIndex = 0;
		int lastati_row = 0;
		for(Map.Entry<String, Object> entry : dataTable.entrySet()){
			int anti_row = Integer.parseInt(entry.getKey());
			int diff_sum = (anti_row - lastati_row -1) > 0 ? (anti_row - lastati_row -1) : 0;
			lastati_row=anti_row;
			// These are the rows after the last area. When anti_lastEndIndex is still 0, every row
			// is appended.
			if(anti_row > anti_lastEndIndex || anti_lastEndIndex == 0 ){
				copydataTable.put(String.valueOf((lastEndIndex + endFixIndex + diff_sum)), JSONObject.parseObject(entry.getValue().toString(), Feature.OrderedField));
				endFixIndex = endFixIndex + 1 + diff_sum;
			}
		}
		// The second transpose restores column orientation, since swapping twice gives the
		// original layout.
		copydataTable = transposeTable(copydataTable, floatAreas);
		dataTable.clear();
		dataTable.putAll(copydataTable);
		return deleteDatas;
	}

	private static void dealDeleteData(JSONObject dataTable, Map<String, List<String>> deleteData){
		if (deleteData != null && !deleteData.isEmpty()){
			if (deleteData.containsKey("r")){
				for(Map.Entry<String, Object> entry : dataTable.entrySet()){
					// Only "value" is removed, so the cell's other attributes stay. Row deletions
					// take precedence, and the column branch runs only when there is no "r" key.
					if (deleteData.get("r").contains(entry.getKey())){
						for(Map.Entry<String, Object> cell : ((JSONObject) entry.getValue()).entrySet()){
							((JSONObject) cell.getValue()).remove("value");
						}
					}
				}
			}else if (deleteData.containsKey("c")){
				for(Map.Entry<String, Object> entry : dataTable.entrySet()){
					for(Map.Entry<String, Object> cell : ((JSONObject) entry.getValue()).entrySet()){
						if (deleteData.get("c").contains(cell.getKey())){
							((JSONObject) cell.getValue()).remove("value");
						}
					}
				}
			}
		}
	}

	private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas){
		if(floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()){
			JSONObject transPoseTable = new JSONObject(new LinkedHashMap<>(2000));
			//横向浮动,表转置
			for(Map.Entry<String, Object> entry : dataTable.entrySet()){
				for(Map.Entry<String, Object> centry : ((JSONObject) entry.getValue()).entrySet()){
					Object o = transPoseTable.get(centry.getKey());
					if(o != null){
						//该列已存在record，添加该行数据
						((JSONObject) o).put(entry.getKey(), centry.getValue());
					}else{
						JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap<>(2000));
						transPoseRowTable.put(entry.getKey(),centry.getValue());
						//新增该列数据
						transPoseTable.put(centry.getKey(), transPoseRowTable);
					}
				}
			}
			//记录排序
			ArrayList<String> keys = new ArrayList<>(16);
			keys.addAll(transPoseTable.keySet());
			// Integer.valueOf sorts keys numerically ("10" after "9"). A non-numeric key throws
			// NumberFormatException.
			keys.sort(Comparator.comparing(Integer::valueOf));
			JSONObject sortdataTable = new JSONObject(true);
			for(String key : keys){
				sortdataTable.put(key,transPoseTable.get(key));
			}
			dataTable.clear();
			dataTable.putAll(sortdataTable);
		}
		return dataTable;
	}

	/**
	 * 写入输出流，默认不写入任何内容
	 */
	protected void writeJson(JSONObject allSheetObj, OutputStream out, int index) throws IOException {
	}

	/**
	 * 获取一个sheet数据
	 */
	protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel,
			TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report,
			SheetInfo sheetInfo) {
		return getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, null);
	}

	/**
	 * 获取一个sheet数据
	 */
	protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel,
			TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report,
			SheetInfo sheetInfo, DynamicObject curreport) {
		setTmpDataunit(viewDataunit);
		if (getViewDataunit() == 1) {
			// With view unit 1, the sheet's own unit is used. When settings are kept, the saved
			// report's unit overrides it, or the rebuilt model's unit if the saved data is empty.
			setTmpDataunit((Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit"));
			if (isKeepSomeSetting() && curreport != null) {
				SpreadManager old;
				if (curreport.getString("data").isEmpty()) {
					old = getSpreadModel(temp, currentOrg, currenctfp);
				} else {
					old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
				}
				setTmpDataunit((Integer) old.getBook().getSheet(0).getUserObject("dataunit"));
			}
			// The divisor is 10 to the power of the unit, for example unit 4 gives 10000.
			divisor = BigDecimal.valueOf(Math.pow(10, getTmpDataunit()));
		}
		initSceneDy();
		spreadModel.getBook().getSheet(0).setLanguage(getLanguage());
		SpreadLanguageService.buildTempMultiLanguage(spreadModel, temp.getId(), getModelId(), "1");
		AutoFloatWithoutViewHandle impl = autoFloat(currentOrg.getLong("id"), currentOrg.getString("number"),
				spreadModel, temp, currenctfp);
		// 清理数据集域值
		List<Map<String, Object>> clearValues = clearMdDataDomainValue(spreadModel);
		CellDimFilterUtil.cellDimFilterBuild(spreadModel);
		// 刷新数据
		new ReportDataRefleshService().refleshPart(spreadModel, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")),
				new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"),
						currenctfp.getPeriod().getString("number"), scene.getString("number")));
		// Empty rows and columns are cleared only when the model parameter isClearNoDataRC is
		// false. The same rule is checked again after the formulas.
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isClearNoDataRC")) {
			impl.clearNoDataRC(spreadModel);
		}
		if (ThreadCache.exists("recordMax")) {
			// Reports that hit the record limit are recorded as org_year_period_template.
			exceedReports.add(currentOrg.getString("number") + "_" + currenctfp.getFy().getString("number") + "_" + currenctfp.getPeriod().getString("number") + "_" + temp.getNumber());
		}
		Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
		QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
		queryInfo.setQuerySourcePage("bcm_cslreportprocess");
		addCommonDims(queryInfo, currenctfp, currentOrg);
		BizStatusContext bsCTX = new BizStatusContext(queryInfo);
		NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
		// Cells are processed for permission before formulas are generated and values are
		// extracted.
		noPermAccess.encryptedSpreadModel(spreadModel);
		String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
				process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
		ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"),
				currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
		ctx.setProperty("templateId", temp.getId());
		initRptInfoFormulaV2Model(effectiveSheet, ctx);// 生成公式
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isClearNoDataRC")) {
			TemplateFloatUtil.clearNoDataRC(spreadModel);
		}
		ReportFormulaUtil.copyExcel(spreadModel, null, null);
		AutoFloatUtil.reGenerateSeqCol(spreadModel);
		// Zero clearing applies only to NewReportMultiExportService.
		if (this instanceof NewReportMultiExportService) {
			// 开启CM015参数时，清除值为0的单元格
			clearZeroValue_CM015(effectiveSheet);
		}
		sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
		sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
		Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(temp, spreadModel,
				currenctfp.getFy(), currenctfp.getPeriod(), report, currentOrg);
		Integer[][] needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
		List<Map<String, Object>> cellValues;
		if (this instanceof NewReportMultiPrintService ) {
			cellValues = effectiveSheet.createClientValues_All(true);
		} else {
			cellValues = effectiveSheet.createClientValues_All(false);
		}
		cellValues.addAll(pair.p1);
		clearValues.addAll(pair.p2);
		// With scale -1, account-unit cells are zeroed in the general matrix first, so the second
		// dealDataUnit does not convert them twice.
		if (scale == -1) {
			Table<Integer, Integer, Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(spreadModel);
			for (Map.Entry<Integer, Map<Integer, Integer>> rowMap : needAccountUnitCells.rowMap().entrySet()) {
				for (Map.Entry<Integer, Integer> colMap : rowMap.getValue().entrySet()) {
					needChangeUnitCells[rowMap.getKey()][colMap.getKey()] = 0;
				}
			}
			dealDataUnit(cellValues, needAccountUnitCells);
		}
		dealDataUnit(cellValues, needChangeUnitCells);
		if (this instanceof NewReportMultiPrintService) {
			this.needChangeUnitCells_print = needChangeUnitCells;
		}

		if (isJQExport) {
			// Nexus data is built once per sheet name.
			if (this.isExportINI && !nexusMap.containsKey(sheetInfo.getSheetName())) {
				addNexusData(currentOrg.getString("number"), sheetInfo.getSheetName(), spreadModel);
			}
			Set<String> enumCells = new HashSet<>(16);
			// dataCells is a field, so it accumulates across sheets.
			buildCellDataTypeSet(spreadModel, effectiveSheet, enumCells, dataCells);
			dealDataUnit4JQ(cellValues, enumCells);
		}
		// 设置值
		for (Map<String, Object> cellValue : cellValues) {
			// "r" and "c" must be Integers, or the casts fail.
			int rowIndex = (int) cellValue.get("r");
			int colIndex = (int) cellValue.get("c");
			effectiveSheet.getCell(rowIndex, colIndex).setValue(cellValue.get("v"));
		}
		// The first element holds the cleared values and the second the cell values.
		return Pair.onePair(clearValues, cellValues);
	}

	/**
	 * 初始化公共的维度和维度成员
	 */
	private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair currenctfp, DynamicObject currentOrg) {
		queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), currentOrg.getLong("id"),
				currentOrg.getString("number"));
		// The scene is read right after initSceneDy.
		initSceneDy();
		queryInfo.addCommonDims(DimTypesEnum.SCENARIO.getNumber(), scene.getLong("id"), scene.getString("number"));
		queryInfo.addCommonDims(DimTypesEnum.YEAR.getNumber(), currenctfp.getFy().getLong("id"),
				currenctfp.getFy().getString("number"));
		queryInfo.addCommonDims(DimTypesEnum.PERIOD.getNumber(), currenctfp.getPeriod().getLong("id"),
				currenctfp.getPeriod().getString("number"));
	}

	/**
	 * 获取当前模型编码
	 */
	private String getModelNumber() {
		return MemberReader.findModelNumberById(this.getModelId());
	}

	/**
	 * 获取SpreadManager
	 */
	protected SpreadManager getSpreadManager(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg,
			DynamicObject report) {
		SpreadManager spreadModel;
		// The per-thread marker is removed before a model is built or deserialized.
		ThreadCache.remove("alreadydeserperiodsupplier");
		// Without saved data, the template model is used and the report flag is off.
		if (report == null || !StringUtils.isNotEmpty(report.getString("data"))) {
			setIsReport(false);
			spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
		} else {
			spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
			for (PositionInfo ps : spreadModel.getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo basePoint : ps.getBasePoints()) {
					if (!basePoint.getTopSettingOrder().isEmpty()) {
						hasTopSort = false;
						break;
					}
				}
			}
			// Saved data is reused only when hasTopSort is false and floatdispay is "3". Its
			// filter is then rebuilt for the current org and period. Otherwise the saved data is
			// discarded.
			if (!hasTopSort && "3".equals(floatdispay)) {
				setIsReport(true);
				spreadModel.setFilter(null);
				initSpreadFilter(spreadModel, temp, currentOrg, currenctfp);
			} else {
				spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
			}
		}
		return spreadModel;
	}
	private void clearZeroValue_CM015(Sheet effectiveSheet) {
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM015.getNumber())) {
			effectiveSheet.iteratorCells(cell -> {
				Variant v = cell.getVariant();
				// compareTo treats 0.00 as zero, whereas equals would not.
				if (v.getValue() instanceof BigDecimal && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
					cell.setValue(null);
				}
			});
		}
	}

}
