package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;

/**
 * Data collection settings of a model.
 */
public class DataCollectServiceHelper {

    private DataCollectServiceHelper() {
    }

    /**
     * After a model is imported, each data collection order record (bcm_datacollectorder) takes the
     * group its template has in the imported model (bcm_templateentity.group).
     */
    public static void updateGroupAfterModelImport(long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObject[] orders = BusinessDataServiceHelper.load("bcm_datacollectorder", "id,model,group,template", modelFilter.toArray());
        if (orders.length == 0) {
            return;
        }
        Map<Long, Long> templateGroups = new HashMap<>(16);
        for (DynamicObject tmpl : QueryServiceHelper.query("bcm_templateentity", "id,group", modelFilter.toArray())) {
            templateGroups.put(tmpl.getLong("id"), tmpl.getLong("group"));
        }
        List<DynamicObject> changed = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            Long group = templateGroups.get(order.getLong("template_id"));
            if (group != null && group != order.getLong("group_id")) {
                order.set("group", group);
                changed.add(order);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A new data collection log record (bcm_datacollectlog) of a report formula: the cell's
     * members (dims), template, organisation, log type (type), model, period, scenario, year, the
     * error and the formula the data came from, collected now by the current user.
     */
    public static DynamicObject getLog(String dims, Long templateId, long orgId, int type, Long modelId, Long periodId,
            Long scenarioId, Long fyId, String error, String datafrom) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("dims", dims);
        log.set("template", templateId);
        log.set("org", orgId);
        log.set("type", type);
        log.set("model", modelId);
        log.set("period", periodId);
        log.set("scenario", scenarioId);
        log.set("fy", fyId);
        log.set("error", error);
        log.set("datafrom", datafrom);
        log.set("logtype", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType());
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("collecttime", new Date());
        return log;
    }

    /**
     * A new data collection log record (bcm_datacollectlog) of a report formula with the error,
     * collected now by the current user; the caller sets the cell, formula, template, organisation
     * and type.
     */
    public static DynamicObject getLog(DataCollectModel msg, String error) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("error", error);
        log.set("logtype", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType());
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("collecttime", new Date());
        return log;
    }
}
