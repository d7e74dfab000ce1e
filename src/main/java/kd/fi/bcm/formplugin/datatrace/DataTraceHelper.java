package kd.fi.bcm.formplugin.datatrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Helpers of the data trace pages, whose cells expand into the rows (or columns) right after
 * them. An expanded cell keeps how many lines it opened under the user object "openCount" and
 * shows "▽ "; a folded one shows "▶ ".
 */
public final class DataTraceHelper {

    private static final String EXPAND_PLUS = "▶ ";

    private static final String EXPAND_SUB = "▽ ";

    private DataTraceHelper() {
    }

    /**
     * Folds the cell at row r, column c: removes the lines it opened (the rows below it, or with
     * isCol the columns right of it) from the sheet and the client, and with changeSign shows the
     * cell as folded again. Returns how many lines were removed.
     */
    public static int packUpRowOrCol(IClientViewProxy proxy, String spreadKey, int r, int c, Sheet sheet, Cell cell,
            boolean isCol, boolean changeSign) {
        Object open = cell.getUserObject("openCount");
        int count = open instanceof Integer ? (Integer) open : 0;
        if (count > 0) {
            List<Integer> lines = new ArrayList<>(count);
            int first = isCol ? c + 1 : r + 1;
            for (int i = 0; i < count; i++) {
                lines.add(first);
                if (isCol) {
                    delCol(sheet, first);
                } else {
                    sheet.delRow(first);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>(4);
            data.put("status", true);
            data.put("data", lines);
            if (isCol) {
                SpreadClientInvoker.invokeDelCol(proxy, spreadKey, data);
            } else {
                SpreadClientInvoker.invokeDelRow(proxy, spreadKey, data);
            }
        }
        cell.setUserObject("openCount", 0);
        if (changeSign && cell.getValue() != null && cell.getValue().toString().contains(EXPAND_SUB)) {
            String value = cell.getValue().toString().replace(EXPAND_SUB, EXPAND_PLUS);
            cell.setValue(value);
            List<Map<String, Object>> values = new ArrayList<>(1);
            values.add(SpreadClientInvoker.packedUpdateCellMap(r, c, value));
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, values);
        }
        return count;
    }

    private static void delCol(Sheet sheet, int col) {
        for (List<Cell> row : sheet.getTable()) {
            if (col < row.size()) {
                row.remove(col);
                for (int i = col; i < row.size(); i++) {
                    if (row.get(i) != null) {
                        row.get(i).setRowAndCol(row.get(i).getRow(), i);
                    }
                }
            }
        }
    }
}
