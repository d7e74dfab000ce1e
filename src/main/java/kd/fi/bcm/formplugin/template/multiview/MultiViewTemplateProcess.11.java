package kd.fi.bcm.formplugin.template.multiview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
		ICommunicateBtwForm, MainPage {

	// 拓展区域的列字段中须有非枚举的数值型拓展字段，否则不能进行计算设置
	private void isCanSetCal(ExtendInfo extendInfo, long extId) {
		String message = String.format(ResManager.loadKDString("拓展数据区域中，没有默认、数值、货币或比例类型的列字段成员，不能进行计算设置。",
				"MultiViewTemplateProcess_89", "fi-bcm-formplugin", new Object[0]), extendInfo.getExtModelNumber());
		ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
		List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
		// Dimension entries go in first, so a dimension number that equals an extension field
		// number keeps the dimension entry, and that column does not count below.
		Map<String, DynaEntityObject> map = new HashMap<>(16);
		dimFieldEntryList.forEach(dimFieldEntry -> {
			String number = dimFieldEntry.getDimension().getNumber();
			if (!map.containsKey(number)) {
				((Map) map).put(number, dimFieldEntry);
			}
		});
		List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
		extFieldEntrys.forEach(extFieldEntry -> {
			String number = extFieldEntry.getExtField().getNumber();
			if (!map.containsKey(number)) {
				((Map) map).put(number, extFieldEntry);
			}
		});
		List<String> cols = extendInfo.getCols(false);
		// Passes only if at least one column maps to an extension field whose mapped name contains
		// "numext" and whose data type is not enum. A null or empty column list always throws.
		if (cols != null && !cols.isEmpty() && cols.stream()
				.anyMatch(col -> map.get(col) instanceof ExtFieldEntry
				&& ((ExtFieldEntry) map.get(col)).getExtField().getMapped().contains("numext")
				&& !((ExtFieldEntry) map.get(col)).getExtField().getDataType().equals(DataTypeEnum.ENUMTP.getOIndex()))) {
			return;
		}
		throw new KDBizException(message);
	}

	private String getLockType(PositionInfo e1) {
		String lock = "";
		// Only a selection starting exactly at the area's start cell can get a lock. Otherwise the
		// result is an empty string, not null.
		if (ExcelUtils.xy2Pos(getSelectorStartCol(),getSelectorStartRow()).equals(e1.getStartPosition())) {
			int sx = ExcelUtils.pos2X(e1.getStartPosition().split(":")[0]);
			int sy = ExcelUtils.pos2Y(e1.getStartPosition().split(":")[0]);
			// The first matching base point decides. A horizontal point in the start column gives
			// "col", and a vertical point in the start row gives "row".
			for(BasePointInfo b : e1.getBasePoints())
			{
				if(b.isDirectHoriz()) {
					int x = ExcelUtils.pos2X(b.getDynaRange().split(":")[0]);
					if(x==sx ) {
						lock = "col";
						break;
					}
				}  else {
					int y = ExcelUtils.pos2Y(b.getDynaRange().split(":")[0]);
					if(y==sy) {
						lock = "row";
						break;
					}
				}

			}
		}
		return lock;
	}

	private String getLockDim() {
		Cell cell = getSpreadModel().getBook().getSheet(0).getCell(getSelectorStartRow(), getSelectorStartCol());
		// Returns null when the start cell carries no "vardim" object.
		if (cell.getUserObject("vardim") != null) {
			return (String) cell.getUserObject("vardim");
		}
		return null;
	}

	// 是否遇到拆分模板

	private boolean hasSplit() {
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			//区域已经拆分，返回true
			if (null != entry.getRowDimEntries() && !entry.getRowDimEntries().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 选定单元格位置判定 是否在维度拓展或分页的区域中
	 */
	private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
			//判断当前选中区域是否在该范围内
			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(),e.getAreaRange());

			String spreadArea = spreadPositionInfo.getAreaRange();

			// The first area containing the cell decides the result, so overlapping areas resolve
			// in list order.
			if (ExcelUtils.isWithInScope(spreadArea,position)) {
				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				if(c == xy[0] && r == xy[1]) {
					return PositionTypeEnum.ONCROSS;
				}
				// The start cell itself is ONCROSS. The rest of its column is ONROW, and every
				// other cell is ONCOL.
				if (c == xy[0] ) {
					return PositionTypeEnum.ONROW;
				}
				return PositionTypeEnum.ONCOL;}
		}
		// Reached only when no area contains the cell.
		throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息。",
				"MultiViewTemplateProcess_53", "fi-bcm-formplugin", new Object[0]));
	}

	// 是否Mock表单传参, 创建且打开新单据
	private boolean isMockCreateNewData = false;

}
