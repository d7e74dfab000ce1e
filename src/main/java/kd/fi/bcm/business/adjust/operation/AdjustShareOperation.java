package kd.fi.bcm.business.adjust.operation;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Shares audited entries with another org: a copy of the entry on the org, marked as shared and
 * pointing at its source (sharesource), saved.
 */
public class AdjustShareOperation {

    private AdjustShareOperation() {
    }

    /**
     * Shares the entry with the org; with isCover an earlier share of it to the org is deleted
     * first, without it an earlier share stays and the entry is noted failed.
     */
    public static void share(AdjustOperationContext ctx, long adjustId, long orgId, boolean isCover, boolean isApplyRateCvtSetSchemes, AdjRecordLog log) {
        DynamicObject[] sources = AbstractAdjustOperation.loadAdjusts(Collections.singletonList(adjustId));
        if (sources.length == 0) {
            return;
        }
        DynamicObject source = sources[0];
        if (!RptAdjustStatusEnum.AUDIT.status().equals(source.getString("status"))) {
            log.fail(source.getString("number"), ResManager.loadKDString("只能共享已审核的分录。", "AdjustShareOperation_0", "fi-bcm-business"));
            return;
        }
        List<Long> earlier = QueryServiceHelper.queryPrimaryKeys(AbstractAdjustOperation.ADJUST, new QFilter("sharesource", "=", adjustId)
                        .and("entity", "=", orgId).and("period", "=", ctx.getPeriodId()).and("year", "=", ctx.getFyId()).toArray(), null, -1)
                .stream().map(LongUtil::toLong).collect(Collectors.toList());
        if (!earlier.isEmpty()) {
            if (!isCover) {
                log.fail(source.getString("number"), ResManager.loadKDString("已共享到该组织。", "AdjustShareOperation_1", "fi-bcm-business"));
                return;
            }
            AbstractAdjustOperation.deleteAdjusts(earlier);
        }
        DynamicObject copy = AbstractAdjustOperation.copyAdjust(ctx, source, orgId, null, false);
        copy.set("entrysource", ElimHeaderSourceEnum.SHARE.getValue());
        copy.set("sharesource", adjustId);
        copy.set("status", RptAdjustStatusEnum.SAVE.status());
        SaveServiceHelper.save(new DynamicObject[]{copy});
        log.success(copy.getPkValue());
    }
}
