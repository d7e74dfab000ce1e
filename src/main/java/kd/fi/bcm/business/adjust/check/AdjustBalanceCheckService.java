package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The debit/credit balance of an adjustment entry's lines on the editor's sheet: the lines' debit and
 * credit (before conversion when the entry is saved in several currencies) summed per group number,
 * or over the whole entry.
 */
public class AdjustBalanceCheckService {

    /** The key of the totals of the whole entry. */
    public static final String WHOLE = "*";

    private final long modelId;

    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * The lines' totals: by group number (lines without one under "") for a balanced entry type,
     * else of the whole entry (under WHOLE).
     */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean multiCurrency, int balanceType, AdjustModel adjust, Sheet sheet,
            List<Integer> rows) {
        return sum(multiCurrency, balanceType == BalanceTypeEnum.BALANCE.getIndex(), sheet, rows);
    }

    /** The lines' totals by group number (lines without one under ""). */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean multiCurrency, AdjustModel adjust, Sheet sheet, List<Integer> rows) {
        return sum(multiCurrency, true, sheet, rows);
    }

    /** A message for each total whose debit and credit differ; none for an entry type that need not balance. */
    public List<String> getNonBalanceDataWithInfo(BalanceTypeEnum balanceType, Map<String, AdjustBalanceCheckModel> totals) {
        List<String> infos = new ArrayList<>(4);
        if (balanceType != BalanceTypeEnum.BALANCE) {
            return infos;
        }
        for (AdjustBalanceCheckModel total : totals.values()) {
            if (!total.isBalance()) {
                infos.add(String.format(ResManager.loadKDString("分组“%1$s”借贷不平衡：借方%2$s，贷方%3$s。", "AdjustBalanceCheckService_0",
                        "fi-bcm-business"), total.getGroupNum(), total.getDebitSum().toPlainString(), total.getCreditSum().toPlainString()));
            }
        }
        return infos;
    }

    private static Map<String, AdjustBalanceCheckModel> sum(boolean multiCurrency, boolean byGroup, Sheet sheet, List<Integer> rows) {
        Map<String, Integer> cols = new LinkedHashMap<>(16);
        sheet.iteratorRangeCells(0, 0, 0, sheet.getMaxColumnCount(), cell -> {
            Object sign = cell.getUserObject("entitysign");
            if (sign != null) {
                cols.put(sign.toString(), cell.getCol());
            }
        });
        Integer debitCol = cols.get(multiCurrency ? "cvtbeforedebit" : "debit");
        Integer creditCol = cols.get(multiCurrency ? "cvtbeforecredit" : "credit");
        Integer groupCol = cols.get("groupnum");
        Map<String, AdjustBalanceCheckModel> totals = new LinkedHashMap<>(8);
        for (Integer row : rows) {
            String group = byGroup ? text(groupCol == null ? null : sheet.getCell(row, groupCol)) : WHOLE;
            totals.computeIfAbsent(group, AdjustBalanceCheckModel::new).add(row,
                    number(debitCol == null ? null : sheet.getCell(row, debitCol)), number(creditCol == null ? null : sheet.getCell(row, creditCol)));
        }
        return totals;
    }

    private static String text(Cell cell) {
        return cell == null || cell.getValue() == null ? "" : cell.getValue().toString().trim();
    }

    private static BigDecimal number(Cell cell) {
        if (cell == null || cell.getValue() == null || cell.getValue().toString().trim().isEmpty()) {
            return null;
        }
        Object value = cell.getValue();
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
