package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Spreadsheet helpers of the query and trace pages: cell locks, back colours and indents sent to
 * the client, the column of each header, and the open-row counts of expanded cells. A cell's
 * indent is kept under the user object "ti"; an expanded cell's children carry its "cellFlag" as
 * their "openParent".
 */
public final class SearchHelper {

    /** The indent key, as the client reads it and as cells keep it. */
    private static final String INDENT = "ti";

    /** How much deeper a child is indented than its parent. */
    private static final int INDENT_STEP = 2;

    private SearchHelper() {
    }

    /**
     * Locks (or unlocks) the cells from row r, column c, over rc rows and cc columns.
     */
    public static void lockOrUnlockCell(IClientViewProxy proxy, String spreadKey, boolean lock, int r, int c, int rc, int cc) {
        List<Map<String, Object>> cells = new ArrayList<>(1);
        cells.add(range(r, c, rc, cc));
        if (lock) {
            SpreadClientInvoker.invokeLockCellMethod(proxy, spreadKey, cells);
        } else {
            SpreadClientInvoker.invokeUnLockCellMethod(proxy, spreadKey, cells);
        }
    }

    /**
     * Gives the cells the back colour; with center their text is also centred.
     */
    public static void setCellBackColor(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc, String color, boolean center) {
        Map<String, Object> style = new HashMap<>(4);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        if (center) {
            style.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), "1");
        }
        setStyle(proxy, spreadKey, r, c, rc, cc, style);
    }

    /**
     * Indents the text of the cells by the given amount.
     */
    public static void setIndent(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc, Integer indent) {
        Map<String, Object> style = new HashMap<>(2);
        style.put(INDENT, indent);
        setStyle(proxy, spreadKey, r, c, rc, cc, style);
    }

    /**
     * Indents the child cell one step deeper than its parent and keeps the indent on the child.
     */
    public static void setCellIndent(IClientViewProxy proxy, String spreadKey, Cell parent, Cell child) {
        Object parentIndent = parent.getUserObject(INDENT);
        int indent = (parentIndent instanceof Integer ? (Integer) parentIndent : 0) + INDENT_STEP;
        child.setUserObject(INDENT, indent);
        setIndent(proxy, spreadKey, child.getRow(), child.getCol(), 1, 1, indent);
    }

    /**
     * The column of each header: the "number" user object of the cells of row 0, in column order.
     */
    public static Map<String, Integer> createColumnIndex(Sheet sheet) {
        Map<String, Integer> index = new LinkedHashMap<>(16);
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Object number = sheet.getCell(0, col).getUserObject("number");
            if (number != null) {
                index.put(number.toString(), col);
            }
        }
        return index;
    }

    /**
     * Adds (or takes) the count to the open rows of every cell the given cell was expanded from:
     * its "openParent" names the parent's "cellFlag", above it in the sheet, and so on up.
     */
    public static void updateDataTraceParenOpenRowCount(Sheet sheet, Cell cell, int count, boolean isAdd) {
        Object openParent = cell.getUserObject("openParent");
        int row = cell.getRow();
        while (openParent != null && count > 0) {
            Cell parent = findByFlag(sheet, openParent, row);
            if (parent == null) {
                return;
            }
            Object old = parent.getUserObject("openCount");
            int oldCount = old instanceof Integer ? (Integer) old : 0;
            parent.setUserObject("openCount", isAdd ? oldCount + count : oldCount - count);
            openParent = parent.getUserObject("openParent");
            row = parent.getRow();
        }
    }

    private static Cell findByFlag(Sheet sheet, Object flag, int beforeRow) {
        for (int r = beforeRow; r >= 0; r--) {
            for (Cell c : sheet.getRow(r)) {
                if (c != null && flag.equals(c.getUserObject("cellFlag"))) {
                    return c;
                }
            }
        }
        return null;
    }

    private static void setStyle(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc, Map<String, Object> style) {
        List<Map<String, Object>> ranges = new ArrayList<>(1);
        ranges.add(range(r, c, rc, cc));
        Map<String, Object> features = new HashMap<>(4);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), ranges);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        List<Map<String, Object>> data = new ArrayList<>(1);
        data.add(features);
        SpreadClientInvoker.invokeSetCellStyleMethod(proxy, spreadKey, data);
    }

    private static Map<String, Object> range(int r, int c, int rc, int cc) {
        Map<String, Object> range = new HashMap<>(4);
        range.put(SpreadProperties.LockCellMethod.R.k(), r);
        range.put(SpreadProperties.LockCellMethod.C.k(), c);
        range.put(SpreadProperties.LockCellMethod.RC.k(), rc);
        range.put(SpreadProperties.LockCellMethod.CC.k(), cc);
        return range;
    }
}
