package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Areas of a sheet written as ranges ("A1:C5").
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    public static RangeModel getRangModel(String range) {
        return new RangeModel(range);
    }

    /**
     * Whether the position (or the whole range) lies in the area.
     */
    public static boolean isInArea(String pos, String area) {
        return new RangeModel(area).checkIsInArea(new RangeModel(pos));
    }

    /**
     * The column letters of the range's columns, left to right: "B3:D6" gives [B, C, D].
     */
    public static List<String> getCol(String range) {
        RangeModel rm = new RangeModel(range);
        List<String> cols = new ArrayList<>(rm.getX_end() - rm.getX_start() + 1);
        for (int x = rm.getX_start(); x <= rm.getX_end(); x++) {
            cols.add(ExcelUtils.int2pos(x));
        }
        return cols;
    }

    /**
     * The row numbers (from 1) of the range's rows, top to bottom: "B3:D6" gives [3, 4, 5, 6].
     */
    public static List<String> getRow(String range) {
        RangeModel rm = new RangeModel(range);
        List<String> rows = new ArrayList<>(rm.getY_end() - rm.getY_start() + 1);
        for (int y = rm.getY_start(); y <= rm.getY_end(); y++) {
            rows.add(String.valueOf(y + 1));
        }
        return rows;
    }

    /** The column letters of the range's first column: "C5:C5" gives C. */
    public static String getColGreen(String range) {
        return getCol(range).get(0);
    }

    /** The row number of the range's first row: "C5:C5" gives 5. */
    public static String getRowGreen(String range) {
        return getRow(range).get(0);
    }

    /** The 0-based bounds of the range as {first column, first row, last column, last row}. */
    public static int[] getGreenIndex(String range) {
        RangeModel rm = new RangeModel(range);
        return new int[] {rm.getX_start(), rm.getY_start(), rm.getX_end(), rm.getY_end()};
    }
    /**
     * Where the selection lies in the data area, seen from the area's start position (its first data cell):
     * LEFT_BOTTOM when it lies in the area's row headers (left of the start column) at or below the start row,
     * RIGHT_TOP when it lies in the column headers (above the start row) at or right of the start column, else OTHER.
     */
    public static SpreadSelectTypeEnum selectedInCanFloatArea(String select, String startPosition,
            String areaRange) {
        RangeModel sel = new RangeModel(select);
        RangeModel area = new RangeModel(areaRange);
        int[] start = ExcelUtils.pos2XY(startPosition);
        if (!area.checkIsInArea(sel)) {
            return SpreadSelectTypeEnum.OTHER;
        }
        if (sel.getX_end() < start[0] && sel.getY_start() >= start[1]) {
            return SpreadSelectTypeEnum.LEFT_BOTTOM;
        }
        if (sel.getY_end() < start[1] && sel.getX_start() >= start[0]) {
            return SpreadSelectTypeEnum.RIGHT_TOP;
        }
        return SpreadSelectTypeEnum.OTHER;
    }

    /**
     * Whether the selection shares a line of the float direction with one of the ranges: a row (LEFT_BOTTOM, row
     * floats) or a column (RIGHT_TOP, column floats).
     */
    public static boolean Area_contains_xy(String select, List<String> ranges,
            SpreadSelectTypeEnum direction) {
        RangeModel sel = new RangeModel(select);
        for (String range : ranges) {
            RangeModel other = new RangeModel(range);
            boolean shared = direction == SpreadSelectTypeEnum.RIGHT_TOP
                    ? sel.getX_start() <= other.getX_end() && other.getX_start() <= sel.getX_end()
                    : sel.getY_start() <= other.getY_end() && other.getY_start() <= sel.getY_end();
            if (shared) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the columns (indexes) lies within the columns of the area. */
    public static boolean matchColsInArea(List<Integer> cols, PositionInfo position) {
        RangeModel range = new RangeModel(position.getAreaRange());
        return cols.stream().anyMatch(c -> c >= range.getX_start() && c <= range.getX_end());
    }

    /** Whether one of the rows (indexes) lies within the rows of the area. */
    public static boolean matchRowsInArea(List<Integer> rows, PositionInfo position) {
        RangeModel range = new RangeModel(position.getAreaRange());
        return rows.stream().anyMatch(r -> r >= range.getY_start() && r <= range.getY_end());
    }
}
