package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Completes the operation parameters (bcm_dspparamentity) of the schedule plans (bcm_intelschedule)
 * of a model: a parameter without message conditions (resulttype) or message types (sendtype)
 * takes them from the plan step that runs it (intelscheduleentry: execparamid, msgcondition,
 * msgtype), where the plan keeps them too; a parameter no step names gets empty ones.
 */
public class DispatchParamUpgradeService {

    private static final String PARAM = "bcm_dspparamentity";

    public void doUpdate(long modelId) {
        Map<Long, DynamicObject> steps = new HashMap<>(16);
        for (DynamicObject step : QueryServiceHelper.query("bcm_intelschedule",
                "intelscheduleentry.execparamid as execparamid,intelscheduleentry.msgcondition as msgcondition,"
                        + "intelscheduleentry.msgtype as msgtype",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            steps.putIfAbsent(step.getLong("execparamid"), step);
        }
        DynamicObject[] params = BusinessDataServiceHelper.load(PARAM, "id,resulttype,sendtype",
                new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject param : params) {
            DynamicObject step = steps.get(param.getLong("id"));
            boolean fill = false;
            if (param.getString("resulttype") == null) {
                param.set("resulttype", step == null || step.getString("msgcondition") == null ? "" : step.getString("msgcondition"));
                fill = true;
            }
            if (param.getString("sendtype") == null) {
                param.set("sendtype", step == null || step.getString("msgtype") == null ? "" : step.getString("msgtype"));
                fill = true;
            }
            if (fill) {
                changed.add(param);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
