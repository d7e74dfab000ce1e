package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /** Whether an entry whose lines belong to more than one org (merge of its rows) is refused until split. */
    private boolean checkMutiBelongOrg = true;

    public void setCheckMutiBelongOrg(boolean checkMutiBelongOrg) {
        this.checkMutiBelongOrg = checkMutiBelongOrg;
    }

    /** Whether the check refuses the entry: it is on and the entry's lines belong to several orgs. */
    protected boolean isRefusedForBelongOrgs(DynamicObject adjust, AdjRecordLog log) {
        if (!checkMutiBelongOrg) {
            return false;
        }
        Set<Long> orgs = new HashSet<>(4);
        for (DynamicObject data : loadAdjustDatas(adjust.getLong("id"))) {
            long merge = refId(data.containsProperty("merge") ? data.get("merge") : null);
            if (merge != 0L) {
                orgs.add(merge);
            }
        }
        if (orgs.size() > 1) {
            log.fail(adjust.getString("number"), ResManager.loadKDString("分录的行属于多个组织，请先按所属组织拆分。", "AdjustFlowOperation_1", "fi-bcm-business"));
            return true;
        }
        return false;
    }

    /** The step of the operation type, null when the type is no step of this kind. */
    protected Step getStep() {
        return STEPS.get(operType);
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        Step step = getStep();
        RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status"));
        if (isRefusedForBelongOrgs(adjust, log)) {
            return;
        }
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
