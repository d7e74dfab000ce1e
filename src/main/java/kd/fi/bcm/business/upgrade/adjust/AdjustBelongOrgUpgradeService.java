package kd.fi.bcm.business.upgrade.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;

/**
 * Fills the belonging orgs of the adjustments (bcm_rptadjust) of models: an adjustment without a
 * belonging org belongs to its merge node (entity), and its list of belonging orgs is rebuilt
 * from that org and the merge orgs of its data rows (bcm_rptadjustdata).
 */
public class AdjustBelongOrgUpgradeService {

    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";

    public void upgradeBelongOrgByModel(List<Long> modelIds) {
        for (Long modelId : modelIds) {
            DynamicObject[] heads = BusinessDataServiceHelper.load(ADJUST, "id,entity,belongorg,belongorglist",
                    new QFilter[]{new QFilter("model", "=", modelId)});
            if (heads.length == 0) {
                continue;
            }
            Map<Long, List<DynamicObject>> datas = new HashMap<>(heads.length);
            for (DynamicObject data : BusinessDataServiceHelper.load(ADJUST_DATA, "id,adjust,merge",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                datas.computeIfAbsent(id(data.get("adjust")), k -> new ArrayList<>()).add(data);
            }
            for (DynamicObject head : heads) {
                if (id(head.get("belongorg")) == 0L) {
                    head.set("belongorg", head.get("entity"));
                }
                AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head, datas.get(head.getLong("id")), true);
            }
            SaveServiceHelper.update(heads);
        }
    }

    private static long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
