package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.context.RequestContext;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Moves the selected entries along their flow: submit, audit, ratify. An entry not in a status the
 * step starts from stays as it is and is noted failed.
 */
public class AdjustFlowOperation extends AbstractAdjustOperation {

    /** A flow step: the statuses it starts from and the status it leads to. */
    protected static final class Step {
        final List<RptAdjustStatusEnum> from;
        final RptAdjustStatusEnum to;

        Step(RptAdjustStatusEnum to, RptAdjustStatusEnum... from) {
            this.to = to;
            this.from = Arrays.asList(from);
        }
    }

    private static final Map<AdjustOperTypeEnum, Step> STEPS = new EnumMap<>(AdjustOperTypeEnum.class);

    static {
        STEPS.put(AdjustOperTypeEnum.COMMITOPERATION, new Step(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.TEMPSAVE, RptAdjustStatusEnum.SAVE,
                RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.CANCEL_COMMIT));
        STEPS.put(AdjustOperTypeEnum.AUDITOPERATION, new Step(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.COMMIT));
        STEPS.put(AdjustOperTypeEnum.RATIFYOPERATION, new Step(RptAdjustStatusEnum.RATIFY, RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.CANCEL_RATIFY));
    }

    protected final AdjustOperTypeEnum operType;

    public AdjustFlowOperation(AdjustOperationContext ctx, List<Long> adjustIds, AdjustOperTypeEnum operType) {
        super(ctx, adjustIds, operType);
        this.operType = operType;
    }

    /** The step of the operation type, null when the type is no step of this kind. */
    protected Step getStep() {
        return STEPS.get(operType);
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        Step step = getStep();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status"));
        if (step == null || !step.from.contains(status)) {
            log.fail(adjust.getString("number"), String.format(ResManager.loadKDString("分录状态为“%s”，不能执行“%s”。", "AdjustFlowOperation_0", "fi-bcm-business"),
                    status == null ? adjust.getString("status") : status.text(), operType.getName()));
            return;
        }
        setStatus(adjust, step.to);
        log.success(adjust.getPkValue());
    }

    protected static void setStatus(DynamicObject adjust, RptAdjustStatusEnum status) {
        adjust.set("status", status.status());
        adjust.set("modifier", RequestContext.get().getCurrUserId());
        adjust.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{adjust});
    }
}
