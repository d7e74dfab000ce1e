package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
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

    /** The page-cache key prefix of the values kept by setObjectCache. */
    private static final String OBJECT_CACHE = "objcache_";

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
     * Clears the style of the cells from row r, column c, over rc rows and cc columns.
     */
    public static void clearCellsStyle(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc) {
        new SpreadEasyInvoker(proxy, spreadKey).clearCellsStyle(r, c, rc, cc);
    }

    /**
     * Empties the sheet: every cell that holds something is blanked on the client, then the
     * sheet drops its cells and headers.
     */
    public static void clearSheet(Sheet sheet, String spreadKey, IClientViewProxy proxy) {
        List<Map<String, Object>> updates = new ArrayList<>(16);
        sheet.iteratorCells(cell -> {
            if (cell != null && cell.getValue() != null) {
                updates.add(SpreadClientInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
            }
        });
        if (!updates.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, updates);
        }
        sheet.clear();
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

    /**
     * Keeps the value (serialized) in the page's cache under the key; null removes it.
     */
    public static void setObjectCache(IFormView view, String key, Object value) {
        if (value == null) {
            removeObjectCache(view, key);
        } else {
            view.getPageCache().put(OBJECT_CACHE + key, ObjectSerialUtil.toByteSerialized(value));
        }
    }

    /**
     * The value kept under the key, or null.
     */
    public static Object getObjectCache(IFormView view, String key) {
        String serial = view.getPageCache().get(OBJECT_CACHE + key);
        return serial == null ? null : ObjectSerialUtil.deSerializedBytes(serial);
    }

    public static void removeObjectCache(IFormView view, String key) {
        view.getPageCache().remove(OBJECT_CACHE + key);
    }

    /**
     * Orders entries by the numeric fields named in the key, joined with "_" (e.g. "orderindex_id":
     * by order index, then by id).
     */
    public static Comparator<DynamicObject> getCompareMethod(String fields) {
        Comparator<DynamicObject> comparator = null;
        for (String field : fields.split("_")) {
            Comparator<DynamicObject> next = Comparator.comparingLong(o -> o.get(field) == null ? 0L : Long.parseLong(o.get(field).toString()));
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }

    /**
     * The style of a page-dimension field on the data page.
     */
    public static Style getStyleForData() {
        return style("0px", "10px");
    }

    /**
     * The style of a field on the query panel.
     */
    public static Style getStyleForQueryPanel() {
        return style("5px", "0px");
    }

    private static Style style(String top, String right) {
        Margin margin = new Margin();
        margin.setTop(top);
        margin.setRight(right);
        Style style = new Style();
        style.setMargin(margin);
        return style;
    }

    /**
     * Adds the dimensions of the model that none of the solution's page, row and column entries
     * names (dimensions added after the solution was saved) as page dimensions without a member.
     */
    public static void dealNewDim(DynamicObjectCollection pageDimList, DynamicObjectCollection rowDimList,
            DynamicObjectCollection colDimList, long modelId) {
        Set<Long> used = new HashSet<>(16);
        pageDimList.forEach(d -> used.add(dimId(d.get("dimid"))));
        rowDimList.forEach(d -> used.add(dimId(d.get("rowdimid"))));
        colDimList.forEach(d -> used.add(dimId(d.get("columndimid"))));
        int order = pageDimList.size();
        for (DynamicObject dim : BusinessDataServiceHelper.load("bcm_dimension", "id,number,name",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            if (!used.contains(dim.getLong("id"))) {
                DynamicObject entry = pageDimList.addNew();
                entry.set("dimid", dim);
                entry.set("orderindex", order++);
            }
        }
    }

    private static Long dimId(Object dim) {
        if (dim instanceof DynamicObject) {
            return ((DynamicObject) dim).getLong("id");
        }
        return dim == null ? null : Long.valueOf(dim.toString());
    }

    /**
     * Draws a thin border of the colour round every cell of the block (rc rows, cc columns from r, c).
     */
    public static void setSpreadBorder(IClientViewProxy proxy, String spreadKey, int r, int c, int rc, int cc, String color) {
        Map<String, Object> border = new HashMap<>(4);
        border.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), Collections.singletonList(color));
        border.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), Collections.singletonList("thin"));
        Map<String, Object> style = new HashMap<>(2);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), border);
        setStyle(proxy, spreadKey, r, c, rc, cc, style);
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

    /** A workbook JSON of one empty sheet of the given row and column counts. */
    public static String getEmptyJson(int maxrow, int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow
                + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }
}
