package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects the cells to colour by colour (each kept as "row,column") and joins the cells of one
 * colour into as few blocks as possible.
 */
public class CellColorRangeUtils {

    private CellColorRangeUtils() {
    }

    public static void addColorLockCell(Map<String, List<String>> colorLockMap, String color, int r, int c) {
        colorLockMap.computeIfAbsent(color, k -> new ArrayList<>(16)).add(r + "," + c);
    }

    /**
     * Joins the cells into blocks: the neighbouring cells of a row into one run, and a run into the
     * block above it when the block ends on the row before and spans the same columns.
     */
    public static List<CellColorRange> mergeCell(List<String> cells) {
        TreeMap<Integer, TreeSet<Integer>> rows = new TreeMap<>();
        for (String cell : cells) {
            String[] rc = cell.split(",");
            rows.computeIfAbsent(Integer.parseInt(rc[0].trim()), k -> new TreeSet<>()).add(Integer.parseInt(rc[1].trim()));
        }
        List<CellColorRange> ranges = new ArrayList<>(16);
        List<CellColorRange> open = new ArrayList<>(16);
        for (Map.Entry<Integer, TreeSet<Integer>> row : rows.entrySet()) {
            int r = row.getKey();
            List<CellColorRange> nextOpen = new ArrayList<>(16);
            Integer start = null;
            Integer last = null;
            for (Integer c : row.getValue()) {
                if (start != null && c != last + 1) {
                    nextOpen.add(extendOrNew(open, ranges, r, start, last - start + 1));
                    start = null;
                }
                if (start == null) {
                    start = c;
                }
                last = c;
            }
            if (start != null) {
                nextOpen.add(extendOrNew(open, ranges, r, start, last - start + 1));
            }
            open = nextOpen;
        }
        return ranges;
    }

    private static CellColorRange extendOrNew(List<CellColorRange> open, List<CellColorRange> ranges, int r, int c, int cc) {
        for (CellColorRange range : open) {
            if (range.getC() == c && range.getCc() == cc && range.getR() + range.getRc() == r) {
                range.addRow();
                return range;
            }
        }
        CellColorRange range = new CellColorRange(r, c, 1, cc);
        ranges.add(range);
        return range;
    }
}
