/*
 * Finds, within a floating area given as a range string, the cells in the chosen rows or columns
 * that carry an enum item. Each match becomes a map of its row and column with a span of one row
 * by one column. All matches go to the client spreadsheet in one call on the "report" control,
 * which turns them into drop-down cells.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.CellEventService;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Marks the enum cells of a floating area on the page as drop-down (F7) cells, so their value is
 * picked from the enum.
 */
public class EnumStyleCellUtils {

    private EnumStyleCellUtils() {
    }

    /**
     * Marks the enum cells of the area lying in the given rows, or (rows null) in the given
     * columns.
     */
    public static void setEnumStyleCell(AbstractMultiReportPlugin plugin, IPageCache pageCache, List<Integer> rows,
            List<Integer> cols, String areaRange) {
        SpreadManager sm = plugin.getSpreadModel();
        RangeModel area = new RangeModel(areaRange);
        List<Map<String, Object>> items = new ArrayList<>(8);
        sm.getEffectiveSheet().iteratorRangeCells(area, cell -> {
            // Rows win over columns: when rows is non-null, cols is ignored. When both are null,
            // no cell matches and nothing is sent.
            boolean inLines = rows != null ? rows.contains(cell.getRow()) : cols != null && cols.contains(cell.getCol());
            // An enum item id of 0 means the cell has no enum, so it stays a plain cell.
            if (inLines && CellEventService.getCellEnumItem(plugin.getModelId(), sm, cell) != 0L) {
                Map<String, Object> item = new HashMap<>(4);
                item.put(SpreadProperties.SetF7TypeCellMethod.R.k(), cell.getRow());
                item.put(SpreadProperties.SetF7TypeCellMethod.C.k(), cell.getCol());
                // Row and column counts of 1 keep each drop-down to its own cell; a match at row
                // 5, column 3 covers only that cell.
                item.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), 1);
                item.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), 1);
                items.add(item);
            }
        });
        // With no matches, the client call is skipped entirely.
        if (items.isEmpty()) {
            return;
        }
        Map<String, Object> features = new HashMap<>(4);
        features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), 0);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), "report", features);
    }
}
