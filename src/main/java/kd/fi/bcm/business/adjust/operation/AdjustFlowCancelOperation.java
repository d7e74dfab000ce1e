/*
 * Supplies the parent's handle with reverse steps chosen by the operation type passed in, so the
 * org check, status test and save stay in AdjustFlowOperation.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Takes the selected entries back along their flow: send back, cancel the submit, cancel the
 * ratification.
 */
public class AdjustFlowCancelOperation extends AdjustFlowOperation {

    private static final Map<AdjustOperTypeEnum, Step> STEPS = new EnumMap<>(AdjustOperTypeEnum.class);

    static {
        // Send back also starts from audited, but not from ratified, so a ratified entry has to be
        // un-ratified before it can be sent back.
        STEPS.put(AdjustOperTypeEnum.BACKOPERATION, new Step(RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT));
        STEPS.put(AdjustOperTypeEnum.CANCELCOMITOPERATION, new Step(RptAdjustStatusEnum.CANCEL_COMMIT, RptAdjustStatusEnum.COMMIT));
        STEPS.put(AdjustOperTypeEnum.CANCELRATIFYOPERATION, new Step(RptAdjustStatusEnum.CANCEL_RATIFY, RptAdjustStatusEnum.RATIFY));
    }

    public AdjustFlowCancelOperation(AdjustOperationContext ctx, List<Long> adjustIds, AdjustOperTypeEnum operType) {
        super(ctx, adjustIds, operType);
    }

    @Override
    protected Step getStep() {
        // A type missing from this map, such as submit, gives null, and the parent then fails
        // every entry that passes its org check with the status message.
        return STEPS.get(operType);
    }
}
