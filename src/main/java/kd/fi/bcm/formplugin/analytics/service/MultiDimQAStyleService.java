package kd.fi.bcm.formplugin.analytics.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

/**
 * Look and layout of the multidimensional analysis sheet on the client: the header texts (member
 * number and/or name, with "+  " / "-  " on members that can be expanded / collapsed), expanding
 * and collapsing header entries, header and data styles, locks, hidden empty rows and columns and
 * the data unit (values shown in thousands, ten thousands ...). The sheet's column-header rows come
 * first (one per column dimension) and its row-header columns (one per row dimension); the data
 * area lies right of and below them.
 */
public class MultiDimQAStyleService {

    /** The colours of a plain (data) cell. */
    public static final String DEFAULT_BACKCOLOR = "#FFFFFF";

    public static final String DEFAULT_FORECOLOR = "#000000";

    private static final String HEAD_BACKCOLOR = "#F2F2F2";

    private static final String BORDER_COLOR = "#D9D9D9";

    private static final String PLUS = "+  ";

    private static final String MINUS = "-  ";

    private static final int HEADER_WIDTH = 200;

    private static final int DATA_WIDTH = 120;

    private static final String NUMBER_FORMAT = "#,##0.00";

    private MultiDimQAStyleService() {
    }

    /**
     * An empty sheet of the size, as the client's spread json.
     */
    public static String getInitSpreadJson(int rowCount, int colCount) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + rowCount
                + "\",\"columnCount\":\"" + colCount + "\"}}}";
    }

    /**
     * Clears the styles left on the sheet's area.
     */
    public static void resetSpreadStyle(IClientViewProxy proxy, Sheet sheet, String spreadKey) {
        new SpreadEasyInvoker(proxy, spreadKey).resetCellStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize());
    }

    /**
     * Sets the height of the rows from start to end (end not included).
     */
    public static void setRowsHeight(SpreadEasyInvoker invoker, int start, int end, int height) {
        if (end > start) {
            invoker.setRowsHeight(start, end - start, height);
        }
    }

    /**
     * The row-header columns are wide, the data columns narrower.
     */
    public static void setColumnWidth(SpreadEasyInvoker invoker, Sheet sheet, int rowDimSize) {
        for (int c = 0; c < Math.max(sheet.getMaxColHeaderSize(), rowDimSize); c++) {
            invoker.setColumnsWidth(c, c < rowDimSize ? HEADER_WIDTH : DATA_WIDTH);
        }
    }

    /**
     * Freezes the header rows and columns.
     */
    public static void setFrozen(SpreadEasyInvoker invoker, Sheet sheet) {
        invoker.setFrozenSheet(sheet.getColHeader().getDimNums().size(), sheet.getRowHeader().getDimNums().size(), 0, 0,
                BORDER_COLOR, 0);
    }

    public static void lockTableHead(SpreadEasyInvoker invoker, int r, int c, int rc, int cc) {
        invoker.lockCell(r, c, rc, cc);
    }

    /**
     * Gives the header areas the header colours; on the first build the headers are also centred
     * vertically.
     */
    public static void setTableHeadStyle(SpreadEasyInvoker invoker, Sheet sheet, boolean isInit) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        Map<String, Object> style = new HashMap<>(4);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), HEAD_BACKCOLOR);
        style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), DEFAULT_FORECOLOR);
        if (isInit) {
            style.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        }
        invoker.setStyle(0, 0, Math.max(sheet.getMaxRowHeaderSize(), colDimSize), rowDimSize, style);
        invoker.setStyle(0, rowDimSize, colDimSize, Math.max(sheet.getMaxColHeaderSize() - rowDimSize, 0), style);
    }

    /**
     * Draws the cell borders over the whole sheet area.
     */
    public static void setSpreadBorder(SpreadEasyInvoker invoker, Sheet sheet) {
        Map<String, Object> style = new HashMap<>(4);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), true);
        style.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), BORDER_COLOR);
        style.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), 1);
        invoker.setStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize(), style);
    }

    /**
     * The data area is open for entry when the model lets the analysis save data (CM008), else
     * locked.
     */
    public static void setDataCellLockStatus(SpreadEasyInvoker invoker, Sheet sheet, long modelId) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        int rc = sheet.getMaxRowHeaderSize() - colDimSize;
        int cc = sheet.getMaxColHeaderSize() - rowDimSize;
        if (rc <= 0 || cc <= 0) {
            return;
        }
        if (ConfigServiceHelper.getBoolParam(modelId, "CM008")) {
            invoker.unlockCell(colDimSize, rowDimSize, rc, cc);
        } else {
            invoker.lockCell(colDimSize, rowDimSize, rc, cc);
        }
    }

    public static void setIndent(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, int indent) {
        Map<String, Object> style = new HashMap<>(2);
        style.put("ti", indent);
        invoker.setStyle(r, c, rc, cc, style);
    }

    public static void setCellBackColor(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, String color, boolean center) {
        Map<String, Object> style = new HashMap<>(4);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        if (center) {
            style.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        }
        invoker.setStyle(r, c, rc, cc, style);
    }

    /**
     * Indents the count row-header entries below row r (just expanded from the member at column c)
     * one step deeper than their parent; the indent is kept on each member ("ti").
     */
    public static void setIndentForExpandRowOrCol(SpreadEasyInvoker invoker, Sheet sheet, int r, int c, int count) {
        Header header = sheet.getRowHeader();
        String dimNum = header.getDimNums().get(c);
        HeadObject parent = header.get(r, false);
        Map<String, Object> parentMember = parent == null ? null : parent.getSingleDimMember(dimNum);
        int indent = MDQADataQueryHelper.getValue(parentMember, "ti", 0) + 2;
        for (int row = r + 1; row <= r + count; row++) {
            HeadObject child = header.get(row, false);
            if (child != null && child.getSingleDimMember(dimNum) != null) {
                child.getSingleDimMember(dimNum).put("ti", indent);
                setIndent(invoker, row, c, 1, 1, sheet.getExportMode() ? 0 : indent);
            }
        }
    }

    /**
     * The header text as shown in export mode: without the expand / collapse marks.
     */
    public static String getCellValueForExportMode(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith(PLUS) || value.startsWith(MINUS)) {
            return value.substring(PLUS.length());
        }
        return value;
    }

    /**
     * Writes the texts of all header entries to the sheet and the client.
     */
    public static void setRowColHeaderValue(Sheet sheet, String showType, IClientViewProxy proxy, String spreadKey) {
        setRowColHeaderValue(sheet, new MultiDimQueryAnalysisPlugin.RangeWindow(0, sheet.getMaxRowHeaderSize() - 1, 0,
                sheet.getMaxColHeaderSize() - 1), showType, proxy, spreadKey);
    }

    /**
     * Writes the texts of the header entries inside the window to the sheet and the client.
     */
    public static void setRowColHeaderValue(Sheet sheet, MultiDimQueryAnalysisPlugin.RangeWindow window, String showType,
            IClientViewProxy proxy, String spreadKey) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, spreadKey);
        invoker.setBatch(true);
        setRowOrColHeaderValue(invoker, sheet, window.getTopRow(), window.getBottomRow(), showType, true);
        setRowOrColHeaderValue(invoker, sheet, window.getLeftCol(), window.getRightCol(), showType, false);
        invoker.startToInvoke();
    }

    /**
     * Writes the texts of the row (or column) header entries from start to end (both included);
     * in export mode the texts go without marks and indents.
     */
    public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType,
            boolean isRow) {
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        boolean exportMode = sheet.getExportMode();
        header.iteratorObjects(start, end, head -> {
            for (int i = 0; i < dimNums.size(); i++) {
                String value = head.getShowValue(showType, dimNums.get(i));
                if (value == null) {
                    continue;
                }
                if (exportMode) {
                    value = getCellValueForExportMode(value);
                }
                int r = isRow ? head.getIndex() : i;
                int c = isRow ? i : head.getIndex();
                writeHeaderCell(invoker, sheet, r, c, value);
                Object indent = head.getSingleDimMember(dimNums.get(i)).get("ti");
                if (isRow && !exportMode && indent instanceof Integer) {
                    setIndent(invoker, r, c, 1, 1, (Integer) indent);
                }
            }
        });
    }

    /**
     * Writes the texts of the row header entries from start to end (both included) in the
     * working-paper display type, the header's columns beginning at colOffset; withSign marks
     * the expandable members, isParSon gives an organisation as "parent_member".
     */
    public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end,
            DimensionMemberDisplayTypeEnum displayType, boolean withSign, boolean isParSon, int colOffset) {
        Header header = sheet.getRowHeader();
        List<String> dimNums = header.getDimNums();
        header.iteratorObjects(start, end, head -> {
            for (int i = 0; i < dimNums.size(); i++) {
                String value = head.getShowValue(displayType, dimNums.get(i), withSign, isParSon);
                if (value != null) {
                    writeHeaderCell(invoker, sheet, head.getIndex(), colOffset + i, value);
                }
            }
        });
    }

    private static void writeHeaderCell(SpreadEasyInvoker invoker, Sheet sheet, int r, int c, String value) {
        Cell cell = sheet.getCell(r, c, true);
        cell.setValue(value);
        cell.setChangeVal(false);
        // the working-paper snapshot builds the sheet without a client (no invoker)
        if (invoker != null) {
            invoker.updataValue(r, c, value);
        }
    }

    /**
     * Makes room for the members just expanded below (or right of) the clicked header entry: as
     * many empty entries, sheet rows (columns) and client rows (columns) as the members' combinations,
     * one more when the expansion continues a "more" entry (flag false). Gives the count inserted.
     */
    public static int insertSpaceRowOrCol(IClientViewProxy proxy, String spreadKey, List<IDNumberTreeNode>[] dimAndMember,
            int r, int c, Sheet sheet, boolean isRow, boolean flag) {
        int count = 1;
        for (List<IDNumberTreeNode> members : dimAndMember) {
            if (!members.isEmpty()) {
                count *= members.size();
            }
        }
        if (!flag) {
            count++;
        }
        int at = (isRow ? r : c) + 1;
        // the sheet moves the header entries with its rows (columns)
        for (int i = 0; i < count; i++) {
            if (isRow) {
                sheet.insertRow(at);
            } else {
                sheet.insertColumn(at);
            }
        }
        if (isRow) {
            SpreadClientInvoker.invokeBatchInsertRow(proxy, spreadKey, at, count, false);
        } else {
            List<Map<String, Object>> ranges = new ArrayList<>(1);
            ranges.add(MapInitHelper.ofMap("index", at, "count", count));
            SpreadClientInvoker.invokeInsertCol(proxy, spreadKey, MapInitHelper.ofMap("status", true, "data", ranges));
        }
        return count;
    }

    /**
     * Collapses the expanded header entry at r (row header) or c (column header): removes the
     * entries opened below (right of) it from the header, the sheet and the client and marks it
     * expandable again. Gives the count removed.
     */
    public static int packUpRowOrCol(SpreadEasyInvoker invoker, Map<String, Object> memberMap, int r, int c, Sheet sheet,
            boolean isRow) {
        return packUpRowOrCol(invoker, memberMap, r, c, sheet, isRow, PLUS, MINUS);
    }

    /**
     * As above, with the marks of an expandable and an expanded entry.
     */
    public static int packUpRowOrCol(SpreadEasyInvoker invoker, Map<String, Object> memberMap, int r, int c, Sheet sheet,
            boolean isRow, String plus, String minus) {
        int openCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
        int at = (isRow ? r : c) + 1;
        Header header = sheet.getHeader(isRow);
        int count = Math.max(0, Math.min(openCount, header.getObjects().size() - at));
        for (int i = 0; i < count; i++) {
            if (isRow) {
                sheet.delRow(at);
            } else {
                sheet.delColumn(at);
            }
        }
        if (count > 0) {
            if (isRow) {
                invoker.batchDelRow(at, count);
            } else {
                invoker.batchDelCol(at, count);
            }
        }
        Object shown = memberMap.get("msv");
        if (shown != null && shown.toString().startsWith(minus)) {
            String value = plus + shown.toString().substring(minus.length());
            memberMap.put("msv", value);
            String cellValue = sheet.getExportMode() ? getCellValueForExportMode(value) : value;
            sheet.getCell(r, c, true).setValue(cellValue);
            invoker.updataValue(r, c, cellValue);
        }
        memberMap.put("openCount", 0);
        return count;
    }

    /**
     * Hides (or shows again) the data rows and columns without any value.
     */
    public static void hideOrShowNoDataRC(IClientViewProxy proxy, String spreadKey, Sheet sheet, boolean isVisible) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        RangeModel range = new RangeModel(rowDimSize, sheet.getMaxColHeaderSize() - 1, colDimSize, sheet.getMaxRowHeaderSize() - 1);
        Set<Integer> rows = new TreeSet<>();
        Set<Integer> cols = new TreeSet<>();
        if (isVisible) {
            for (int r = colDimSize; r < sheet.getMaxRowHeaderSize(); r++) {
                rows.add(r);
            }
            for (int c = rowDimSize; c < sheet.getMaxColHeaderSize(); c++) {
                cols.add(c);
            }
        } else {
            collectNoDataRowOrCol(sheet, range, rows, cols, cell -> cell.getValue() != null
                    && !cell.getValue().toString().isEmpty(), false);
        }
        if (!rows.isEmpty()) {
            SpreadEasyInvoker.setRowsVisble(proxy, spreadKey, rows.stream().mapToInt(Integer::intValue).toArray(), isVisible);
        }
        if (!cols.isEmpty()) {
            SpreadEasyInvoker.setColumnVisble(proxy, spreadKey, cols.stream().mapToInt(Integer::intValue).toArray(), isVisible);
        }
    }

    /**
     * Collects the rows (and, unless onlyRow, the columns) of the range none of whose cells has
     * data by the test.
     */
    public static void collectNoDataRowOrCol(Sheet sheet, RangeModel range, Set<Integer> hideRow, Set<Integer> hideCol,
            Predicate<Cell> hasData, boolean onlyRow) {
        for (int r = range.getY_start(); r <= range.getY_end(); r++) {
            if (!hasDataIn(sheet, r, r, range.getX_start(), range.getX_end(), hasData)) {
                hideRow.add(r);
            }
        }
        if (onlyRow) {
            return;
        }
        for (int c = range.getX_start(); c <= range.getX_end(); c++) {
            if (!hasDataIn(sheet, range.getY_start(), range.getY_end(), c, c, hasData)) {
                hideCol.add(c);
            }
        }
    }

    private static boolean hasDataIn(Sheet sheet, int r0, int r1, int c0, int c1, Predicate<Cell> hasData) {
        boolean[] found = {false};
        sheet.iteratorRangeByPredicateBreak(r0, r1, c0, c1, cell -> found[0] = hasData.test(cell));
        return found[0];
    }

    /**
     * Sends the cell values to the client; numbers get the number format.
     */
    public static void setSpreadStyleForCellValue(IClientViewProxy proxy, String spreadKey, Sheet sheet,
            List<Map<String, Object>> cellValues) {
        if (cellValues == null || cellValues.isEmpty()) {
            return;
        }
        SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, cellValues);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, spreadKey);
        invoker.setBatch(true);
        Map<String, Object> style = new HashMap<>(2);
        style.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), NUMBER_FORMAT);
        for (Map<String, Object> value : cellValues) {
            Object v = value.get("v");
            if (v instanceof Number) {
                invoker.setStyle((Integer) value.get("r"), (Integer) value.get("c"), 1, 1, style);
            }
        }
        invoker.startToInvoke();
    }

    /**
     * Shows the data in the unit of the key ("btn_unitN": 10 to the N): the sheet keeps the
     * values, the client shows them divided; the unit is kept on the sheet ("dataunit"). The data
     * area is locked under any unit but the plain one. Back to the plain unit the values are
     * shown as they are when the unit is switched (isChange).
     */
    public static void changeDataUnit(IFormView view, String key, Sheet sheet, boolean isChange, SpreadEasyInvoker invoker) {
        int unit = Integer.parseInt(key.substring(8));
        sheet.putUserObject("dataunit", unit);
        if (unit == 0 && !isChange) {
            return;
        }
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowHeaderSize() - 1, rowDimSize, sheet.getMaxColHeaderSize() - 1, cell -> {
            Object value = cell.getValue();
            if (value instanceof Number) {
                BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                invoker.updataValue(cell.getRow(), cell.getCol(), number.movePointLeft(unit));
            }
        });
        int rc = sheet.getMaxRowHeaderSize() - colDimSize;
        int cc = sheet.getMaxColHeaderSize() - rowDimSize;
        if (unit != 0 && rc > 0 && cc > 0) {
            invoker.lockCell(colDimSize, rowDimSize, rc, cc);
        }
    }

    /**
     * The name of the data unit 10 to the unit.
     */
    public static String getUnitName(int unit) {
        switch (unit) {
            case 3:
                return ResManager.loadKDString("千元", "MultiDimQAStyleService_1", "fi-bcm-formplugin");
            case 4:
                return ResManager.loadKDString("万元", "MultiDimQAStyleService_2", "fi-bcm-formplugin");
            case 6:
                return ResManager.loadKDString("百万元", "MultiDimQAStyleService_3", "fi-bcm-formplugin");
            case 8:
                return ResManager.loadKDString("亿元", "MultiDimQAStyleService_4", "fi-bcm-formplugin");
            default:
                return ResManager.loadKDString("元", "MultiDimQAStyleService_0", "fi-bcm-formplugin");
        }
    }

    /**
     * The operation-log name of switching to the data unit; null for an unknown unit.
     */
    public static OpNameMultiLangEnumBridge getMultiLangUnitName(int unit) {
        switch (unit) {
            case 3:
                return new OpNameMultiLangEnumBridge("千元表", "MultiDimQAStyleService_5", "fi-bcm-formplugin", "Amount in Thousands");
            case 4:
                return new OpNameMultiLangEnumBridge("万元表", "MultiDimQAStyleService_6", "fi-bcm-formplugin", "Amount in Ten Thousands");
            case 6:
                return new OpNameMultiLangEnumBridge("百万元表", "MultiDimQAStyleService_7", "fi-bcm-formplugin", "Amount in Millions");
            case 8:
                return new OpNameMultiLangEnumBridge("亿元表", "MultiDimQAStyleService_8", "fi-bcm-formplugin", "Amount in Hundred Millions");
            default:
                return null;
        }
    }

    /**
     * Hides the context menu items that would change the sheet's layout (it follows the headers).
     */
    public static void hideContextMenu(IClientViewProxy proxy, String spreadKey) {
        List<Map<String, Object>> items = new ArrayList<>(8);
        for (SpreadProperties.ContextMenuItemNamesEnum item : new SpreadProperties.ContextMenuItemNamesEnum[] {
                SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, SpreadProperties.ContextMenuItemNamesEnum.insertCutCells}) {
            items.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), item,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        SpreadClientInvoker.invokeHideContextMenuItems(proxy, spreadKey, items);
    }

    /**
     * Cuts the client sheet down to the rows and columns the headers reach.
     */
    public static void cutSheetCell(IClientViewProxy proxy, String spreadKey, Sheet sheet) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, spreadKey);
        invoker.setWorksheetOptions("rowCount", sheet.getMaxRowHeaderSize());
        invoker.setWorksheetOptions("columnCount", sheet.getMaxColHeaderSize());
    }
}
