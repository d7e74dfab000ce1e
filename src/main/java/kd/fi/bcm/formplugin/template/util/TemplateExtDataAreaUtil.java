package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.RangeModel;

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
}
