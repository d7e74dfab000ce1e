/*
 * Makes audit a one-step action on top of the flow operation: a balance test runs first, then the
 * parent's org check and status test decide whether the entry moves to audited, with each outcome
 * written to the shared log.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Submits and audits the selected entries in one step: an entry not yet audited whose debits equal
 * its credits becomes audited; an unbalanced one stays.
 */
public class AdjustAutoAuditOperation extends AdjustFlowOperation {

    public AdjustAutoAuditOperation(AdjustOperationContext ctx, List<Long> adjustIds) {
        super(ctx, adjustIds, AdjustOperTypeEnum.AUTOAUDITOPERATION);
    }

    @Override
    protected Step getStep() {
        // The plain audit step starts only from submitted; this one also starts from the statuses
        // submit starts from, so one save takes an entry straight to audited.
        return new Step(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.TEMPSAVE, RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.COMMIT,
                RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.CANCEL_COMMIT);
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        BigDecimal[] sums = sumDebitCredit(adjust.getLong("id"));
        // compareTo ignores scale, so totals of 100.00 and 100 count as balanced and the entry
        // goes on.
        if (sums[0].compareTo(sums[1]) != 0) {
            log.fail(adjust.getString("number"), String.format(ResManager.loadKDString("借贷不平衡（借方 %s，贷方 %s），不能自动审核。", "AdjustAutoAuditOperation_0",
                    "fi-bcm-business"), sums[0].toPlainString(), sums[1].toPlainString()));
            // Returning here keeps an unbalanced entry in its current status.
            return;
        }
        // The balance test comes first, so an unbalanced entry gets this message even when its
        // status would also have refused it.
        super.handle(adjust, log);
    }
}
