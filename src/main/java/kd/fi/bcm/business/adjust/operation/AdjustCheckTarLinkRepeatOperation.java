/*
 * For each entry, queries the numbers of the entries whose linkagelinksource is this entry's id
 * and notes the entry failed when more than one comes back; handle saves nothing.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Checks that each selected elimination entry has at most one linkage entry made from it; one with
 * more is reported with their numbers.
 */
public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation {

    public AdjustCheckTarLinkRepeatOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds, AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION);
    }

    @Override
    protected void handle(DynamicObject adjust, AdjRecordLog log) {
        List<String> links = new ArrayList<>(4);
        // The query is sorted by number, so the message lists links in a stable order. It filters
        // on the link source alone, not on scenario, year or period.
        for (DynamicObject link : QueryServiceHelper.query(ADJUST, "number", new QFilter("linkagelinksource", "=", adjust.getLong("id")).toArray(), "number")) {
            links.add(link.getString("number"));
        }
        // Zero or one link passes. Links A1 and A2 fail the entry with "A1, A2" in the message.
        if (links.size() > 1) {
            log.fail(adjust.getString("number"), String.format(ResManager.loadKDString("关联了多张联动分录：%s。", "AdjustCheckTarLinkRepeatOperation_0",
                    "fi-bcm-business"), String.join(", ", links)));
        } else {
            log.success(adjust.getPkValue());
        }
    }
}
