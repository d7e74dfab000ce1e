package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Helpers of the adjustment entry editor: the header fields an entry's process fixes, and the cells a
 * changed amount recomputes.
 */
public final class AdjustOffsetHelper {

    private AdjustOffsetHelper() {
    }

    /**
     * The header dimensions (numbers in lower case) whose fields are locked for an entry of the
     * process: scenario, year, period and process always, the currency but for a report adjustment.
     */
    public static List<String> getLockedF7(String process) {
        List<String> locked = new ArrayList<>(5);
        locked.add("scenario");
        locked.add("year");
        locked.add("period");
        locked.add("process");
        if (!"RAdj".equalsIgnoreCase(process)) {
            locked.add("currency");
        }
        return locked;
    }

    /**
     * After an amount of a line changed: the line's amount column (of the same currency) becomes its
     * debit less its credit. The cells computed are sent to the client spread and returned (a map of
     * row, column and value each), and handed one by one to afterUpdate when given.
     */
    public static List<Map<String, Object>> dealCellUpdateValue(AdjustModel adjust, Cell selectCell, Map<String, Integer> indexMap, Sheet sheet,
            String spreadKey, IClientViewProxy proxy, Consumer<Map<String, Object>> afterUpdate) {
        List<Map<String, Object>> cellValues = new ArrayList<>(1);
        String sign = null;
        for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
            if (entry.getValue() == selectCell.getCol()) {
                sign = entry.getKey();
            }
        }
        if (sign == null) {
            return cellValues;
        }
        String base = sign.toLowerCase(Locale.ENGLISH);
        String suffix = "";
        if (base.contains("_")) {
            suffix = sign.substring(sign.indexOf('_'));
            base = base.substring(0, base.indexOf('_'));
        }
        String prefix;
        if ("debit".equals(base) || "credit".equals(base)) {
            prefix = "";
        } else if ("cvtbeforedebit".equals(base) || "cvtbeforecredit".equals(base)) {
            prefix = "cvtbefore";
        } else {
            return cellValues;
        }
        Integer debitCol = indexMap.get(prefix + "debit" + suffix);
        Integer creditCol = indexMap.get(prefix + "credit" + suffix);
        Integer sumCol = indexMap.get(prefix + "summoney" + suffix);
        if (debitCol == null || creditCol == null || sumCol == null) {
            return cellValues;
        }
        int row = selectCell.getRow();
        BigDecimal debit = InvestUtils.convertToBigDecimal(sheet.getCell(row, debitCol).getValue());
        BigDecimal credit = InvestUtils.convertToBigDecimal(sheet.getCell(row, creditCol).getValue());
        BigDecimal sum = debit == null && credit == null ? null : AdjustOperationUtils.handleSummoney(debit, credit);
        Map<String, Object> cell = SpreadEasyInvoker.packedUpdateCellMap(row, sumCol, sum);
        cellValues.add(cell);
        if (proxy != null) {
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, cellValues);
        }
        if (afterUpdate != null) {
            cellValues.forEach(afterUpdate);
        }
        return cellValues;
    }
}
