package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Writes off the selected entries in the chosen year and period: each gets a reversing entry there
 * (its rows with debit and credit swapped), a normal entry, saved.
 */
public class AdjustChargeOperation extends AbstractAdjustOperation {

    private boolean applyRateCvtSetSchemes = true;

    public AdjustChargeOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds, AdjustOperTypeEnum.CHARGEOPERATION);
    }

    /** Whether the rate conversion settings apply to the reversing entries. */
    public void setApplyRateCvtSetSchemes(boolean applyRateCvtSetSchemes) {
        this.applyRateCvtSetSchemes = applyRateCvtSetSchemes;
    }

    public boolean isApplyRateCvtSetSchemes() {
        return applyRateCvtSetSchemes;
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        DynamicObject charge = copyAdjust(ctx, adjust, 0L, null, true);
        charge.set("journaltype", JournalTypeEnum.NORMAL.getKey());
        charge.set("status", RptAdjustStatusEnum.SAVE.status());
        SaveServiceHelper.save(new DynamicObject[]{charge});
        log.success(charge.getPkValue());
    }
}
