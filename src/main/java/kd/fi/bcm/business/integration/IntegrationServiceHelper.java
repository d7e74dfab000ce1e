package kd.fi.bcm.business.integration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Services of the data integration (collection) schemes.
 */
public class IntegrationServiceHelper {

    private static final String COLLECT_LOG = "bcm_isschemecollectlog";

    /** The fields of a collection log that an outside caller may fill. */
    private static final List<String> LOG_FIELDS = Arrays.asList("model", "fy", "period", "scenario", "currency", "org",
            "scheme", "dimmembers", "datafrom", "error", "result", "collectorstate", "step", "executerec");

    private IntegrationServiceHelper() {
    }

    /**
     * Writes a collection log for an outside caller (OpenAPI): the fields given in params (ids for the model,
     * year, period, scenario, currency, org and scheme), collected by the current user now.
     */
    public static void writeLog(Map<String, Object> params) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(COLLECT_LOG);
        log.set("id", GlobalIdUtil.genGlobalLongId());
        for (String field : LOG_FIELDS) {
            if (params.containsKey(field)) {
                log.set(field, params.get(field));
            }
        }
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("collecttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
