// Stand-in for the application's data collection engine for one organisation (kd.fi.bcm.spread.datacollect): it
// collects the cube data of the context's templates by their formulas into the spread. As DataCollectService does for
// a pair, it calculates the formula data cells of the spread it is handed (the report page's, its filter holding the
// org, scenario, year, period and currency) with ReportCalculateHelper and writes the calculated values into the cube;
// the spread keeps them for the page. Each template ends executed, or interrupted (BREAK) with an error log for each
// cell that could not be calculated; the context counts the cells collected and failed. It clears no data before.
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper.CalculateError;

public class OrgDataCollectService {

    private final OrgDCContext ctx;

    public OrgDataCollectService(OrgDCContext ctx) {
        this.ctx = ctx;
    }

    public void excute() {
        String cube = MemberReader.findModelNumberById(ctx.getModelId());
        List<DynamicObject> logs = new ArrayList<>(4);
        for (Long templateId : ctx.getAllExcuteTempIds()) {
            List<CalculateError> errors = new ArrayList<>(4);
            int calculated = DataCollectService.collect(ctx.getSpreadManager(), cube, ctx.getModelId(),
                    ctx.getBaseOrgId(), errors);
            DataCollectService.record(errors, ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                    ctx.getBaseOrgId(), templateId, 0L, logs);
            ctx.setSuccessacctSum(ctx.getSuccessacctSum() + calculated);
            ctx.setFailacctSum(ctx.getFailacctSum() + errors.size());
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
