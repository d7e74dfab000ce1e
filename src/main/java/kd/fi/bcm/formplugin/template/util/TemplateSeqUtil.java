package kd.fi.bcm.formplugin.template.util;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * Sequence (row number) areas of a template.
 */
public final class TemplateSeqUtil {

    private TemplateSeqUtil() {
    }

    /**
     * Removes from the candidates the sequence areas that cannot be the source ("from area") of
     * the sequence of dataArea without a cycle: the sequence of dataArea itself and every sequence
     * whose chain of source areas leads back to dataArea.
     */
    public static void filterCycleRefrence(List<SequenceInfo> data, String dataArea) {
        if (data == null || data.isEmpty() || dataArea == null) {
            return;
        }
        data.removeIf(info -> leadsTo(info, dataArea));
    }

    private static boolean leadsTo(SequenceInfo info, String dataArea) {
        Set<SequenceInfo> seen = new HashSet<>();
        SequenceInfo current = info;
        while (current != null && seen.add(current)) {
            if (Objects.equals(current.getDataArea(), dataArea)) {
                return true;
            }
            current = current.getFromarea();
        }
        // a chain that comes back on itself is a cycle already
        return current != null;
    }

    /**
     * Shows (mark) or takes away the sequence texts of the areas' sequence cells on the client,
     * through the invoker. A marked cell shows prefix, number and suffix, the numbers counting
     * from the start value down the rows (along the row for a one-row area; the start value
     * throughout for a fixed value); an unmarked cell shows again the value the sheet holds.
     */
    public static void markSeqAreaCells(Set<PositionInfo> positionInfos, SpreadManager sm, boolean mark, SpreadEasyInvoker invoker) {
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo positionInfo : positionInfos) {
            SequenceInfo seq = positionInfo.getSequenceInfo();
            RangeModel range = new RangeModel(seq.getSeqArea());
            boolean alongRow = range.getY_start() == range.getY_end();
            for (int row = range.getY_start(); row <= range.getY_end(); row++) {
                for (int col = range.getX_start(); col <= range.getX_end(); col++) {
                    Object value;
                    if (mark) {
                        int number = seq.isFixValue() ? seq.getInitvalue()
                                : seq.getInitvalue() + (alongRow ? col - range.getX_start() : row - range.getY_start());
                        value = (seq.getPrefix() == null ? "" : seq.getPrefix()) + number
                                + (seq.getSuffix() == null ? "" : seq.getSuffix());
                    } else {
                        Cell cell = sheet.getCell(row, col, false);
                        value = cell == null ? null : cell.getValue();
                    }
                    invoker.updataValue(row, col, value);
                }
            }
        }
    }
}
