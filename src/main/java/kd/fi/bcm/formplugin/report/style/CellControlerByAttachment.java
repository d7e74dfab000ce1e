package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Style control of report cells that carry an attachment (marked on the cell by "setCornerMark"):
 * they are locked, within the range when one is set, else over the whole sheet.
 */
public class CellControlerByAttachment {

    private static final String MARK = "setCornerMark";

    private final AbstractMultiReportPlugin plugin;

    private RangeModel rangeModel;

    public CellControlerByAttachment(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    /**
     * Sets (isMark) or clears the attachment corner mark, showing the text, on the cells of the
     * ranges of the client sheet.
     */
    public static void setAttachmentMark(IClientViewProxy proxy, List<Map<String, Object>> ranges, String text, boolean isMark) {
        List<Map<String, Object>> marks = new ArrayList<>(ranges.size());
        for (Map<String, Object> range : ranges) {
            Map<String, Object> mark = new HashMap<>(range);
            mark.put("text", text);
            mark.put("isMark", isMark);
            marks.add(mark);
        }
        SpreadClientInvoker.invokeMethod(proxy, "setCornerMark", "report", marks);
    }

    public void controlStyle() {
        Sheet sheet = plugin.getSpreadModel().getEffectiveSheet();
        List<Map<String, Object>> ranges = new ArrayList<>();
        RangeModel range = rangeModel != null ? rangeModel
                : new RangeModel(0, Math.max(sheet.getMaxColumnCount() - 1, 0), 0, Math.max(sheet.getMaxRowCount() - 1, 0));
        sheet.iteratorRangeCells(range, cell -> {
            if (Boolean.TRUE.equals(cell.getUserObject(MARK))) {
                ranges.add(SpreadEasyInvoker.packRangeFeature(cell.getRow(), cell.getCol(), 1, 1));
            }
        });
        if (!ranges.isEmpty()) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
            invoker.lockCell(ranges);
        }
    }
}
