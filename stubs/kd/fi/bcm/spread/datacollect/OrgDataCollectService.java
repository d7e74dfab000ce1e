// Stand-in for the application's data collection engine for one organisation (kd.fi.bcm.spread.datacollect): it
// collects the cube data of the context's templates by their formulas into the spread. The formula engine is not in
// this tree, so this stand-in collects nothing: each template is set interrupted (BREAK), gets an error log and
// counts as one failure.
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;

public class OrgDataCollectService {

    private final OrgDCContext ctx;

    public OrgDataCollectService(OrgDCContext ctx) {
        this.ctx = ctx;
    }

    public void excute() {
        List<DynamicObject> logs = new ArrayList<>(4);
        for (Long templateId : ctx.getAllExcuteTempIds()) {
            DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.BREAK.index, ctx.getModelId(), ctx.getScenarioId(),
                    ctx.getFyId(), ctx.getPeriodId(), ctx.getBaseOrgId(), templateId, 0L);
            logs.add(DataCollectServiceHelper.getLog("", templateId, ctx.getBaseOrgId(), 0, ctx.getModelId(),
                    ctx.getPeriodId(), ctx.getScenarioId(), ctx.getFyId(), "no data collection engine", ""));
        }
        ctx.setFailacctSum(ctx.getFailacctSum() + logs.size());
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
