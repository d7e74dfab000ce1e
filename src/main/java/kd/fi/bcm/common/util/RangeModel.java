/*
 * Holds a sheet area as four 0-based bounds, parsed from an "A1:C5" style string or given
 * directly, and answers size and containment questions about columns, rows, cells and other areas;
 * the string form is rebuilt from the bounds.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.Cell;

/**
 * A rectangular area of a sheet: columns x_start..x_end and rows y_start..y_end, from 0, both
 * ends included. Written as "A1:C5" (a single position stands for a one-cell area).
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int x_start;

    private int x_end;

    private int y_start;

    private int y_end;

    public RangeModel(String range) {
        // Only the first two parts of the split are read; without a colon the end is the start, so
        // "B2" becomes the one-cell area B2:B2.
        String[] parts = range.split(":");
        int[] start = ExcelUtils.pos2XY(parts[0].trim());
        int[] end = parts.length > 1 ? ExcelUtils.pos2XY(parts[1].trim()) : start;
        // Min and max put the bounds in order whichever corner comes first: "C5:A1" gives columns
        // 0..2 and rows 0..4.
        this.x_start = Math.min(start[0], end[0]);
        this.x_end = Math.max(start[0], end[0]);
        this.y_start = Math.min(start[1], end[1]);
        this.y_end = Math.max(start[1], end[1]);
    }

    /**
     * The bounds are kept as given, without ordering them, as are the setters below.
     */
    public RangeModel(int xStart, int xEnd, int yStart, int yEnd) {
        this.x_start = xStart;
        this.x_end = xEnd;
        this.y_start = yStart;
        this.y_end = yEnd;
    }

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int xStart) {
        this.x_start = xStart;
    }

    public int getX_end() {
        return x_end;
    }

    public void setX_end(int xEnd) {
        this.x_end = xEnd;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int yStart) {
        this.y_start = yStart;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int yEnd) {
        this.y_end = yEnd;
    }

    /**
     * Both ends count, so A1:C5 gives 3 columns and 5 rows.
     */
    public Integer getColSize() {
        return x_end - x_start + 1;
    }

    public Integer getRowSize() {
        return y_end - y_start + 1;
    }

    public String getAreaRangeStr() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }

    public boolean isColInArea(int col) {
        return col >= x_start && col <= x_end;
    }

    public boolean isRowInArea(int row) {
        return row >= y_start && row <= y_end;
    }

    public boolean isInArea(int col, int row) {
        return isColInArea(col) && isRowInArea(row);
    }

    public boolean checkIsInArea(Cell cell) {
        return isInArea(cell.getCol(), cell.getRow());
    }

    /**
     * Whether the other area lies wholly in this one.
     */
    public boolean checkIsInArea(RangeModel other) {
        // Testing the two opposite corners is enough because both areas are rectangles whose start
        // is no later than their end.
        return isInArea(other.x_start, other.y_start) && isInArea(other.x_end, other.y_end);
    }

    @Override
    public String toString() {
        return getAreaRangeStr();
    }
}
