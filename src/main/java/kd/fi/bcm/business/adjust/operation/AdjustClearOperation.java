package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Deletes the selected entries with their rows and the linkage entries made from them; an entry
 * that is submitted, audited or ratified stays.
 */
public class AdjustClearOperation extends AbstractAdjustOperation {

    private static final Set<String> LOCKED = Arrays.asList(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.RATIFY)
            .stream().map(RptAdjustStatusEnum::status).collect(Collectors.toSet());

    private String originalSign;

    public AdjustClearOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds, AdjustOperTypeEnum.DELETEOPERATION);
    }

    /** The page the deletion comes from (e.g. "adjustList"). */
    public void setOriginalSign(String originalSign) {
        this.originalSign = originalSign;
    }

    public String getOriginalSign() {
        return originalSign;
    }

    /** The context of the calling page (with its scheme) replaces the one built from the ids. */
    public void setActx(AdjustOperationContext actx) {
        this.ctx = actx;
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        if (LOCKED.contains(adjust.getString("status"))) {
            log.fail(adjust.getString("number"), ResManager.loadKDString("分录已提交或审核，不能删除。", "AdjustClearOperation_0", "fi-bcm-business"));
            return;
        }
        List<Long> ids = QueryServiceHelper.queryPrimaryKeys(ADJUST, new QFilter("linkagelinksource", "=", adjust.getLong("id")).toArray(), null, -1)
                .stream().map(p -> (Long) p).collect(Collectors.toList());
        ids.add(adjust.getLong("id"));
        deleteAdjusts(ids);
        log.success(adjust.getPkValue());
    }
}
