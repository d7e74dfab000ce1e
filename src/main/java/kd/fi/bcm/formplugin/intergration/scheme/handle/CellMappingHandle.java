package kd.fi.bcm.formplugin.intergration.scheme.handle;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.RangeModel;

/**
 * Helpers for the cell mappings of integration schemes.
 */
public class CellMappingHandle {

    private CellMappingHandle() {
    }

    /**
     * Puts the area marks (each with its template "area", e.g. "A5:D9", and its "mark") in the order the areas stand in
     * the sheet: by first row, then first column. The marks are looked for in the workbook in this order.
     */
    public static void getAreaMarkList(List<Map<String, String>> areaMarks) {
        areaMarks.sort(Comparator.comparingInt((Map<String, String> m) -> new RangeModel(m.get("area")).getY_start())
                .thenComparingInt(m -> new RangeModel(m.get("area")).getX_start()));
    }
}
