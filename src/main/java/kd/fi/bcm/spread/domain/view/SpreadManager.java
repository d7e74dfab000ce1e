package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The spread model of a template or report: the book of sheets, the dimensions that hold for the
 * whole sheet (filter) and the areas of the sheet.
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Book book = new Book();

    private FilterView filter;

    private final MultiAreaPositionsManager areaManager = new MultiAreaPositionsManager();

    /** The year (number) the sheet's data is queried for, and the year before it. */
    private String currentYear;

    private String lastYear;

    /** The rows insertAreaRow put into the sheet since they were last taken, in order. */
    private transient List<Integer> insertedRows;

    public SpreadManager(String sheetName, FilterView filter) {
        this.book.addSheet(new Sheet(sheetName));
        this.filter = filter;
    }

    public Book getBook() {
        return book;
    }

    public Sheet getEffectiveSheet() {
        return book.getSheet(0);
    }

    public FilterView getFilter() {
        return filter;
    }

    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    public String getCurrentYear() {
        return currentYear;
    }

    public void setCurrentYear(String currentYear) {
        this.currentYear = currentYear;
    }

    public String getLastYear() {
        return lastYear;
    }

    public void setLastYear(String lastYear) {
        this.lastYear = lastYear;
    }

    /**
     * Whether a cell of the book was changed (its changed-value flag); with {@code clear} the
     * flags are cleared on the way.
     */
    public boolean hasModified(boolean clear) {
        boolean[] modified = {false};
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                if (cell.isChangeVal()) {
                    modified[0] = true;
                    if (clear) {
                        cell.setChangeVal(false);
                    }
                }
            });
        }
        return modified[0];
    }

    public MultiAreaPositionsManager getAreaManager() {
        return areaManager;
    }

    /**
     * The area holding the cell, or null.
     */
    /**
     * The member lines (rows of a horizontal float, columns of a vertical one) of the float at the
     * index whose members show once per block; empty when none.
     */
    public List<Integer> getAreaShowOnceRCIndex(int index) {
        List<Integer> lines = new ArrayList<>(2);
        BasePointInfo basePoint = getInAreaBasePosInfo(index);
        if (basePoint == null) {
            return lines;
        }
        RangeModel dyna = new RangeModel(basePoint.getDynaRange());
        for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
            if (basePoint.isTopSettingOrder_memShowOne(line.getOffset())) {
                lines.add((basePoint.isDirectHoriz() ? dyna.getY_start() : dyna.getX_start()) + line.getOffset());
            }
        }
        return lines;
    }

    /**
     * Puts a copy of each line (row, or column when not isRow) right after it: its cells with the
     * same members, the first cell of the copy (when it is no data cell) showing the caption.
     */
    public void insertRowOrColCombine(List<Integer> indexes, boolean isRow, String caption) {
        Sheet sheet = getEffectiveSheet();
        List<Integer> order = new ArrayList<>(indexes);
        order.sort(Comparator.reverseOrder());
        for (int index : order) {
            List<Cell> line = new ArrayList<>(isRow ? sheet.getRow(index) : sheet.getCol(index));
            if (isRow) {
                sheet.insertRowToBottom(index);
            } else {
                sheet.insertColumnToRight(index);
            }
            for (Cell source : line) {
                if (source == null) {
                    continue;
                }
                Cell copy = isRow ? sheet.getCell(index + 1, source.getCol(), true) : sheet.getCell(source.getRow(), index + 1, true);
                for (IDimMember member : source.getMemberFromUserObject()) {
                    copy.addDim2UserObject((IDimMember) ObjectSerialUtil.deepCopy(member));
                }
                copy.setMdDataDomain(source.isMdDataDomain());
            }
            Cell first = isRow ? sheet.getCell(index + 1, 0, true) : sheet.getCell(0, index + 1, true);
            if (!first.isMdDataDomain()) {
                first.setValue(caption);
            }
        }
    }

    /** Only the cells of the rows count as changed. */
    public void retainChangeCell_Row(List<Integer> rows) {
        getEffectiveSheet().iteratorCells(cell -> cell.setChangeVal(rows.contains(cell.getRow())));
    }

    /** Only the cells of the columns count as changed. */
    public void retainChangeCell_Col(List<Integer> cols) {
        getEffectiveSheet().iteratorCells(cell -> cell.setChangeVal(cols.contains(cell.getCol())));
    }

    /** Inserts a sheet row at the row, below an area's last row, and moves the areas' ranges down with it. */
    public void insertAreaRow(int row) {
        getEffectiveSheet().insertRow(row);
        insertedRows = insertedRows == null ? new ArrayList<>(4) : insertedRows;
        insertedRows.add(row);
        AdjustRangeEvent event = new AdjustRangeEvent(row - 1, 0, 1);
        event.setRev(true);
        areaManager.getPostionInfoSet().forEach(p -> p.adjustRange(event));
    }

    /** The rows insertAreaRow put in since the last call, in order (for the client to insert them too). */
    public List<Integer> takeInsertedRows() {
        List<Integer> rows = insertedRows == null ? new ArrayList<>(0) : insertedRows;
        insertedRows = null;
        return rows;
    }

    public PositionInfo getInAreaPositionByRow(int row, int col) {
        for (PositionInfo position : areaManager.getPostionInfoSet()) {
            if (new RangeModel(position.getAreaRange()).isInArea(col, row)) {
                return position;
            }
        }
        return null;
    }

    /**
     * The extension columns of an extension area: column index to the extension field its
     * head cell (the row above the area, the area's first row when it starts at row 0) is set to.
     */
    public Map<Integer, String> getExtHeadInfo(PositionInfo position) {
        Map<Integer, String> heads = new HashMap<>(8);
        RangeModel range = new RangeModel(position.getAreaRange());
        int head = Math.max(range.getY_start() - 1, 0);
        getEffectiveSheet().iteratorRangeCells(head, head, range.getX_start(), range.getX_end(), cell -> {
            if (!cell.getEXTColNumber().isEmpty()) {
                heads.put(cell.getCol(), cell.getEXTColNumber());
            }
        });
        return heads;
    }

    /**
     * The extension field of the column a cell is in, from the head of the cell's area; null
     * outside an extension area.
     */
    public String getExtHeadCol2(int row, int col) {
        PositionInfo position = getInAreaPositionByRow(row, col);
        if (position == null || position.getExtendInfo() == null) {
            return null;
        }
        return getExtHeadInfo(position).get(col);
    }

    /**
     * The floating part of the area's analysis settings that holds the cell, or null.
     */
    public static AnalyFloatAreaInfo getAnalyFloatAreaInfo(int row, int col, PositionInfo position) {
        if (position.getAnalyPosInfo() == null) {
            return null;
        }
        for (AnalyFloatAreaInfo area : position.getAnalyPosInfo().getaFloatAreas()) {
            if (area.getAreaRange() != null && new RangeModel(area.getAreaRange()).isInArea(col, row)) {
                return area;
            }
        }
        return null;
    }

    /** Whether the sheet has an extension area. */
    public boolean isExtReport() {
        return hasExtArea();
    }

    /**
     * For each line index, the floating area that line crosses: a column for areas floating
     * left-right, a row for those floating top-down. Indexes outside floating areas are left out.
     */
    public Map<Integer, PositionInfo> getInAreaPosition(Set<Integer> indexes) {
        Map<Integer, PositionInfo> result = new HashMap<>(indexes.size());
        for (Integer index : indexes) {
            for (PositionInfo position : areaManager.getPostionInfoSet()) {
                if (!position.isFloatPosition()) {
                    continue;
                }
                RangeModel range = new RangeModel(position.getAreaRange());
                boolean horiz = position.getBasePoints().get(0).getDirect() == 1;
                if (horiz ? range.isColInArea(index) : range.isRowInArea(index)) {
                    result.put(index, position);
                    break;
                }
            }
        }
        return result;
    }

    /** The extension area holding the cell, or null. */
    public PositionInfo getInAreaExtPositionByXY(int row, int col) {
        PositionInfo position = getInAreaPositionByRow(row, col);
        return position == null || position.getExtendInfo() == null ? null : position;
    }

    /** Column index to dimension number of the extension area's columns bound to a floating dimension. */
    public Map<Integer, String> getExtFloatDimInfo(PositionInfo position) {
        Map<Integer, String> result = new HashMap<>(4);
        if (position.getExtendInfo() == null) {
            return result;
        }
        List<String> floatDims = position.getExtendInfo().getFloatDimNums();
        getExtHeadInfo(position).forEach((col, field) -> {
            if (floatDims.contains(field)) {
                result.put(col, field);
            }
        });
        return result;
    }

    /** Extension field to column index of the extension area. */
    public Map<String, Integer> getExtHeadInfoColNum2Indexs(PositionInfo position) {
        Map<String, Integer> result = new HashMap<>(8);
        getExtHeadInfo(position).forEach((col, field) -> result.put(field, col));
        return result;
    }

    /**
     * Whether the first sheet has a cube data area (a cell of the multidimensional data domain).
     */
    public boolean hasMDDataArea() {
        boolean[] found = new boolean[1];
        getBook().getSheet(0).iteratorCells(cell -> found[0] |= cell.isMdDataDomain());
        return found[0];
    }

    public boolean hasExtArea() {
        return areaManager.getPostionInfoSet().stream().anyMatch(p -> p.getExtendInfo() != null);
    }

    /**
     * The direction of the sheet's floats: the direct of the first base point (1 left-right, 2
     * top-down), 0 when the sheet has no float.
     */
    public int isHorizon() {
        for (PositionInfo position : areaManager.getPostionInfoSet()) {
            if (!position.getBasePoints().isEmpty()) {
                return position.getBasePoints().get(0).getDirect();
            }
        }
        return 0;
    }

    /** Same as isHorizon: 1 left-right floats, 2 top-down, 0 none. */
    public int isFloatType() {
        return isHorizon();
    }

    /** The first area that neither floats nor extends, or null. */
    public PositionInfo getCommonPositionInfo() {
        for (PositionInfo position : areaManager.getPostionInfoSet()) {
            if (!position.isFloatPosition() && position.getExtendInfo() == null) {
                return position;
            }
        }
        return null;
    }

    /**
     * The base point whose float range holds the line index (a column for left-right floats, a
     * row for top-down ones), or null.
     */
    public BasePointInfo getInAreaBasePosInfo(int index) {
        for (PositionInfo position : areaManager.getPostionInfoSet()) {
            for (BasePointInfo bp : position.getBasePoints()) {
                RangeModel range = new RangeModel(bp.getDynaRange());
                if (bp.isDirectHoriz() ? range.isColInArea(index) : range.isRowInArea(index)) {
                    return bp;
                }
            }
        }
        return null;
    }

    /** The base point of the area holding the cell whose float lines cross it, or null. */
    public BasePointInfo getInAreaBasePointInfoByXY(int row, int col) {
        PositionInfo position = getInAreaPositionByRow(row, col);
        if (position == null) {
            return null;
        }
        for (BasePointInfo bp : position.getBasePoints()) {
            RangeModel range = new RangeModel(bp.getDynaRange());
            if (bp.isDirectHoriz() ? range.isColInArea(col) : range.isRowInArea(row)) {
                return bp;
            }
        }
        return null;
    }

    /** The extension field of the cell's column (from its area's head), or null. */
    public String getExtHeadCol(int row, int col) {
        return getExtHeadCol2(row, col);
    }
}
