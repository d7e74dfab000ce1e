// Stand-in for the application's data collection engine (kd.fi.bcm.spread.datacollect): it collects the cube data of
// the templates of each organisation by their formulas. The formula engine is not in this tree, so this stand-in
// collects nothing: each organisation/template pair of the context is set interrupted (BREAK) under the run's group
// and gets an error log.
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;

public class DataCollectService {

    private final DCContext ctx;

    public DataCollectService(DCContext ctx) {
        this.ctx = ctx;
    }

    public void excute() {
        long group = ctx.getGroup() == null ? 0L : ctx.getGroup();
        List<DynamicObject> logs = new ArrayList<>(16);
        for (Map.Entry<Long, Long> pair : ctx.getDataCollectRowsByOrg().entries()) {
            DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.BREAK.index, ctx.getModel().getId(),
                    ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId(), pair.getKey(),
                    pair.getValue(), group);
            logs.add(DataCollectServiceHelper.getLog("", pair.getValue(), pair.getKey(), 0, ctx.getModel().getId(),
                    ctx.getPeriod().getId(), ctx.getScenario().getId(), ctx.getFy().getId(),
                    "no data collection engine for " + ctx.getModel().getNumber(), ""));
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
