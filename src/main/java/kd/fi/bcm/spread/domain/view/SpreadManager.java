package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;

/**
 * The spread model of a template or report: the book of sheets, the dimensions that hold for the
 * whole sheet (filter) and the areas of the sheet.
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Book book = new Book();

    private FilterView filter;

    private final MultiAreaPositionsManager areaManager = new MultiAreaPositionsManager();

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

    public MultiAreaPositionsManager getAreaManager() {
        return areaManager;
    }

    /**
     * The area holding the cell, or null.
     */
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
     * head cell (the area's first row) is set to.
     */
    public Map<Integer, String> getExtHeadInfo(PositionInfo position) {
        Map<Integer, String> heads = new HashMap<>(8);
        RangeModel range = new RangeModel(position.getAreaRange());
        getEffectiveSheet().iteratorRangeCells(range.getY_start(), range.getY_start(), range.getX_start(), range.getX_end(), cell -> {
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

    public boolean hasExtArea() {
        return areaManager.getPostionInfoSet().stream().anyMatch(p -> p.getExtendInfo() != null);
    }
}
