package kd.fi.bcm.business.adjust.operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Copies the selected entries with their rows into the scenario, year and period, saved and not
 * yet submitted. A copy within the period takes a new number; a copy from another period keeps the
 * source's number where the period has no entry of that number.
 */
public class AdjustCopyOperation extends AbstractAdjustOperation {

    private final boolean isCopyFrom;

    /** Each entry copied to its copy (source id to copy id). */
    private final Map<Long, Long> src2tarAdjustIdMap = new LinkedHashMap<>(4);

    public Map<Long, Long> getSrc2tarAdjustIdMap() {
        return src2tarAdjustIdMap;
    }

    public AdjustCopyOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds, boolean isCopyFrom) {
        super(modelId, scenarioId, yearId, periodId, adjustIds, AdjustOperTypeEnum.COPYOPERATION);
        this.isCopyFrom = isCopyFrom;
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        String number = adjust.getString("number");
        boolean keepNumber = isCopyFrom && !AdjustmentServiceHelper.newAdjustNumberIsExist(ctx.getModelId(), ctx.getFyId(), ctx.getScenarioId(),
                ctx.getPeriodId(), number);
        DynamicObject copy = copyAdjust(ctx, adjust, 0L, keepNumber ? number : null, false);
        copy.set("status", RptAdjustStatusEnum.SAVE.status());
        SaveServiceHelper.save(new DynamicObject[]{copy});
        src2tarAdjustIdMap.put(adjust.getLong("id"), copy.getLong("id"));
        log.success(copy.getPkValue());
    }
}
