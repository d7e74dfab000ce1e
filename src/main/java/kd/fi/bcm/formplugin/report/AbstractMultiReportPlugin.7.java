/*
 * Handles F7 member lookups and fill-back for cells of a multidimensional report spreadsheet. A
 * lookup request is routed in a fixed order: first extension-data floating values, then
 * single-dimension floating areas, then enum items. When a selection comes back, the chosen member
 * or value is written into the cached spread model and dependent cells are cleared. Floating-area
 * styles and locks are then refreshed, and value updates are pushed to the client "report" spread
 * control. All methods share the inherited spread model, page cache and effective sheet, so each
 * fill-back ends by caching the spread model again.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import org.apache.commons.collections.MapUtils;

/**
 * 多维模型报表描述
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,
		IActiveReportTab, BeforeF7SelectListener {

	/**
	 * 显示扩展浮动值维度成员
	 */
	private boolean showExtFloatF7WithDim(int row, int col) {
		// A cell outside every dynamic area has no position info, so false is returned and no
		// extension F7 is opened.
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
		if (posInfo == null) {
			return false;
		}
		// The extension column number is read from the header row above the area and is then
		// resolved to its bound dimension.
		String colNum = this.getExtColNumber(row, col);
		long model = this.getModelId();
		MultiF7Results multiF7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(colNum, model);
		DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
		// An extension column with no bound dimension cannot offer dimension members, so the
		// caller is told nothing was shown.
		if (dimDy == null) {
			return false;
		}
		// 按维度的成员模型设置F7类型
		String memberModel = dimDy.getString("memberModel");
		// The F7 control type follows the dimension's member model, so tree-style and list-style
		// dimensions open the matching picker.
		this.getModel().setValue("spreadf7type", memberModel);
		QFilter filter = null;
		String dimNum = dimDy.getString("number");
		List<DynaMembScopeInfo> scope = TemplateFloatUtil.getDynaMembScopeInfos(multiF7ValueByExtMem);
		// Building the floating filter can throw on a bad template float setting. Returning true
		// then marks the click as handled, so no unfiltered F7 opens after the tip.
		try {
			filter = TemplateFloatUtil.getFloatQFilter(model, dimDy.getLong("id"), scope, dimNum,
					this.getView().getEntityId());
		} catch (Exception e) {
			this.getView().showTipNotification(String.format(ResManager
							.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s。", "AbstractMultiReportPlugin_17",
									"fi-bcm-formplugin", new Object[0]), this.getTemplateModel().getName(),
					e.getMessage()));
			return true;
		}
		// With no floating scope configured the filter stays null, and the picker falls back to
		// every member of the dimension, matched by its id.
		if (filter == null) {
			filter = new QFilter("dimension", "=", dimDy.get("id"));
		}

		// The form's spreadf7 control is wrapped, given the filter and this plugin as a
		// before-select listener, then clicked to open the picker.
		ItemClassEdit bsEdit0 = this.getControl("spreadf7");
		SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
		bsEdit.setQFilter(filter);
		bsEdit.addBeforeF7SelectListener(this);
		bsEdit.click();
		return true;
	}

	public String getExtColNumber(int row, int col) {
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
		if (posInfo == null) {
			return "";
		}
		// The area range has the form "start:end", and only the start cell's row is used. A start
		// row index of 4 reads the header at 3, while 0 stays 0 because there is no row above it.
		int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
		int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
		String dimNumber = this.getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();
		return dimNumber;
	}

	/**
	 * Returns the extension column number only when that dimension is one of the area's floating
	 * dimensions, and otherwise returns an empty string. getExtColNumber already returns "" for
	 * cells outside an area.
	 */
	public String getExtFloatNumber(int row, int col) {
		String dimNum = getExtColNumber(row, col);
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
		if (posInfo == null) {
			return "";
		}
		if (posInfo.getExtendInfo() != null) {
			List<String> floatDims = posInfo.getExtendInfo().getFloatDimNums();
			if (floatDims.contains(dimNum)) {
				return dimNum;
			}
		}
		return "";
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		super.spreadF7LookUpData(args);
		// 扩展数据浮动值
		boolean isLookUp = CellEventService.extFloatF7LookUpData(args, this, this.getSpreadModel(), "report",
				this.getClientViewProxy(), this.getView().getEntityId());
		if (isLookUp) {
			return;
		}
		// 兼容单维成员动态报表
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				args.getR(), args.getC());
		// When several inner lines cover the cell, the method returns without sending lookup data.
		// Members are supplied only when exactly one single-dimension line applies.
		if (innerInfo != null && innerInfo.length != 0) {
			if (innerInfo.length == 1) {
				CellEventService.setFloatLookUpMembers(args, this, "report", this.getClientViewProxy(),
						innerInfo[0].getDimension().getNumber(), innerInfo[0], innerInfo[0].getDynaMembScopes(),
						this.getView().getEntityId());
			}
			return;
		}
		// With the isOpenNewEnum model parameter off, flat enum items are sent straight to the
		// spread control. With it on, a tree list form opens and returns through the
		// "enumTreeF7Param" close callback together with the model id.
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isOpenNewEnum")) {
			Map<String, Object> data = CellEventService.setEnumValues(this.getModelId(), this.getSpreadModel(),
					this.getPageCache(), args);
			if (MapUtils.isNotEmpty(data)) {
				this.getClientViewProxy().invokeControlMethod("report", "setLookupData", new Object[]{data});
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。",
						"AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			ListShowParameter enumTreeF7Param = CellEventService.getEnumTreeListShowParameter(this.getModelId(),
					this.getSpreadModel(), this.getPageCache(), args);
			if (enumTreeF7Param != null) {
				enumTreeF7Param.setCloseCallBack(new CloseCallBack(this, "enumTreeF7Param"));
				enumTreeF7Param.setCustomParam("KEY_MODEL_ID", this.getModelId());
				this.getView().showForm(enumTreeF7Param);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。",
						"AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Fills an F7 selection back into cell (R, C). Single-dimension floating areas get a full
	 * rebuild with clearing and restyling. Other cells just store the value, as a number where
	 * possible.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				arg.getR(), arg.getC());
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(this.getSpreadModel(),
				arg.getR(), arg.getC());
		// 0 means no display pattern. Otherwise the enum ordinal is shifted by one, so a pattern
		// with ordinal 0 is passed to the client as 1.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		// 单维成员浮动区域
		if (null != innerInfo && innerInfo.length != 0) {
			String dimNum = innerInfo[0].getDimension().getNumber();
			// The member numbers held before the replacement are kept so controlFloatStyle can
			// clear cells that depended on the old member.
			List<String> numbers = setSpreadF7ItemBuildUserObject(arg, dimNum);
			invokeJsupdateCellValues(arg.getR(), arg.getC(), ordinal);
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), arg.getR(), arg.getC());
			// 先对受单维成员影响的单元格进行值置空
			List<Map<String, Object>> cells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps,
					getF7SelectRow(), getF7SelectCol(), true, true, true);
			if (!cells.isEmpty()) {
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
						Lists.newArrayList(cells));
			}
			this.setMsgBack2Cell(arg.getR(), arg.getC(), null, false, true);
			// 重新设置枚举单元格样式
			setEnumStyle(arg, ps);
			// Horizontal floats are keyed by column and vertical floats by row, so the effective
			// range is computed from only the changed column or row.
			RangeModel rangeModel;
			if (isDirectHoriz()) {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getC()));

			} else {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getR()));
			}

			this.controlFloatStyle(numbers, rangeModel);

			// 设置值
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
			this.cacheSpreadModel();
			return;
		}
		Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
		try {
			// Enum cells whose inner type is DEFAULT store a number and other enum cells store the
			// display text. Non-enum cells always try to store a number.
			if (DataTypeEnum.ENUMTP == getCellDataType(cell)) {
				if (DataTypeEnum.DEFAULT == getCellDataType(cell, true)) {
					// A name that is not numeric, such as "abc", makes BigDecimal throw, so
					// control moves to the catch, which stores the text instead.
					BigDecimal va = new BigDecimal(arg.getName());
					if (cell.setValue(va)) {
						this.setModified(true);
					}
				} else {
					if (cell.setValue(arg.getName())) {
						this.setModified(true);
					}
				}
			} else {
				BigDecimal va = new BigDecimal(arg.getName());
				if (cell.setValue(va)) {
					this.setModified(true);
				}
			}
		} catch (Exception e) {
			// After storing the text, a selection in an extension area is also passed through
			// fillF7callBack as a one-row collection. That happens once for a dimension-bound
			// column, or once per floating dimension matching the column number.
			cell.setValue(arg.getName());
			PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
			if (posInfo != null && posInfo.getExtendInfo() != null) {
				String dimNumber = this.getExtColNumber(arg.getR(), arg.getC());
				DynamicObject dimDy = TemplateFloatUtil.getExtNumWithDim(getModelId(), dimNumber).getDimDy();
				if (dimDy != null) {
					ListSelectedRowCollection resulst = new ListSelectedRowCollection();
					ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
					selectedRow.setName(arg.getName());
					selectedRow.setNumber(arg.getNumber());
					resulst.add(selectedRow);
					this.fillF7callBack(false, resulst);
				} else {
					for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
						if (!floatdim.getDimension().getNumber().equals(dimNumber)) {
							continue;
						}
						ListSelectedRowCollection resulst = new ListSelectedRowCollection();
						ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
						selectedRow.setName(arg.getName());
						selectedRow.setNumber(arg.getNumber());
						resulst.add(selectedRow);
						this.fillF7callBack(false, resulst);
					}
				}
			}
		}
		// The cell is flagged as user-changed; clearNeedToLockCell uses this flag to decide which
		// cells to clear later.
		cell.setChangeVal(true);
		PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
		if (posInfo != null && posInfo.getExtendInfo() != null) {
			// Only when the column is one of the area's floating dimensions does the cell also get
			// its member rebuilt for that dimension.
			String dimNumber = this.getExtFloatNumber(arg.getR(), arg.getC());
			if (!StringUtils.isEmpty(dimNumber)) {
				setSpreadF7ItemBuildUserObject(arg, dimNumber);
			}
		}
		this.cacheSpreadModel();
		this.invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(arg.getR(), arg.getC(), cell.getValue())));
	}

	/**
	 * 按所选成员重建单元格的维度成员，返回原有成员编码
	 */
	private List<String> setSpreadF7ItemBuildUserObject(F7ItemFillBackArgs arg, String dimNum) {
		// The old member numbers are collected before the cell's user object is replaced, because
		// afterwards they are lost.
		List<String> numbers = new ArrayList<>(16);
		Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
		List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
		if (memberFromUserObject != null) {
			for (IDimMember m : memberFromUserObject) {
				if (m != null) {
					numbers.add(m.getNumber());
				}
			}
		}
		// An empty selected number means the selection was cleared, so the cell just drops all its
		// members.
		if (StringUtils.isEmpty(arg.getNumber())) {
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
		} else {
			QFilter numberFilter = new QFilter("number", "=", dimNum);
			// The dimension is loaded by number within the current model, because the same
			// dimension number may exist in other models.
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq," 
							+ "membermodel", new QFilter[]{
					this.getQFilterByModelID(), numberFilter});
			IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
			DynamicObject membObj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
					"id,name,simplename", new QFilter[]{new QFilter("id", "=", Long.valueOf(arg.getId()))});
			String simpleName = membObj.getString("simplename");
			// The member's short display name falls back to its full name when simplename is
			// empty.
			simpleName = StringUtils.isEmpty(simpleName) ? membObj.getString("name") : simpleName;
			IDimMember member = new DimMember(arg.getName(), arg.getNumber(), simpleName, dimension);
			// Clearing before adding leaves the cell holding exactly one member, the selected one.
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
		}
		return numbers;
	}

	protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps) {
		// Horizontal layouts pass the changed column and no rows, and vertical layouts do the
		// reverse, both limited to the area's range.
		if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), null, Collections.singletonList(arg.getC()),
					ps.getAreaRange());
		} else {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), Collections.singletonList(arg.getR()), null,
					ps.getAreaRange());
		}
	}

	public boolean isUsageQueryTemplate() {
		// True only when the template usage equals the FORQUERY enum value.
		return TemplateUsageEnum.FORQUERY.getValue().equals(this.getTemplateModel().getUsage());
	}

	public boolean isOnlyReadTemplate() {
		return this.getTemplateModel().getIsOnlyRead();
	}

	/**
	 * 是否为非叶子成员或标签成员
	 */
	public boolean isNoneLeafOrLableMember(IDimMember iDimMember) {
		String dimNumber = iDimMember.getDimension().getNumber();
		String number = iDimMember.getNumber();
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(getModelNumber(), dimNumber, number);
		// A member missing from the model's member cache counts as neither non-leaf nor label, so
		// false is returned.
		if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
			return !numberTreeNode.isLeaf() || StorageTypeEnum.LABEL == numberTreeNode.getStorageType();
		}
		return false;
	}

	public Map<String, Pair<Long, String>> getPageViewMember() {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		Map<String, Pair<Long, String>> map = new HashMap<>(16);
		// Viewpoint members are read first and page members second. If both hold the same
		// dimension, the page member's id and number overwrite the viewpoint entry under that
		// dimension number.
		this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});
		return map;
	}

	protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
		// The status-control result is a map of cells keyed as "row:Xcol:Y", which
		// clearNeedToLockCell matches against each cell in the range.
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		reportStyleHandle.setRangeModel(rangeModel);
		Map<String, Map<String, Object>> map = reportStyleHandle.statusControl(false, isWithCwp());
		clearNeedToLockCell(map, numbers, rangeModel);
	}

	private void clearNeedToLockCell(Map<String, Map<String, Object>> map, List<String> numbers,
									 RangeModel rangeModel) {
		// Nothing is cleared when numbers is null; setSpreadF7Item always passes a list, even an
		// empty one.
		if (numbers != null) {
			// 若单维成员变动，则需要将修改过值的单元格也做删除
			Consumer<Cell> consumer = new Consumer<Cell>() {
				@Override
				public void accept(Cell cell) {
					if (cell.isMdDataDomain()) {
						// The key must match the status map's format exactly, for example
						// "row:3col:5" for row 3, column 5.
						String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
						if (map.containsKey(keyMap) && cell.isChangeVal()) {
							List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
							List<String> cellNumbers = new ArrayList<>(10);
							if (memberFromUserObject != null) {
								for (IDimMember m : memberFromUserObject) {
									if (m != null) {
										cellNumbers.add(m.getNumber());
									}
								}
							}
							// Formulas that only evaluate in Excel keep their values and are never
							// cleared here.
							if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
								// 如果公式为仅在excel环境下计算的公式
								return;
							}
							// Clearing is queued as a merged update command with a null value
							// instead of being sent at once.
							mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),
									cell.getCol(), null)));
						}
					}
				}
			};
			// Row bounds come before column bounds here. A null range walks every cell of the
			// effective sheet.
			if (rangeModel != null) {
				getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(),
						rangeModel.getX_start(), rangeModel.getX_end(), consumer);
			} else {
				getEffectiveSheet().iteratorCells(consumer);
			}
		}
	}

}
