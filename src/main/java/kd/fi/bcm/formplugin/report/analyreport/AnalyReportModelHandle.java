/*
 * Fills the dynamic analysis areas of a report sheet with fetched data and grows their float areas
 * to fit the result lines. refreshAnalyModel walks each area that has analysis info, in the order
 * FloatLogicImpl.sortPositionInfo returns. For each area it clears the cells, batch-fetches values
 * for the fixed cells and writes them, then calls autoFloat. autoFloat fetches the float-area
 * results, inserts rows or columns through insertRank and writes members and values one line at a
 * time. The positionInfo field holds the area being worked on and is read by insertRank. Insert
 * matches pass between insertRank, matchBasePositonWithOperationdata and adjustPositonInfo through
 * the thread cache key MATCHANALYWITHROWCOL.
 */
package kd.fi.bcm.formplugin.report.analyreport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin.MatchBaseInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.analytemplate.util.RptAnalyModelUtil;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.FieldFloatInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.FieldScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.model.dao.AnalyDataHandleService;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

public class AnalyReportModelHandle {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AnalyReportModelHandle.class);
	
	private SpreadManager sm;
	private TemplateModel templateModel;
	/**
	 * Area currently being processed. refreshAnalyModel and autoFloat set it before each area's
	 * work, and insertRank reads it to count data rows and to find the last row it blanks on the
	 * client.
	 */
	private PositionInfo positionInfo;
	
	/**
	 * Optional. The client update calls in this class run only when it is set and has a view;
	 * otherwise only the server-side sheet model changes.
	 */
	private AnalyReportViewHandle viewHandle;
	
	/**
	 * Thread cache key under which area/operation matches are handed to adjustPositonInfo, which
	 * removes the key after reading it.
	 */
	private static final String MATCHANALYWITHROWCOL ="matchAnalywithrowcol";
	
	public AnalyReportModelHandle(SpreadManager sm, TemplateModel tm) {
		this.sm = sm;
		this.templateModel = tm;
	}
	
	
	
	/**
	 * 切换报表执行动态模版扩行扩列方法
	 */
	public void refreshAnalyModel(){
		try {
			List<PositionInfo> postionInfoList = FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(),false);
			for(Iterator<PositionInfo> iterator = postionInfoList.iterator();iterator.hasNext();){
				PositionInfo ps = iterator.next();
				// Areas without analysis info are left untouched.
				if(ps.getAnalyPosInfo() == null){
					continue;
				}
				// Merges the measure field definitions, keyed by field number, into the area's own
				// measure map before any formula is parsed.
				ps.getAnalyPosInfo().getMeasureFields().putAll(RptAnalyModelUtil.getMeasureFieldNames(ps.getAnalyPosInfo()));
				positionInfo = ps;
				// Blanks the area and its float areas first, so old values do not survive where
				// the new fetch returns nothing. The collected null updates are then pushed to the
				// client in one call.
				List<Map<String, Object>> cellValues = clearAnalyMemberAndValue(positionInfo);
				if(viewHandle!=null&&viewHandle.getView()!=null){
					SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
				}
				RangeModel rangeModel = new RangeModel(ps.getAreaRange());
				Map<String, String> pos2formulas = collectFixFilterFormulas(ps);
				// Results come back keyed by the same cell axis strings as the formula map, for
				// example "C4". Each key is split back into row and column so it can be matched
				// while walking the range.
				Map<String, Map<String, Object>> res = AnalyDataHandleService.batchGetResult(pos2formulas,true);
				Table<Integer, Integer, Object> resultTable = HashBasedTable.create();
				for (Entry<String, Map<String, Object>> entry : res.entrySet()) {
					int row=ExcelUtils.pos2Y(entry.getKey());
					int col =ExcelUtils.pos2X(entry.getKey());
					// Cells whose fetch gave no result stay blank from the clearing step.
					if (entry.getValue().get("result") == null) {
						continue;
					}
					resultTable.put(row, col, entry.getValue().get("result"));
				}
				// Walks every cell of the area, float lines included. Cells without a formula find
				// no entry in the table and are skipped.
				getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(),
						rangeModel.getX_start(), rangeModel.getX_end(), true, cell -> {
					if (resultTable.get(cell.getRow(), cell.getCol()) == null) {
						return;
					}
					cell.setValue(resultTable.get(cell.getRow(), cell.getCol()));
				});
			}
			// Runs once, after every area's fixed cells are written. An exception in either phase
			// stops the remaining work and is only logged.
			autoFloat();
		} catch (Exception e) {
			log.error(e);
		}

	}
	
	
	/**
	 * 切换报表执行动态模版扩行扩列方法
	 */
	public void autoFloat(){
		List<PositionInfo> postionInfoList = FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(),false);
		for(Iterator<PositionInfo> iterator = postionInfoList.iterator();iterator.hasNext();){
			PositionInfo ps = iterator.next();
			if(ps.getAnalyPosInfo() == null){
				continue;
			}
			positionInfo = ps;
			RptAnalyModelUtil.getFieldNames(ps.getAnalyPosInfo());
			// Measure definitions keyed by field number. They are used to pick the float measure
			// fields and to replace measure numbers in result keys with display names.
			Map<String, Map<String, Object>> measureMaps = RptAnalyModelUtil.getMeasureFieldNames(ps.getAnalyPosInfo());
			// Model number of the area's source model. It decides which key fields are dimensions
			// and is used to look up member names.
			String cube = MemberReader.findModelNumberByShowNum(ps.getAnalyPosInfo().getSourceModel().getBcmShowNumber());
			
			for(AnalyFloatAreaInfo floatAreaInfo : ps.getAnalyPosInfo().getaFloatAreas()){
				// Formulas come from the float area's first line only, widened to every member in
				// scope, so one fetch returns all lines the area needs.
				Map<String, String> pos2formulas = collectFloatFilterFormulas(floatAreaInfo,ps);
				Map<String, Map<String, Object>> res = AnalyDataHandleService.batchGetResult(pos2formulas,true);
				List<FieldFloatInfo> floatInfos = floatAreaInfo.getFloatInfos(positionInfo);
				// Sorting by sequence lists the float measure fields in sequence order. The
				// re-sort by offset below makes num2offsets iterate fields in offset order.
				floatInfos.sort(Comparator.comparing(c -> c.getSeq()));
				Map<String, Integer> num2offsets = new LinkedHashMap<String, Integer>(16);
				List<String> floatMFields = new ArrayList<String>(16);
				for(FieldFloatInfo fieldInfo : floatInfos){
					if(fieldInfo.isFloat() && measureMaps.containsKey(fieldInfo.getNumber())){
						floatMFields.add(fieldInfo.getNumber());
					}
				}
				floatInfos.sort(Comparator.comparing(c -> c.getOffset()));
				for(FieldFloatInfo fieldInfo : floatInfos){
					num2offsets.put(fieldInfo.getNumber(), fieldInfo.getOffset());
				}
				AnalyResult analyResult = new AnalyResult(num2offsets,floatMFields,measureMaps);
				Table<String, String, Object> resultTable = analyResult.transFloatResult(res);
				// There is one result line per distinct row key, so maxSum is the number of lines
				// the float area must hold.
				int maxSum = resultTable.rowKeySet().size();
				// 总共需要多少数据
				boolean directHoriz = floatAreaInfo.isDirectHoriz();

				RangeModel floatRange = new RangeModel(floatAreaInfo.getAreaRange());
				// The first column of a horizontal float area, or the first row of a vertical one.
				// insertRank grows the sheet from here before any value is written.
				int start2insert = directHoriz ? floatRange.getX_start() : floatRange.getY_start();
				int max_insert = insertRank(start2insert, maxSum, floatAreaInfo.getAreaRange(), directHoriz);
				RangeModel currentfloatRange = new RangeModel(floatAreaInfo.getAreaRange());
				RangeModel currentposRange = new RangeModel(positionInfo.getAreaRange());
				Sheet sheet = getEffectiveSheet();
				// Each row key joins the numbers of one result line with '@'. getKeyIndexMetadata
				// maps each field number to its position in that key.
				for (Entry<String, Map<String, Object>> rowEntry : analyResult.getResultTable().rowMap().entrySet()) {
					String[] keys = rowEntry.getKey().split("@");
					int floatIndex = start2insert;
					for (Entry<String, Integer> keyEntry : analyResult.getKeyIndexMetadata().entrySet()) {
						Object value = keys[keyEntry.getValue()];
						// Key parts for fields without an offset are not written.
						if (num2offsets.get(keyEntry.getKey()) == null) {
							continue;
						}
						// A measure number in the key is shown by its name from measureMaps.
						if(analyResult.measureMaps.get(value)!=null){
							value = analyResult.measureMaps.get(value).get("name");
						}
						// Members of a dimension that exists in the source model are shown by
						// their name instead of their number.
						if (MemberReader.isExistDimension(cube, keyEntry.getKey())) {
							value = MemberReader.findMemberByNumber(cube, keyEntry.getKey(), String.valueOf(value)).getName();
						}
						// Vertical areas write row floatIndex at column start X + offset.
						// Horizontal areas write column floatIndex at row start Y + offset.
						int colIndex = (directHoriz ? currentfloatRange.getY_start() : currentfloatRange.getX_start()) + num2offsets.get(keyEntry.getKey());
						Cell cell = directHoriz?sheet.getCell(colIndex, floatIndex):sheet.getCell(floatIndex, colIndex);
						cell.setValue(value);
					}
					// Value keys are cell axis strings of the template line. Only their column
					// (vertical) or row (horizontal) part is kept, and the value lands at that
					// position on the current line.
					for (Entry<String, Object> valueEntry : rowEntry.getValue().entrySet()) {
						int index = directHoriz ? ExcelUtils.pos2Y(valueEntry.getKey()): ExcelUtils.pos2X(valueEntry.getKey());
						Cell cell = directHoriz?sheet.getCell(index, floatIndex):sheet.getCell(floatIndex, index);
						cell.setValue(valueEntry.getValue());
					}
					// Moves to the next line. For example, three result rows in a vertical area
					// starting at row 10 land on rows 10, 11 and 12.
					start2insert++;
				}
			}
		}
	}
	
	
	/**
	 * 获取报表当前Sheet
	 * 
	 * @return 第一个Sheet
	 */
	public Sheet getEffectiveSheet() {
		// Every read and write in this class goes to the book's first sheet.
		return this.sm.getBook().getSheet(0);
	}
	
	
	/**
	 * 收集固定区域（浮动区域以外）单元格的取数公式
	 * 
	 * @param pos
	 * @return 单元格坐标与取数公式的映射
	 */
	public Map<String, String> collectFixFilterFormulas(final PositionInfo pos) {
		// Keyed by cell axis string. The map stays empty when the area has no analysis info.
		final Map<String, String> pos2formulas = new HashMap<String, String>(16);
		if (pos.getAnalyPosInfo() == null) {
			return pos2formulas;
		}
		RangeModel rangeModel = new RangeModel(pos.getAreaRange());
		List<RangeModel> floatAreaRanges = new ArrayList<RangeModel>(16);
		for(AnalyFloatAreaInfo floatAreaInfo : pos.getAnalyPosInfo().getaFloatAreas()){
			floatAreaRanges.add(new RangeModel(floatAreaInfo.getAreaRange()));
		}
		String cube = MemberReader.findModelNumberByShowNum(pos.getAnalyPosInfo().getSourceModel().getBcmShowNumber());
		getEffectiveSheet()
				.getCell(pos.getFirstRow(), pos.getFirstCol());
		Map<String, String> ctxMap = new HashMap<String, String>(16);
		// Common filter members, keyed by dimension number, are the context that formulas resolve
		// against.
		ctxMap.putAll(sm.getFilter().getCommonFilterDim2MembNums());
		// For sources of type CM_ETX, a cell gets a formula only if it names at least one shown
		// field.
		boolean isMustMeasure = VDataTypeEnum.CM_ETX.getType()
				.equals(pos.getAnalyPosInfo().getSourceModel().getvDataTypeEnum().getType());
		getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(),
				rangeModel.getX_end(), true, cell -> {
			// A cell is skipped when its column (horizontal area) or row (vertical area) lies in
			// any float range, using the area's own direction. The whole line is left to the float
			// handling, not only the float rectangle.
			for(RangeModel floatAreaRange : floatAreaRanges){
				if(pos.getAnalyPosInfo().isDirectHoriz() 
						&& floatAreaRange.getX_start() <= cell.getCol()
						&& floatAreaRange.getX_end() >= cell.getCol()){
					return;
				}
				if(!pos.getAnalyPosInfo().isDirectHoriz() 
						&& floatAreaRange.getY_start() <= cell.getRow()
						&& floatAreaRange.getY_end() >= cell.getRow()){
					return;
				}
			}
			
			CellField cellField = cell.getCellField(pos);
			if (cellField.isBlank()) {
				return;
			}
			if (isMustMeasure && cellField.getShowFields().isEmpty()) {
				return;
			}
			// The true flag parses the cell as a fixed cell; the float path passes false.
			pos2formulas.put(cell.getExcelAxis(), VDataFormulaUtils
					.parseFormula(pos.getAnalyPosInfo(),cellField, true, ctxMap, cube).toFetchDataString_Analy());
		});
		return pos2formulas;
	}
	
	/**
	 * 收集浮动区域单元格的取数公式
	 * 
	 * @param floatAreaInfo
	 * @param posInfo
	 * @return 单元格坐标与取数公式的映射
	 */
	public Map<String, String> collectFloatFilterFormulas(AnalyFloatAreaInfo floatAreaInfo,final PositionInfo posInfo) {
		final Map<String, String> pos2formulas = new HashMap<String, String>(16);
		RangeModel posRangeModel = new RangeModel(posInfo.getAreaRange());
		RangeModel analyRangeModel = new RangeModel(floatAreaInfo.getAreaRange());
		RAnalyPosInfo analyPosInfo = posInfo.getAnalyPosInfo();
		String cube = MemberReader.findModelNumberByShowNum(analyPosInfo.getSourceModel().getBcmShowNumber());
		// The model id feeds the scope queries in getFloatScope.
		long modelId = MemberReader.findModelIdByShowNum(analyPosInfo.getSourceModel().getBcmShowNumber());
		
		Map<String, String> ctxMap = new HashMap<String, String>(16);
		ctxMap.putAll(sm.getFilter().getCommonFilterDim2MembNums());
		getEffectiveSheet().getCell(posInfo.getFirstRow(), posInfo.getFirstCol());
		boolean directHoriz = floatAreaInfo.isDirectHoriz();
		// The scanned strip is a single line. For a vertical float area it is the area's first row
		// across all columns of the position. For a horizontal one it is its first column across
		// all rows. For example, position A1:F20 with vertical float area A5:F8 scans row 5 from A
		// to F.
		int y_start = directHoriz?posRangeModel.getY_start():analyRangeModel.getY_start();
		int y_end = directHoriz?posRangeModel.getY_end():analyRangeModel.getY_start();
		int x_start = directHoriz?analyRangeModel.getX_start():posRangeModel.getX_start();
		int x_end = directHoriz?analyRangeModel.getX_start():posRangeModel.getX_end();
		boolean isMustMeasure = VDataTypeEnum.CM_ETX.getType()
				.equals(posInfo.getAnalyPosInfo().getSourceModel().getvDataTypeEnum().getType());
		getEffectiveSheet().iteratorRangeCells(y_start, y_end, x_start, x_end, true, cell -> {
			CellField cellField = cell.getCellField(posInfo);
			if (cellField.isBlank()) {
				return;
			}
			if (isMustMeasure && cellField.getShowFields().isEmpty()) {
				return;
			}
			// The scope sets per field let transferMultiRow_Analy turn the single-line formula
			// into one covering all those members.
			Map<String, Set<String>> scopeMaps = getFloatScope(cellField,ctxMap,modelId);
			VDataFormulaVo vDataFormulaVo = VDataFormulaUtils.parseFormula(posInfo.getAnalyPosInfo(),cellField, false, ctxMap, cube);
			vDataFormulaVo = VDataFormulaUtils.transferMultiRow_Analy(vDataFormulaVo, scopeMaps);
			pos2formulas.put(cell.getExcelAxis(), vDataFormulaVo.toFetchDataString_Analy());
		});
		
		return pos2formulas;
	}
	
	/**
	 * 清除动态区域数据值
	 * @param pos
	 * @return
	 */
	public List<Map<String, Object>> clearAnalyMemberAndValue(PositionInfo pos) {
		// Clears only the server model cells and records one null update per cell for the caller
		// to send. A cell covered by both the area and a float range is listed once per range.
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(16);
		RangeModel rangeModel = new RangeModel(pos.getAreaRange());
		getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(),
				rangeModel.getX_end(), true, cell -> {
			cell.setValue(null);
			cellValues.add(SpreadClientInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
		});
		// Reads the analysis info without a null check; refreshAnalyModel calls this only for
		// areas that have it.
		for (AnalyFloatAreaInfo floatArea : pos.getAnalyPosInfo().getaFloatAreas()) {
			RangeModel floatRange = new RangeModel(floatArea.getAreaRange());
			getEffectiveSheet().iteratorRangeCells(floatRange.getY_start(), floatRange.getY_end(), floatRange.getX_start(),
					floatRange.getX_end(), true, cell -> {
				cell.setValue(null);
				cellValues.add(SpreadClientInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
			});
		}
		return cellValues;
	}
	
	
	/**
	 * 浮动区域 插入数据
	 * @param start2insert
	 * @param num
	 * @param range
	 * @param isCol
	 * @return 插入的行（列）数
	 */
	public Integer insertRank(int start2insert,int num,String range,boolean isCol){
		// Starts from the number of result lines needed and is then reduced by the blank lines the
		// range already offers.
		int max_insert=num;
		List<Integer> insertdata = new ArrayList<Integer>();
		boolean ischeck=true;
		if(StringUtils.isNotEmpty(range)){
			RangeModel rangeModel = new RangeModel(range);
			int beginindex=isCol?rangeModel.getX_start():rangeModel.getY_start();
			int endindex=isCol?rangeModel.getX_end():rangeModel.getY_end();
			// Rows already holding data in the current area. The range's remaining row count is
			// treated as blank lines to reuse.
			int hasDataRowCount = ExtDataHandleService.getHasDataRowMaxCount(sm,positionInfo);
			int lasBlankRowCount=rangeModel.getRowSize()-hasDataRowCount;
			
			// With the firstopen flag in the thread cache, an area already holding more data rows
			// than needed gets no insert, and the method returns 0 at once. Otherwise one extra
			// line is added when the need reaches the blank count, and then the blank lines are
			// subtracted. Example: need 5, a 3-row range with 1 data row, so blank is 2; 5 becomes
			// 6, minus 2 gives 4 inserts.
			if(ThreadCache.get("firstopen")!=null){
				//该分支用于处理第一次进入报表的情况
				if(hasDataRowCount>max_insert){
					return 0;
				}
				if(max_insert>=lasBlankRowCount){
					max_insert++;
				}
				max_insert-=lasBlankRowCount;
			}else{
				// Outside first open the extra line applies the same way. The blank lines are
				// subtracted only when the insert point is not past the range end. Zero or less
				// means nothing is inserted: need 1 with 3 blank lines gives -2, which is also
				// returned.
				if(max_insert>=lasBlankRowCount){
					max_insert++;
				}
				max_insert=endindex<start2insert?max_insert:max_insert-lasBlankRowCount;
			}
			
			// Inserting at the range's first or last line computes and caches the area matches for
			// that single index now, and the later range shift runs without the check flag. At the
			// first line the insert point moves one past it.
			if(start2insert==beginindex||start2insert==endindex){//起点和终点的情况单独处理
				List<Integer> tem = new ArrayList<Integer>();
				tem.add(start2insert);
				if(start2insert==beginindex){
					start2insert++;
				}
				AskExcuteInfo excuteinfo=isCol?new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem):
					new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
				ThreadCache.put(MATCHANALYWITHROWCOL, matchBasePositonWithOperationdata(isCol,excuteinfo));
				ischeck=false;
			}
		}
		if(max_insert>0){
			RangeModel rangeModel = new RangeModel(range);
			int endindex=isCol?rangeModel.getX_end():rangeModel.getY_end();
			// The insert index is capped at the range end. For example, a one-line range at row 7
			// whose start moved to 8 inserts at 7.
			int startInsertIndex=endindex<start2insert?endindex : start2insert;
			// Every entry uses the same index, so n entries add n lines at one place.
			for (int i = 0; i < max_insert; i++) {
				insertdata.add(startInsertIndex);
	        }
  		}
		AskExcuteInfo excuteinfo=isCol?new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata):
			new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		
		excuteinfo.setCheck(ischeck);
		excuteinfo.setCon(true);
		if(StringUtils.isNotEmpty(range)){
			adjustInsertIndex(excuteinfo,range);
		}
		// Several single inserts at one index are folded into one batch entry of that index and
		// count, and the single list is emptied. The range shift then moves areas by the whole
		// count at once.
		if(excuteinfo.getOperationdata().size()>1){//当插入数据的数据有连续性，底层对操作进行优化
			AskExcuteInfo.BatchOperationList batch=new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}
		// The sheet model changes first; area ranges and client marks follow in adjustPositonInfo.
		SpreadDataModel.adjustSheet(excuteinfo,this.sm);
		adjustPositonInfo(excuteinfo);
		
		// Reached only when one single insert is left, since longer lists went to the batch. The
		// last row of the current area is then blanked on the client for each of the area's
		// columns.
		if(!excuteinfo.getOperationdata().isEmpty()){//清空区域最后一行的值
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			if(viewHandle!=null&&viewHandle.getViewProxy()!=null){
				List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(rangeModel.getX_start() + rangeModel.getColSize());
				for(int i=rangeModel.getX_start();i<rangeModel.getX_start() + rangeModel.getColSize();i++){
					Map<String, Object> e = new HashMap<>(3);
					e.put("r", rangeModel.getY_end());
					e.put("c", i);
					e.put("v", null);
					cellValues.add(e);
				}	
				viewHandle.invokeUpdataValueMethod(cellValues);
			}
  		}
		return max_insert;
	}
	
	
	/**
	 * Applies an already built insert or delete to the sheet model, the area ranges and the
	 * client, the same two steps insertRank ends with.
	 */
	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		SpreadDataModel.adjustSheet(excuteinfo,this.sm);
		adjustPositonInfo(excuteinfo);
	}
	
	
	private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
		// Uses matches cached by insertRank when present; otherwise it computes and caches them
		// from this operation. The key is removed right away so the next operation cannot reuse
		// stale matches.
		List<MatchBaseInfo> matchbaseinfos=(List<MatchBaseInfo>) ThreadCache.get(MATCHANALYWITHROWCOL, ()->matchBasePositonWithOperationdata(false,excuteinfo));
		ThreadCache.remove(MATCHANALYWITHROWCOL);
		// Special-cell marks are removed while ranges still hold their old positions and are
		// re-applied after the shift, so the marks follow the moved cells.
		matchbaseinfos.forEach((matchbaseinfo)->{
			PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			if(currentPositinfo != null&&viewHandle!=null&&viewHandle.getView()!=null){
				MarkSpecialCell.markSpecialCells(currentPositinfo,false,viewHandle.getView(),viewHandle.getSpreadKey());
			}
		});
		
		for (PositionInfo posInfo :sm.getAreaManager().getPostionInfoSet()) {
			if(posInfo.getExtendInfo()!=null&&viewHandle!=null&&viewHandle.getView()!=null){
				//清除动态数据多选过滤多选区域设施样式
				MarkSpecialCell.markSpecialCells(posInfo,false,viewHandle.getView(),viewHandle.getSpreadKey());
			}
		}
		
		// The client receives the row/column change before the server ranges shift.
		returndatatoView(excuteinfo);
		
		// Deletes shift ranges back and inserts shift them forward.
		boolean deleteOrAdd = excuteinfo.getMethod()==RowColExcuteEnum.DELETECOL||excuteinfo.getMethod()==RowColExcuteEnum.DELETEROW;//是否为删除操作
		excuteinfo.getOperationdata().forEach((dealdata)->{
			// Each single index moves every area's range by one line.
			AdjustRangeEvent adjust=new AdjustRangeEvent(dealdata,excuteinfo.getOperation(),deleteOrAdd?-1:1);
			adjust.setCheck(excuteinfo.isCheck());
			sm.getAreaManager().getPostionInfoSet().forEach((pos)->pos.adjustRange(adjust));
		});
		
		excuteinfo.getBatchOperationData().forEach((dealdata)->{
			// A batch entry moves every area by its size at once; for example, 4 inserted rows
			// shift the ranges by 4.
			AdjustRangeEvent adjust=new AdjustRangeEvent(dealdata.getOprtPosition(),excuteinfo.getOperation(),dealdata.getSize()*(deleteOrAdd?-1:1));
			adjust.setCheck(excuteinfo.isCheck());
			sm.getAreaManager().getPostionInfoSet().forEach((pos)->pos.adjustRange(adjust));
		});
		
		matchbaseinfos.forEach((matchbaseinfo)->{
			PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			if(currentPositinfo != null&&viewHandle!=null&&viewHandle.getView()!=null){
				MarkSpecialCell.markSpecialCells(currentPositinfo,true,viewHandle.getView(),viewHandle.getSpreadKey());
			}
		});
		
		for (PositionInfo posInfo :sm.getAreaManager().getPostionInfoSet()) {
			if(posInfo.getExtendInfo()!=null&&viewHandle!=null&&viewHandle.getView()!=null){
				MarkSpecialCell.markSpecialCells(posInfo,true,viewHandle.getView(),viewHandle.getSpreadKey());
			}
		}
	}
	
	
	private void adjustInsertIndex(AskExcuteInfo excuteinfo,String range){
		// Acts only on inserts. When the sole operation index equals the range's first row or
		// column, the list is reset to that start index alone.
		if(!(RowColExcuteEnum.DELETECOL==excuteinfo.getMethod()||RowColExcuteEnum.DELETEROW==excuteinfo.getMethod())){
			String startPoint=range.split(":")[0];
			int start=RowColExcuteEnum.INSERTCOL==excuteinfo.getMethod()?ExcelUtils.pos2X(startPoint):ExcelUtils.pos2Y(startPoint);
    		if(excuteinfo.getOperationdata().size()==1&&excuteinfo.getOperationdata().get(0).intValue()==start){//在区域第一行一次添加一行数据
    			excuteinfo.getOperationdata().clear();
    			excuteinfo.getOperationdata().add(start);
    		}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,AskExcuteInfo excuteinfo) {
		// Round-trips the list through serialization to get a separate copy. The matching below
		// removes entries and must not empty the operation's own list.
		List<Integer> operationdata=(List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(operationdata);
	}
	
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(List<Integer> operationdata) {
		List<MatchBaseInfo> matchbaseinfos=new ArrayList<MatchBaseInfo>();
		// Each operation index goes to the first area, in set iteration order, whose row span
		// contains it, and is then removed. No index is given to two areas.
		sm.getAreaManager().getPostionInfoSet().forEach((position)->{
			MatchBaseInfo matchbaseinfo=new MatchBaseInfo(position,null,new ArrayList<Integer>());
			RangeModel rangemodel=SpreadAreaUtil.getRangModel(position.getAreaRange());
			Iterator<Integer> dataiterator=operationdata.iterator();
			while(dataiterator.hasNext()){
				Integer data=dataiterator.next();
				if(data>=rangemodel.getY_start()&&data<=rangemodel.getY_end()){
					matchbaseinfo.getRowOrcols().add(data);
					dataiterator.remove();
				}
				// Flags areas that span a single row. It is set only while indexes remain to be
				// tested.
				if(rangemodel.getY_start()==rangemodel.getY_end()){
					matchbaseinfo.setOnlyOneRowCol(true);
				}
			};
			if(!matchbaseinfo.getRowOrcols().isEmpty()){
				matchbaseinfos.add(matchbaseinfo);
			}
		});
		// A final entry with no area carries the indexes no area claimed.
		matchbaseinfos.add(new MatchBaseInfo(null,null,operationdata));
		// Cached under the shared key so adjustPositonInfo can pick it up.
		ThreadCache.put(MATCHANALYWITHROWCOL, matchbaseinfos);
		return matchbaseinfos;
	}
	
	
	/**
	 * 插入 删除行列调用调用js 返回数据
	 */
	private void  returndatatoView(AskExcuteInfo excuteinfo){
		// Sends the executed row/column change to the client spreadsheet.
		if(viewHandle!=null&&viewHandle.getView()!=null){
			SpreadBasePlugin.updateRowAndCol2View(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), excuteinfo);
		}
	}
	
	
	/**
	 * 获取单元格各字段的浮动成员编码范围
	 * 
	 * @param cellField
	 * @param ctxMap
	 * @param modelId
	 * @return 字段编码与成员编码集合的映射
	 */
	public final Map<String, Set<String>> getFloatScope(CellField cellField,Map<String, String> ctxMap,long modelId){
		// Maps each field number to the union of the member numbers its scopes allow. Fields that
		// share a number are merged into one set.
		Map<String, Set<String>> map = new HashMap<String, Set<String>>(16);
		for(AbstractField field : cellField.getAllFields()){
			List<String> numbers = new ArrayList<String>();
			List<FieldScopeInfo> scopes = field.getFieldScopeInfos();
			// Without scopes, only a float field gets an entry. The entry holds the numbers of the
			// nodes getAllChildren returns for the member whose number equals the field number, in
			// the dimension of that number.
			if(scopes==null || scopes.isEmpty()){
				if(field.isFloat()) {
					String modelNumber = MemberReader.findModelNumberById(modelId);
					IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber,field.getNumber(),field.getNumber());
					Set<String> numberSet = memberNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
					numbers.addAll(numberSet);
					
					Set<String> li = map.get(field.getNumber());
					if(li==null){
						li = new HashSet<String>();
					}
					li.addAll(numbers);
					map.put(field.getNumber(), li);
				}
				continue;
			}
			for(FieldScopeInfo scinfo : scopes){
				if(scinfo.isCustom()){
					// The PR_NONE variable selects members of the model and dimension whose ten
					// dpropertyid columns are all 0, read straight from the dimension's entity.
					if(SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())){
						QFBuilder qb = new QFBuilder("model", "=", modelId);
						qb.and("dimension.number","=",scinfo.getMember().getDimension().getNumber())
						.and("dpropertyid1","=", 0)
						.and("dpropertyid2","=", 0)
						.and("dpropertyid3","=", 0)
						.and("dpropertyid4","=", 0)
						.and("dpropertyid5","=", 0)
						.and("dpropertyid6","=", 0)
						.and("dpropertyid7","=", 0)
						.and("dpropertyid8","=", 0)
						.and("dpropertyid9","=", 0)
						.and("dpropertyid10","=", 0);
						DynamicObjectCollection doc = QueryServiceHelper.query(scinfo.getMember().getDimension().getUqCode(), "number", qb.toArray(), null, -1);
						numbers.addAll(doc.stream().map(d->{return d.getString("number");}).collect(Collectors.toSet()));
					}else{
						numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
								scinfo.getMember().getDimension().getUqCode(),
								scinfo.getMember().getId(), 
								scinfo.getMember().getNumber(), 
								scinfo.getRangeId(), 
								String.valueOf(modelId),
								DetailTypeEnum.OTHERS
								
						));
					}
				} else {		
					// The CURRENT variable is replaced by the context member for that dimension,
					// or by null when the context has none. This overwrites the number on the
					// scope's member object, so the field keeps the substituted number afterwards.
					if(SystemVarsEnum.CURRENT.getNumber().equals(scinfo.getMember().getNumber())){
						scinfo.getMember().setNumber(ctxMap.get(scinfo.getMember().getDimension().getNumber()));
					}
					// Standard scopes are expanded by range in the entity matched to the field
					// number.
					numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(
							DimEntityNumEnum.getEntieyNumByNumber(field.getNumber()),
							scinfo.getMember().getId(), 
							scinfo.getMember().getNumber(), 
							scinfo.getRangeId(), 
							String.valueOf(modelId),
							DetailTypeEnum.OTHERS
					));
				}
			}
			// A field with scopes always gets an entry, even when the expansion is empty.
			Set<String> li = map.get(field.getNumber());
			if(li==null){
				li = new HashSet<String>();
			}
			li.addAll(numbers);
			map.put(field.getNumber(), li);
		}
		return map;
	}
	
	public AnalyReportViewHandle getViewHandle() {
		return viewHandle;
	}

	/**
	 * Must be set before refreshing for any change made here to reach the client.
	 */
	public void setViewHandle(AnalyReportViewHandle viewHandle) {
		this.viewHandle = viewHandle;
	}
}
