/*
 * Collects or sends commands for one spreadsheet control; the proxy and control key are fixed when
 * the invoker is built. Each instance method packs its values into a small map (cell, range or
 * option) and passes it to add. Outside batch mode, add sends the map at once in a one-element
 * list. In batch mode, add appends the map to the list kept for that client method in orderlist. A
 * caller turns batch on, makes its calls, then calls startToInvoke, which sends each list in one
 * call and empties orderlist; nothing collected is sent before that. The static helpers only build
 * maps, except setColumnVisble and setRowsVisble, which send directly through a given proxy.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Builds the commands for one spreadsheet control. Without batch mode every command goes to the
 * client at once; in batch mode the commands are collected, those of one kind merged, and all sent
 * in their first-use order by startToInvoke.
 */
public class SpreadEasyInvoker {

    /**
     * Every command from an instance goes through this proxy to the control named by spreadKey.
     */
    private final IClientViewProxy proxy;

    private final String spreadKey;

    /**
     * This starts as false, so commands are sent at once until setBatch(true) is called.
     */
    private boolean batch;

    /** client method -> its collected arguments, in first-use order */
    private final Map<String, List<Object>> orderlist = new LinkedHashMap<>(16);

    public SpreadEasyInvoker(IClientViewProxy proxy, String spreadKey) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
    }

    public void setBatch(boolean batch) {
        // Turning batch off does not send what was already collected; startToInvoke must still be
        // called for that.
        this.batch = batch;
    }

    /**
     * The commands collected so far, by client method.
     */
    public Map<String, List<Object>> getOrderlist() {
        // This returns the live map, not a copy, so any change a caller makes alters what
        // startToInvoke sends.
        return orderlist;
    }

    /**
     * Sends the collected commands, one call per client method, and starts a new collection.
     */
    public void startToInvoke() {
        // Methods go out in first-use order, each with all its arguments in call order. For
        // example, updataValue(0,0,1), then lockCell(0,0,1,1), then updataValue(1,0,2) send
        // updataValue with two cell maps, then lockCell with one. So the order across command
        // kinds is by first use, not by call order.
        for (Map.Entry<String, List<Object>> order : orderlist.entrySet()) {
            proxy.invokeControlMethod(spreadKey, order.getKey(), order.getValue());
        }
        // Because the map is cleared after the loop, a second call sends nothing until new
        // commands are added.
        orderlist.clear();
    }

    /**
     * The client receives a list on both paths: one element here, or every collected element in
     * startToInvoke.
     */
    private void add(String method, Object arg) {
        if (batch) {
            orderlist.computeIfAbsent(method, k -> new ArrayList<>(16)).add(arg);
        } else {
            List<Object> args = new ArrayList<>(1);
            args.add(arg);
            proxy.invokeControlMethod(spreadKey, method, args);
        }
    }

    public static Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        return SpreadClientInvoker.packedUpdateCellMap(row, col, value);
    }

    /** As packedFormulaCellMap(int, int, String), the formula given as any value (its text). */
    public static Map<String, Object> packedFormulaCellMap(int row, int col, Object formula) {
        // A null formula stays null; any other value is sent as its toString text.
        return packedFormulaCellMap(row, col, formula == null ? null : formula.toString());
    }

    public static Map<String, Object> packedFormulaCellMap(int row, int col, String formula) {
        // The keys r, c and f hold row, column and formula; packedFormulaCellMap(1, 2,
        // "SUM(A1:A3)") gives {r=1, c=2, f=SUM(A1:A3)}.
        Map<String, Object> cell = new HashMap<>(4);
        cell.put("r", row);
        cell.put("c", col);
        cell.put("f", formula);
        return cell;
    }

    /**
     * A rectangle of cells: start row and column, row and column count.
     */
    public static Map<String, Object> packRangeFeature(int row, int col, int rowCount, int colCount) {
        // rc and cc are counts, not end indexes, so packRangeFeature(2, 1, 3, 2) covers rows 2 to
        // 4 and columns 1 to 2.
        Map<String, Object> range = new HashMap<>(4);
        range.put("r", row);
        range.put("c", col);
        range.put("rc", rowCount);
        range.put("cc", colCount);
        return range;
    }

    /**
     * Rows or columns from start on, count of them.
     */
    public static Map<String, Object> packHideMap(int start, int count) {
        Map<String, Object> range = new HashMap<>(2);
        range.put("start", start);
        range.put("count", count);
        return range;
    }

    public void updataValue(int row, int col, Object value) {
        add("updataValue", packedUpdateCellMap(row, col, value));
    }

    public void setSpan(int row, int col, int rowCount, int colCount) {
        add("setSpan", packRangeFeature(row, col, rowCount, colCount));
    }

    public void setStyle(int row, int col, int rowCount, int colCount, Map<String, Object> style) {
        // The style goes under key s inside the range map, so a single setCellStyle command
        // carries both the place and the style.
        Map<String, Object> range = packRangeFeature(row, col, rowCount, colCount);
        range.put("s", style);
        add("setCellStyle", range);
    }

    public void setStyle(List<Map<String, Object>> ranges, Map<String, Object> style) {
        for (Map<String, Object> range : ranges) {
            // Each range is copied before s is added, so the caller's maps stay unchanged, while
            // all entries share the one style map.
            Map<String, Object> styled = new HashMap<>(range);
            styled.put("s", style);
            add("setCellStyle", styled);
        }
    }

    public void clearCellsStyle(int row, int col, int rowCount, int colCount) {
        add("clearCellsStyle", packRangeFeature(row, col, rowCount, colCount));
    }

    public void resetCellStyle(int row, int col, int rowCount, int colCount) {
        add("resetCellStyle", packRangeFeature(row, col, rowCount, colCount));
    }

    public void setColumnsWidth(int col, int width) {
        // This makes one command per column. The list overload calls this once per column, and in
        // batch mode those commands merge into one setColumsWidth list.
        Map<String, Object> column = new HashMap<>(2);
        column.put("c", col);
        column.put("w", width);
        add("setColumsWidth", column);
    }

    public void setColumnsWidth(List<Integer> cols, int width) {
        cols.forEach(col -> setColumnsWidth(col, width));
    }

    /**
     * Sets the height of count rows from row on.
     */
    public void setRowsHeight(int row, int count, int height) {
        // This reuses the {start, count} map and adds h; setRowsHeight(5, 3, 24) gives {start=5,
        // count=3, h=24}, which covers rows 5 to 7.
        Map<String, Object> rows = packHideMap(row, count);
        rows.put("h", height);
        add("setRowsHeight", rows);
    }

    public void lockCell(int row, int col, int rowCount, int colCount) {
        add("lockCell", packRangeFeature(row, col, rowCount, colCount));
    }

    public void lockCell(List<Map<String, Object>> ranges) {
        ranges.forEach(range -> add("lockCell", range));
    }

    public void unlockCell(int row, int col, int rowCount, int colCount) {
        add("unLockCell", packRangeFeature(row, col, rowCount, colCount));
    }

    /**
     * Freezes the first rows and columns (and the trailing ones) with a line color.
     */
    public void setFrozenSheet(int row, int col, int trailingRow, int trailingCol, String lineColor, int sheetIndex) {
        // The key for the line color is frozenlineColor, and the sheet index goes under sheet.
        Map<String, Object> frozen = new HashMap<>(8);
        frozen.put("row", row);
        frozen.put("col", col);
        frozen.put("trailingRow", trailingRow);
        frozen.put("trailingCol", trailingCol);
        frozen.put("frozenlineColor", lineColor);
        frozen.put("sheet", sheetIndex);
        add("setFrozenSheet", frozen);
    }

    /**
     * Makes a range of cells F7 cells of the given type and lookup source.
     */
    public void setF7TypeCell(int row, int col, int rowCount, int colCount, int type, int source) {
        // The type goes under t and the lookup source under src, both added to the range map.
        Map<String, Object> range = packRangeFeature(row, col, rowCount, colCount);
        range.put("t", type);
        range.put("src", source);
        add("setF7TypeCell", range);
    }

    public void setHyperLinkCellSimple(List<Map<String, Object>> ranges, String callBack) {
        for (Map<String, Object> range : ranges) {
            // Each range is copied with the callback name added, so one setHyperLinkCell entry is
            // made per range and the caller's maps are left as they were.
            Map<String, Object> link = new HashMap<>(range);
            link.put("callback", callBack);
            add("setHyperLinkCell", link);
        }
    }

    public void batchDelRow(int row, int count) {
        // This sends deleteRows with one {start, count} map, not the batchDelRow command of
        // SpreadClientInvoker; batchDelCol does the same with deleteColumns.
        add("deleteRows", packHideMap(row, count));
    }

    public void batchDelCol(int col, int count) {
        add("deleteColumns", packHideMap(col, count));
    }

    public void setWorksheetOptions(String option, Object value) {
        Map<String, Object> options = new HashMap<>(2);
        options.put(option, value);
        add("setWorksheetOptions", options);
    }

    public void lockAllToolbarItems(boolean lock, SpreadProperties.ToolbarItemNamesEnum... items) {
        Map<String, Object> toolbar = new HashMap<>(2);
        toolbar.put("lock", lock);
        // Items are sent as their enum constant names in a string array; with no items the array
        // is empty.
        toolbar.put("items", Arrays.stream(items).map(Enum::name).toArray(String[]::new));
        add("lockToolbarItems", toolbar);
    }

    public void addContextMenuItem(String name, String text, String... workAreas) {
        add("addContextMenuItems", menuItem(name, text, workAreas));
    }

    public void addContextMenuItemAndSubMenu(String name, String text, String[] workAreas, List<Map<String, Object>> subMenuItems) {
        Map<String, Object> item = menuItem(name, text, workAreas);
        item.put("subMenu", subMenuItems);
        add("addContextMenuItems", item);
    }

    public void addContextMenuSeparator() {
        // A separator carries only its type, with no name, text or workArea.
        Map<String, Object> separator = new HashMap<>(1);
        separator.put("type", "separator");
        add("addContextMenuItems", separator);
    }

    public static void addContextSubMenuItem(String name, String text, String[] workAreas, List<Map<String, Object>> subMenuItems) {
        // This only adds to the caller's list; nothing is sent until that list is passed to
        // addContextMenuItemAndSubMenu.
        subMenuItems.add(menuItem(name, text, workAreas));
    }

    private static Map<String, Object> menuItem(String name, String text, String[] workAreas) {
        Map<String, Object> item = new HashMap<>(4);
        item.put("name", name);
        item.put("text", text);
        item.put("workArea", workAreas);
        return item;
    }

    public static void setColumnVisble(IClientViewProxy proxy, String spreadKey, int[] cols, boolean visible) {
        // Being static, this sends through the given proxy at once and cannot join an instance's
        // batch.
        Map<String, Object> param = new HashMap<>(2);
        param.put("cols", cols);
        param.put("visible", visible);
        proxy.invokeControlMethod(spreadKey, "setColumnVisible", param);
    }

    public static void setRowsVisble(IClientViewProxy proxy, String spreadKey, int[] rows, boolean visible) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("rows", rows);
        param.put("visible", visible);
        proxy.invokeControlMethod(spreadKey, "setRowVisible", param);
    }

    /**
     * Asks the client to post the data of the model's sheet (its size) back, so the model takes
     * the values typed in the browser.
     */
    public void syncSpreadJsData2SpreadModel(SpreadManager spreadManager) {
        // The effective sheet's maximum row and column counts go out as rc and cc, so the whole
        // sheet area is requested back from the client.
        Sheet sheet = spreadManager.getEffectiveSheet();
        Map<String, Object> size = new HashMap<>(2);
        size.put("rc", sheet.getMaxRowCount());
        size.put("cc", sheet.getMaxColumnCount());
        add("syncSpreadJsData2SpreadModel", size);
    }
}
