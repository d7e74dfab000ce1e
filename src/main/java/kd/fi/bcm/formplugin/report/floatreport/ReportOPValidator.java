/*
 * Checks the float areas of the first sheet for lines where some floated dimensions have a member
 * entered and others are empty. For each base point it walks every line along the float direction.
 * On each line it reads the cell of each floated, non-sequence inner line at that line's offset
 * across the range and records which dimensions are blank. When a line mixes filled and blank
 * cells, each blank dimension yields one failing ValidatorResult at its row and column; fully
 * blank and fully filled lines yield nothing.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表选项校验器
 *
 */
public class ReportOPValidator {
	/**
	 * Shared logger; exceptions raised during validation are written here instead of being thrown.
	 */
	protected static   WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportOPValidator.class);
	

	/**
	 * 校验浮动区域成员录入：同一浮动行（列）中部分浮动维度已录入、部分为空时，
	 * 返回为空的单元格位置
	 * 
	 */
	
	public static List<ValidatorResult> validateFloatMemberInput(SpreadManager sm) {


		List<ValidatorResult> results = new ArrayList<>(16);
		try {
			Sheet sheet = sm.getBook().getSheet(0);

			// Returns true when the cell carries no member, so true means blank.
			Predicate<Cell> testHasValue = cell1 -> cell1.getMemberFromUserObject() == null
					|| cell1.getMemberFromUserObject().isEmpty();
			// True when any dimension on the line was recorded as blank.
			Predicate<Map<String, String>> testHasNullValue = m -> m.values().contains(null);
			ValidatorResult v;
			int cRow;
			int cCol;
			
			for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {

				for (BasePointInfo basePoint : positionInfo.getBasePoints()) {

					RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());

					// For a horizontal float the lines run along X and the dimension cells sit at
					// Y_start plus the offset; otherwise the two axes swap roles.
					int startIndex = basePoint.isDirectHoriz() ? baseRangeModel.getX_start()
							: baseRangeModel.getY_start();
					int endIndex = basePoint.isDirectHoriz() ?  baseRangeModel.getX_end()
							: baseRangeModel.getY_end();
					int rangeStartIndex =  basePoint.isDirectHoriz() ?  baseRangeModel.getY_start()
							: baseRangeModel.getX_start();
					
					// Maps each dimension number to its offset so a blank dimension can be turned
					// back into a cell position; a dimension listed twice keeps the last offset.
					Map<String, Integer> dim2Offsets = new HashMap<>(16);
					for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
						dim2Offsets.put(lineInfo.getDimension().getNumber(), lineInfo.getOffset());
					}
					
					int index;
					Cell cell;
					int offset;
					for (int i = startIndex; i <= endIndex; i++) {

						boolean isAllFloatBlank = true;
						boolean ishasFloatBlank = false;
						
						Map<String, String> loopRCs = new HashMap<>(16);
						cRow = 0;
						cCol = 0;
						for (BasePointInnerLineInfo basePointInnerLineInfo : basePoint.getBasePointInnerLineInfo()) {
							// Non-floated lines, sequence lines and lines with a negative offset
							// are not checked.
							if (!basePointInnerLineInfo.isFloated() || basePointInnerLineInfo.isSeq()) {
								continue;
							}
							offset = basePointInnerLineInfo.getOffset();
							if (offset < 0) {
								continue;
							}
							index = rangeStartIndex + offset;
							cell = null;
							//TODO  循环行上维度 为什么没考虑列偏移位置， offset  行列有重复，无法区分
							if (basePoint.isDirectHoriz()) {
								// Horizontal: the row is the offset position and the column is the
								// loop index; the vertical case reverses them.
								cell = sheet.getCell(index, i);
								
							}else {
								cell = sheet.getCell(i,index);
							}
							
							// A company dimension with a numberfrom value counts as filled,
							// whatever the cell holds.
							if( DimTypesEnum.MYCOMPANY.getNumber().equals(basePointInnerLineInfo.getDimension().getNumber()) 
									&& StringUtils.isNotEmpty(basePointInnerLineInfo.getNumberfrom())) {
								
								loopRCs.put(basePointInnerLineInfo.getDimension().getNumber(),"1");
								continue;
							}

							if (!testHasValue.test(cell)) {
								isAllFloatBlank = false;
								loopRCs.put(basePointInnerLineInfo.getDimension().getNumber(),"1");
								continue;
							}else {
								
								// A null value marks this dimension blank; if the same dimension
								// number appears again on this line, the later outcome replaces
								// this one.
								loopRCs.put(basePointInnerLineInfo.getDimension().getNumber(),null);
								ishasFloatBlank = true;
								
								cRow = cell.getRow();
								cCol = cell.getCol();
							}
						}

						// Example, horizontal with Y_start 4, dimension A at offset 0 and B at
						// offset 1: if column 7 has A filled and B blank, one result at row 5,
						// column 7 is added.
						if (ishasFloatBlank && !isAllFloatBlank && testHasNullValue.test(loopRCs)) {
							
							if (basePoint.isDirectHoriz()) {
								
								v = new ValidatorResult(cRow, i, basePoint.isDirectHoriz(), "", false);
								 
								for (Map.Entry<String, String> entry : loopRCs.entrySet()) {
									if (entry.getValue() == null) {
										results.add(new ValidatorResult(baseRangeModel.getY_start() + dim2Offsets.get(entry.getKey()), i,
												basePoint.isDirectHoriz(), "", false));
									}
								}
							}else {
								for (Map.Entry<String, String> entry : loopRCs.entrySet()) {
									if (entry.getValue() == null) {
										results.add(new ValidatorResult(i,baseRangeModel.getX_start() + dim2Offsets.get(entry.getKey()), 
												basePoint.isDirectHoriz(), "", false));
									}
								} 
							}
							
						}

					}

				}

			}
		} catch (Exception e) {
			// Any exception ends the scan, and the results gathered so far are still returned.
			log.error(e);

		}

		return results;
	}

	
	public static class ValidatorResult{
		int row;
		int col;
		boolean isH;
		String tip;
		boolean isPass;
		/**
		 * Shared passing instance at row 0, column 0; validateFloatMemberInput itself only creates
		 * failing results.
		 */
		public static ValidatorResult SucessResult = new ValidatorResult(0, 0, true, "", true);

		public ValidatorResult(int row, int col, boolean isH, String tip, boolean isPass) {
		 
			this.row = row;
			this.col = col;
			this.isH = isH;
			this.tip = tip;
			this.isPass = isPass;
		}

		public int getRow() {
			return row;
		}

		public int getCol() {
			return col;
		}

		public boolean isH() {
			return isH;
		}

		public String getTip() {
			return tip;
		}

		public boolean isPass() {
			return isPass;
		}
		
	}
}
