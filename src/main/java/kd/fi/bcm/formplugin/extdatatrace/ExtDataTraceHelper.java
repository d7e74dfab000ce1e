/*
 * Turns a rectangular selection on a spreadsheet's extended-data area into the inputs for tracing
 * extended data. getSelectedCell checks every selected cell first, and stops at the first invalid
 * one. It then reads each selected row through collectExtRowMemMap and gathers the selected header
 * columns, the extended model number, the common page members and the model id. All of these, plus
 * any error text, go into one map keyed by the constants declared here. switchQueryMem turns
 * process members into the members to query.
 */
package kd.fi.bcm.formplugin.extdatatrace;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.lang3.ObjectUtils;

public class ExtDataTraceHelper {
	public static final String EXTROWPKID = "extrowpkid";
	public static final String SELECT_DIM_CELL = "SELECT_DIM_CELL";
	public static final String SELECT_EXT_COLS = "SELECT_EXT_COLS";
	public static final String SELECT_EXTEND_MODEL = "SELECT_EXTEND_MODEL";
	public static final String COMMON_DIM_INFO = "COMMON_DIM_INFO";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	//模型id
	public static final String MODEL = "model";

	public static final String COMMON_ENTITY_ID = "COMMON_ENTITY_ID";
	public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String IS_LEAF = "isleaf";
    public static final String LEVEL = "level";
    public static final String CELLFLAG = "cellFlag";
    public static final String OPENPARENT = "openParent";
    public static final String PARENTCELL = "parentCell";
    public static final String OPENCOUNT = "openCount";
	public static final String DIMID = "dimId";
	public static final String IS_ADJUST = "isadjust";

	// 滤出数值类型
	public static final Set<String> NUMBER_TYPES = Sets.newHashSet(new String[]{
			DataTypeEnum.DEFAULT.getOIndex(),
			DataTypeEnum.CURRENCY.getOIndex(),
			DataTypeEnum.UNCURRENCY.getOIndex()});
	// 公共维度
	public static final Set<String> COM_DIM = Sets.newHashSet(new String[]{
			DimTypesEnum.SCENARIO.getNumber(),
			DimTypesEnum.YEAR.getNumber(),
			DimTypesEnum.PERIOD.getNumber(),
			DimTypesEnum.CURRENCY.getNumber(),
			DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.PROCESS.getNumber(),
			DimTypesEnum.AUDITTRIAL.getNumber()
	});
	// 可以切换的公共维度
	public static final Set<String> CHANGE_COM_DIM = Sets.newHashSet(new String[]{
			DimTypesEnum.SCENARIO.getNumber(),
			DimTypesEnum.YEAR.getNumber(),
			DimTypesEnum.PERIOD.getNumber()
	});

	/**
	 * Used by switchQueryMem. Process members not listed here pass through unchanged.
	 */
	public static final Map<String, String> TRANS_PROCESS = MapInitHelper.ofMap(
			"ERpt", "Rpt",
			"EIRpt", "IRpt",
			"ERAdj", "RAdj");

