package kd.fi.bcm.common.util;

/**
 * Spreadsheet positions written the Excel way ("A1", "AB12", ranges "A1:C5") and their column (x)
 * and row (y) numbers, both counted from 0.
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * Column letters of a column number: 0 gives "A", 25 "Z", 26 "AA".
     */
    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    /**
     * The column number of a position's letters ("AB12" gives 27).
     */
    public static int pos2X(String pos) {
        int col = 0;
        for (int i = 0; i < pos.length() && Character.isLetter(pos.charAt(i)); i++) {
            col = col * 26 + (Character.toUpperCase(pos.charAt(i)) - 'A' + 1);
        }
        return col - 1;
    }

    /**
     * The row number of a position's digits ("AB12" gives 11).
     */
    public static int pos2Y(String pos) {
        int i = 0;
        while (i < pos.length() && Character.isLetter(pos.charAt(i))) {
            i++;
        }
        return Integer.parseInt(pos.substring(i)) - 1;
    }

    public static int[] pos2XY(String pos) {
        return new int[] {pos2X(pos), pos2Y(pos)};
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /**
     * Whether two ranges ("A1:C5") share a cell.
     */
    public static boolean isOverlap(String range1, String range2) {
        RangeModel a = new RangeModel(range1);
        RangeModel b = new RangeModel(range2);
        return a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()
                && a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end();
    }

    /**
     * Whether the position lies in the range.
     */
    public static boolean isWithInScope(String pos, String range) {
        return new RangeModel(range).isInArea(pos2X(pos), pos2Y(pos));
    }
    /** The column letters of the range's columns, left to right: "B3:D6" gives [B, C, D]. */
    public static String[] calColAxisSerial(String range) {
        return SpreadAreaUtil.getCol(range).toArray(new String[0]);
    }

    /** The row numbers (from 1) of the range's rows, top to bottom: "B3:D6" gives [3, 4, 5, 6]. */
    public static String[] calRowAxisSerial(String range) {
        return SpreadAreaUtil.getRow(range).toArray(new String[0]);
    }
}
