package kd.fi.bcm.formplugin.template.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.ExcelUtils;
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

    /**
     * Brings the sequences of the sheet's areas up to the areas as they lie now: each sequence's
     * data area becomes its area's range, and a sequence taking its numbers from another area
     * points at that area's sequence as it is now.
     */
    public static void updateSequenceInfo(SpreadManager sm) {
        Map<String, SequenceInfo> byDataArea = new HashMap<>(8);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo seq = ps.getSequenceInfo();
            if (seq != null && seq.getDataArea() != null) {
                byDataArea.put(seq.getDataArea(), seq);
            }
        }
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo seq = ps.getSequenceInfo();
            if (seq == null) {
                continue;
            }
            if (seq.getFromarea() != null && byDataArea.containsKey(seq.getFromarea().getDataArea())) {
                seq.setFromarea(byDataArea.get(seq.getFromarea().getDataArea()));
            }
        }
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getSequenceInfo() != null) {
                ps.getSequenceInfo().setDataArea(ps.getAreaRange());
            }
        }
    }

    /**
     * After rows or columns moved: each sequence range is fitted to its area again (an across
     * sequence to the area's columns, a down one to its rows), and sequences no longer take their
     * numbers from the removed ones.
     */
    public static void adjustSeqArea(SpreadManager sm, List<SequenceInfo> removed) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo seq = ps.getSequenceInfo();
            if (seq == null || seq.getSeqArea() == null || seq.getSeqArea().isEmpty()) {
                continue;
            }
            if (seq.getFromarea() != null && removed != null && removed.contains(seq.getFromarea())) {
                seq.setFromarea(null);
            }
            fitToArea(seq, new RangeModel(ps.getAreaRange()));
            seq.setDataArea(ps.getAreaRange());
        }
    }

    private static void fitToArea(SequenceInfo seq, RangeModel area) {
        RangeModel range = new RangeModel(seq.getSeqArea());
        RangeModel fitted = seq.getDirect() == 1
                ? new RangeModel(area.getX_start(), area.getX_end(), range.getY_start(), range.getY_end())
                : new RangeModel(range.getX_start(), range.getX_end(), area.getY_start(), area.getY_end());
        seq.setSeqArea(ExcelUtils.xy2Pos(fitted.getX_start(), fitted.getY_start()) + ":"
                + ExcelUtils.xy2Pos(fitted.getX_end(), fitted.getY_end()));
    }

    /**
     * The area oldPs became newPs (its range changed): the sequences of the sheet that counted on
     * the old range count on the new one, the area's own sequence is fitted to it, and the client
     * shows its sequence cells again.
     */
    public static void updateSequenceInfoByPs(SpreadManager sm, PositionInfo oldPs, PositionInfo newPs,
            IFormView view, String spreadKey) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo seq = ps.getSequenceInfo();
            if (seq != null && Objects.equals(seq.getDataArea(), oldPs.getAreaRange())) {
                seq.setDataArea(newPs.getAreaRange());
            }
        }
        SequenceInfo own = oldPs.getSequenceInfo();
        if (own != null && own.getSeqArea() != null && !own.getSeqArea().isEmpty()) {
            fitToArea(own, new RangeModel(newPs.getAreaRange()));
            own.setDataArea(newPs.getAreaRange());
            Set<PositionInfo> marked = new HashSet<>(1);
            marked.add(oldPs);
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(view.getService(IClientViewProxy.class), spreadKey);
            markSeqAreaCells(marked, sm, true, invoker);
            invoker.startToInvoke();
        }
    }

    /**
     * The sequences changed from lastSm to sm: the client takes away the sequence texts of the
     * old sequence cells and shows those of the new ones.
     */
    public static void updateSeqArea(SpreadManager lastSm, SpreadManager sm, SpreadEasyInvoker invoker) {
        markSeqAreaCells(withSequence(lastSm), lastSm, false, invoker);
        markSeqAreaCells(withSequence(sm), sm, true, invoker);
        invoker.startToInvoke();
    }

    private static Set<PositionInfo> withSequence(SpreadManager sm) {
        Set<PositionInfo> areas = new HashSet<>(4);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getSequenceInfo() != null && ps.getSequenceInfo().getSeqArea() != null && !ps.getSequenceInfo().getSeqArea().isEmpty()) {
                areas.add(ps);
            }
        }
        return areas;
    }
}
