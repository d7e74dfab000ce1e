package kd.fi.bcm.spread.util;

import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Kinds of report by the areas of their sheet.
 */
public class DynamicUtils {

    private DynamicUtils() {
    }

    /**
     * True when some area of the sheet floats (has base points).
     */
    public static boolean isDynamicReport(SpreadManager sm) {
        return sm.getAreaManager().getPostionInfoSet().stream().anyMatch(PositionInfo::isFloatPosition);
    }

    /**
     * True when some area of the sheet floats or is an extension area.
     */
    public static boolean isExtOrFloatReport(SpreadManager sm) {
        return isDynamicReport(sm) || sm.hasExtArea();
    }
}
