package kd.fi.bcm.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The scheduled run of an intelligent schedule plan: the sch_job that a plan's schedule starts
 * (IntellSchedulePlugin registers this class with the JSON parameters intelligentSchedulePlanId,
 * lang, customizeCheck and appId). The run executes as the plan's executor and only while the plan
 * is enabled and not past its end date.
 */
public class IntelligentScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long planId = LongUtil.toLong(map.get("intelligentSchedulePlanId"));
        Lang lang = null;
        Object langText = map.get("lang");
        for (Lang value : Lang.values()) {
            if (value.getLocale().toString().equals(langText)) {
                lang = value;
            }
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("appId", map.get("appId"));
        param.put("customizeCheck", map.get("customizeCheck"));
        new IntelligentSchedulePlan().process(planId, false, lang, param);
    }
}
