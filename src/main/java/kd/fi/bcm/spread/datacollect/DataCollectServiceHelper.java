package kd.fi.bcm.spread.datacollect;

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
}
