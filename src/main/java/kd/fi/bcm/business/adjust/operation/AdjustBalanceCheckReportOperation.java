/*
 * Reads each entry's debit and credit totals through sumDebitCredit and notes the entry done or
 * failed in the log; handle changes and saves no entry.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Checks that each selected entry balances: its default-currency debits equal its credits; an
 * unbalanced one is reported with both totals.
 */
public class AdjustBalanceCheckReportOperation extends AbstractAdjustOperation {

    public AdjustBalanceCheckReportOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds, AdjustOperTypeEnum.CHECK_BALANCE_OPERATION);
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        BigDecimal[] sums = sumDebitCredit(adjust.getLong("id"));
        // toPlainString keeps the totals out of exponent form in the message, so 1E+3 shows as
        // 1000; scale is ignored in the test, so 5.0 and 5.00 balance.
        if (sums[0].compareTo(sums[1]) != 0) {
            log.fail(adjust.getString("number"), String.format(ResManager.loadKDString("借贷不平衡：借方 %s，贷方 %s。", "AdjustBalanceCheckReportOperation_0",
                    "fi-bcm-business"), sums[0].toPlainString(), sums[1].toPlainString()));
        } else {
            // Balanced entries are logged by their own key, so toOperationResult lists them among
            // the entries done.
            log.success(adjust.getPkValue());
        }
    }
}
