package kd.fi.bcm.common.util;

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

    public static int getCol(String pos) {
        return ExcelUtils.pos2X(pos);
    }

    public static int getRow(String pos) {
        return ExcelUtils.pos2Y(pos);
    }
}