	/**
	 * 获取选中的单元格信息
	 */
	public static Map<String, Object> getSelectedCell(long modelId, SpreadManager sm, SpreadSelector selector, Sheet sheet) {
		// An empty string means no error. The later checks test for it, and it is stored under
		// ERROR_MESSAGE even when empty.
		String errorMsg = "";
		Map<String, Object> selectInfo = new HashMap<>(16);
		// 选择的单元格维度组合
		List<Map<String, String>> selectDimCell = new ArrayList<>(10);
		// 选择的扩展列（出现非联动，过滤扩展成员有歧义）
		Set<String> selects = new LinkedHashSet<>(10);
		// 选择的数据区域
		Set<PositionInfo> positionInfos = new HashSet<>(16);
        // 模型维度
        Collection<String> dims = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId))
                .values();
		// Both row and column bounds are inclusive, hence the +1.
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell = sheet.getCell(i, j);
                Object extrowpkid = cell.getUserObject("extrowpkid");
                // 没有拓展主键id直接返回
                if (extrowpkid == null) {
                	// Returns null rather than a map, so callers must handle this case apart from
                	// an error message.
                	return null;
                }
                PositionInfo ps = sm.getInAreaPositionByRow(cell.getRow(), cell.getCol());
                if (ps != null && ps.getExtendInfo() != null) {
                    Map<Integer, String> index2DimNums = sm.getExtHeadInfo(ps);
					// extNum is the header of this cell's column. It is rejected if it names a
					// model dimension or an extended field whose data type is outside
					// NUMBER_TYPES. A field with no data type entry passes.
					String extNum = index2DimNums.get(cell.getCol());
					DataTypeEnum dataTypeEnum = MemberReader.getMemberDataType(modelId, "bcm_structofextend", "Extends")
							.get("Extends_" + extNum);
					if (dims.contains(extNum) || (dataTypeEnum != null && !NUMBER_TYPES.contains(dataTypeEnum.getOIndex()))) {
						// 维度列或非数值类型的拓展字段不支持联查
						errorMsg = ResManager.loadKDString("拓展维联查只支持数值类型的拓展字段。", "ExtDataTraceHelper_3", "fi-bcm-formplugin", new Object[0]);
						// This break only leaves the column loop; the check after the loop then
						// leaves the row loop.
						break;
					}
					// positionInfos is a set, so many cells in the same area collapse into one
					// entry through PositionInfo equality.
					positionInfos.add(ps);
                } else {
					errorMsg = ResManager.loadKDString("请选择有效的拓展数据单元格后再试。", "ExtDataTraceHelper_1", "fi-bcm-formplugin", new Object[0]);
					break;
				}
            }
			if (!errorMsg.isEmpty()) {
				break;
			}
        }

		if (errorMsg.isEmpty() && positionInfos.size() > 1) {
			// 暂时不支持多个数据区域联查
			errorMsg = ResManager.loadKDString("暂时只支持一个数据区域联查。", "ExtDataTraceHelper_2", "fi-bcm-formplugin", new Object[0]);
		}
		if (errorMsg.isEmpty()) {
			// 取唯一的数据区域
			PositionInfo position = new ArrayList<>(positionInfos).get(0);
			//根据数据区域的拓展分组获取字段映射
			ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, position.getExtendInfo().getExtGroup());

			for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
				// Reset for each row, so the row map is built once per row, on its first column,
				// while every column still adds its header to selects.
				boolean isFirstRow = true;
				for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
					if (isFirstRow) {
						List<String> cols = position.getExtendInfo().getCols();
						// The keys of these two mappings decide how collectExtRowMemMap reads each
						// column: field-mapped columns as values, dimension-mapped columns as
						// members.
						Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols.toArray(new String[]{}));
						Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(cols.toArray(new String[]{}));
						// 多F7且有映射关系的拓展字段
						Set<String> relCols = ExtDataUtil.getMultiF7ValueByExtMems(cols, modelId).keySet();
						Map<Integer, String> extHeadInfo = sm.getExtHeadInfo(position);
						Map<String, String> extDimMemMap = collectExtRowMemMap(sheet, extHeadInfo, position, i,
								colsFieldMapped, dimsFieldMapped, relCols);
						selectDimCell.add(extDimMemMap);
						isFirstRow = false;
					}
					// selects is a LinkedHashSet: a header picked on several rows is kept once, in
					// first-seen order.
					selects.add(sm.getExtHeadCol2(i, j));
				}
			}
			selectInfo.put(SELECT_DIM_CELL, selectDimCell);
			selectInfo.put(SELECT_EXT_COLS, new ArrayList<>(selects));
			selectInfo.put(SELECT_EXTEND_MODEL, position.getExtendInfo().getExtModelNumber());
			// 从当前页面维度获取公共维度
			List<IDimMember> commonMemberList = sm.getFilter().getPageDomain().getAllMembers();
			Map<String, String> commonDimMap = new HashMap<>(16);
			// Only page members whose dimension is in COM_DIM are kept. A later member of the same
			// dimension overwrites an earlier one.
			for (IDimMember iDimMember : commonMemberList) {
				if (COM_DIM.contains(iDimMember.getDimension().getNumber())) {
					commonDimMap.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
				}
			}
			selectInfo.put(COMMON_DIM_INFO, commonDimMap);

			selectInfo.put(MODEL, modelId);
		}
		selectInfo.put(ERROR_MESSAGE, errorMsg);
		return selectInfo;
	}

	/**
	 * Builds one row's map from column header to text by walking every column of the data area, in
	 * column order. Field-mapped columns are normalised: OA dates become Timestamp text, decimals
	 * lose trailing zeros, empty numext fields become "0", multi-F7 mapped columns take their
	 * first member's number, and other values become text or "". Dimension columns, or the entity
	 * column, that carry KEY_DIM_FLAG take their first member's number. Columns matching neither
	 * rule are left out.
	 */
	public static Map<String, String> collectExtRowMemMap(Sheet sheet, Map<Integer, String> extHeadInfo, PositionInfo position, int rowIndex,
														  Map<String, String> colsFieldMapped, Map<String, String> dimsFieldMapped,
														  Set<String> relCols) {
		Map<String, String> extDimMemMap = new LinkedHashMap<>(16);
		//数据区域范围
		String[] range = position.getAreaRange().split(":");
		//数据区域， 统计横向
		int startX = ExcelUtils.pos2Point(range[0]).x;
		int endX = ExcelUtils.pos2Point(range[1]).x;

		//保存选中行数据实体值
		List<Cell> row = sheet.getRow(rowIndex);
		// endX is inclusive, so the last column of the area is read.
		for(int i=startX;i<=endX;i++){
			Cell c = row.get(i);
			Object v = c.getValue();
			String extCol = extHeadInfo.get(i);
			if (colsFieldMapped.get(extCol) != null) {
				if (v != null && DateTimeUtils.isOADate(v.toString())) {

					try {
						Date date = DateTimeUtils.parseStrDate(v.toString());
						// Timestamp text has the form yyyy-mm-dd hh:mm:ss.f, so every date column
						// yields the same format.
						extDimMemMap.put(extHeadInfo.get(i), new Timestamp(date.getTime()).toString());
					} catch (ParseException e) {
						String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整%s。", "ExtTableAdjustPlugin_3", "fi-bcm-formplugin", new Object[0]), v);
						// A date that cannot be parsed aborts the whole selection with a business
						// exception that shows the raw value.
						throw new KDBizException(msg);
					}
				} else if (v instanceof BigDecimal) {
					// For example 12.500 gives "12.5", and 100 gives "100" rather than "1E+2",
					// because toPlainString avoids exponent form.
					extDimMemMap.put(extHeadInfo.get(i),
							((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
				} else {
					String colExt = extHeadInfo.get(i);
					// An empty cell whose mapped field name starts with "numext" is sent as "0",
					// not as an empty string.
					if (v == null && colsFieldMapped.get(colExt) != null && colsFieldMapped.get(colExt).startsWith("numext")) {
						// 空单元格数字类型转换为0
						extDimMemMap.put(colExt, "0");
					} else if (relCols.contains(extCol) && !ObjectUtils.isEmpty(v)) {
						// 多f7 且有映射关系，读取单元格编码
						extDimMemMap.put(extCol, c.getMemberFromUserObject().get(0).getNumber());
					} else {
						// Any other value is stored as its text; null becomes "".
						extDimMemMap.put(colExt, v == null ? "" : v.toString());
					}
				}
			} else if ((dimsFieldMapped.containsKey(extCol)
					|| extCol.equals(DimTypesEnum.ENTITY.getNumber()))
					&& c.getUserObject() != null && c.getUserObject().containsKey("KEY_DIM_FLAG")) {
				// Only the first member in the flag list is used.
				DimMember dimMember = ((List<DimMember>) c.getUserObject().get("KEY_DIM_FLAG")).get(0);
				extDimMemMap.put(extCol, dimMember.getNumber());
			}
		}
        return extDimMemMap;
	}

	/**
	 * 需要查询的成员(相关维度转换成指定的维度,如流程的ERpt、EIRpt需要都查询成Rpt、IRpt)
	 */
	public static String switchQueryMem(String dim, String member) {
		// For example, dim PROCESS with "EIRpt" gives "IRpt". Any other dimension returns the
		// member unchanged.
		if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
            return TRANS_PROCESS.getOrDefault(member, member);
        } else {
			return member;
		}
	}

}
