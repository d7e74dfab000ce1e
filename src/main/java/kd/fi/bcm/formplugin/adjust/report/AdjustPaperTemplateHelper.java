package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Checks of what is typed into the spread of an adjustment paper template.
 */
public class AdjustPaperTemplateHelper {

    private AdjustPaperTemplateHelper() {
    }

    /**
     * Whether an amount may be typed into the debit or credit cell: a line takes an amount on one
     * side only, so the other side of its row must hold neither a value (other than zero) nor a
     * formula; else the catcher notes it for the row and the input is refused. Other cells are
     * always valid.
     */
    public static Boolean checkInputValueValid(Cell cell, Map<String, Integer> indexMap, Sheet sheet, String spreadKey,
            AdjustSpreadActionHandlerProxy handler, AdjustErrorCatcher catcher) {
        Integer debit = indexMap.get("debit");
        Integer credit = indexMap.get("credit");
        if (debit == null || credit == null) {
            return Boolean.TRUE;
        }
        Integer other;
        if (debit == cell.getCol()) {
            other = credit;
        } else if (credit == cell.getCol()) {
            other = debit;
        } else {
            return Boolean.TRUE;
        }
        Cell otherCell = sheet.getCell(cell.getRow(), other);
        BigDecimal otherValue = InvestUtils.convertToBigDecimal(otherCell.getValue());
        if (otherCell.hasFormula() || (otherValue != null && otherValue.signum() != 0)) {
            catcher.collectMsg(cell.getRow(), ResManager.loadKDString("借方和贷方不允许同时存在值。", "AdjustPaperTemplateHelper_0", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
