package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Marks of template areas on the client spreadsheet: the "setCellTag" entries that put (or take
 * away) the red point of a cell.
 */
public final class TemplateExtDataAreaUtil {

    private TemplateExtDataAreaUtil() {
    }

    /**
     * The setCellTag entry of one cell: its row, column and whether the mark is shown.
     */
    public static Map<String, Object> packedCellMap4AllPoint(int row, int col, boolean mark) {
        Map<String, Object> cell = new HashMap<>(4);
        cell.put("r", row);
        cell.put("c", col);
        cell.put("tag", mark);
        return cell;
    }

    /**
     * The setCellTag entries of every cell of the range.
     */
    public static List<Map<String, Object>> getRedMarkPointParms(RangeModel range, boolean mark) {
        List<Map<String, Object>> cells = new ArrayList<>(range.getRowSize() * range.getColSize());
        for (int row = range.getY_start(); row <= range.getY_end(); row++) {
            for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                cells.add(packedCellMap4AllPoint(row, col, mark));
            }
        }
        return cells;
    }

    /**
     * The client commands that mark (or unmark) the head rows of extension areas: p1 formulas, p2
     * values, p3 setCellTag entries; null when no area has a column. The head cell of each
     * extension column (the area's columns from the first, in the order of the area's columns)
     * gets the red point; in a template it also shows the name of its field in the area's
     * extension model of the model, and once unmarked it shows again the formula and value the
     * sheet holds there.
     */
    public static Tuple<List<Map<String, Object>>, List<Map<String, Object>>, List<Map<String, Object>>> markExtDataAreaCells(
            Set<PositionInfo> positionInfos, SpreadManager sm, boolean mark, long modelId, boolean isFromTemplate) {
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        List<Map<String, Object>> values = new ArrayList<>(16);
        List<Map<String, Object>> tags = new ArrayList<>(16);
        Map<String, Long> extModels = isFromTemplate ? TemplateExtendModelRefUtil.getAllExtendDataModel(modelId) : Collections.emptyMap();
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo positionInfo : positionInfos) {
            RangeModel range = new RangeModel(positionInfo.getAreaRange());
            int row = range.getY_start();
            Long extModelId = extModels.get(positionInfo.getExtendInfo().getExtModelNumber());
            ExtendsModel extModel = extModelId == null ? null : ExtendsModel.getExtendsModel(extModelId);
            List<String> cols = positionInfo.getExtendInfo().getCols();
            for (int i = 0; i < cols.size() && range.getX_start() + i <= range.getX_end(); i++) {
                int col = range.getX_start() + i;
                tags.add(packedCellMap4AllPoint(row, col, mark));
                if (extModel != null) {
                    Cell cell = sheet.getCell(row, col, false);
                    FieldEntry field = extModel.getFieldEntryByNumber(cols.get(i));
                    formulas.add(SpreadEasyInvoker.packedFormulaCellMap(row, col, mark || cell == null ? null : cell.getFormula()));
                    values.add(SpreadEasyInvoker.packedUpdateCellMap(row, col,
                            mark ? (field == null ? cols.get(i) : field.getName()) : (cell == null ? null : cell.getValue())));
                }
            }
        }
        return tags.isEmpty() ? null : Tuple.create(formulas, values, tags);
    }

    /**
     * Fits the head cells (first row) of the sheet's extension data areas to their column fields:
     * the cell of the i-th column carries the i-th field ("ext_col"), the head cells past the
     * fields carry none. With {@code clearColChange} the areas' column change flags are cleared.
     * Whether a head cell changed.
     */
    public static boolean adjustExtendColChange(SpreadManager sm, boolean clearColChange) {
        boolean changed = false;
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getExtendInfo() == null) {
                continue;
            }
            RangeModel range = new RangeModel(ps.getAreaRange());
            List<String> cols = ps.getExtendInfo().getCols();
            for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                int i = col - range.getX_start();
                String want = i < cols.size() ? cols.get(i) : "";
                Cell cell = sheet.getCell(range.getY_start(), col, !want.isEmpty());
                if (cell == null || want.equals(cell.getEXTColNumber())) {
                    continue;
                }
                if (want.isEmpty()) {
                    cell.removeUserObject("ext_col");
                } else {
                    cell.setUserObject("ext_col", want);
                }
                changed = true;
            }
            if (clearColChange) {
                ps.getExtendInfo().setColChange(false);
            }
        }
        return changed;
    }

    /**
     * Takes the extension column marks of the areas off the head cells of the sheet as it was
     * before (oldSm, where each area is found by its original range). Whether a mark was taken off.
     */
    public static boolean updateOldExtPos(Set<PositionInfo> positions, SpreadManager oldSm) {
        if (oldSm == null) {
            return false;
        }
        boolean changed = false;
        for (PositionInfo ps : positions) {
            PositionInfo old = oldSm.getAreaManager().searchStorePositionInfo(ps.getOriginalAreaRange());
            if (old == null || old.getExtendInfo() == null) {
                continue;
            }
            RangeModel range = new RangeModel(old.getAreaRange());
            for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                Cell cell = oldSm.getEffectiveSheet().getCell(range.getY_start(), col, false);
                if (cell != null && !cell.getEXTColNumber().isEmpty()) {
                    cell.removeUserObject("ext_col");
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Whether the area is new to the sheet as it was before (oldSm has no area of its original range). */
    public static boolean isAddPosForMemView(PositionInfo ps, SpreadManager oldSm) {
        if (oldSm == null) {
            return true;
        }
        for (PositionInfo old : oldSm.getAreaManager().getPostionInfoSet()) {
            if (old.getAreaRange().equals(ps.getOriginalAreaRange())) {
                return false;
            }
        }
        return true;
    }
}
