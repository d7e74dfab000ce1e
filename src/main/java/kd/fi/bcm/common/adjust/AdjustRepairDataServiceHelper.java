package kd.fi.bcm.common.adjust;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Keeps an adjustment header (bcm_rptadjust) in line with its data rows (bcm_rptadjustdata).
 */
public class AdjustRepairDataServiceHelper {

    private AdjustRepairDataServiceHelper() {
    }

    /**
     * Fills the header's list of belonging orgs (belongorglist, rows of "fbasedataid") with its own
     * belonging org and the consolidation org ("merge") of each data row, once each. With reset the
     * list is rebuilt from these; otherwise missing orgs are added to what it holds.
     */
    public static void repairHeadBelongOrgListByDyna(DynamicObject head, List<DynamicObject> datas, boolean reset) {
        Set<Long> orgIds = new LinkedHashSet<>();
        addOrg(orgIds, head.get("belongorg"));
        if (datas != null) {
            for (DynamicObject data : datas) {
                addOrg(orgIds, data.get("merge"));
            }
        }
        DynamicObjectCollection list = head.getDynamicObjectCollection("belongorglist");
        if (reset) {
            list.clear();
        } else {
            for (DynamicObject row : list) {
                orgIds.remove(orgId(row.get("fbasedataid")));
            }
        }
        for (Long orgId : orgIds) {
            DynamicObject row = new DynamicObject(list.getDynamicObjectType());
            row.set("fbasedataid", orgId);
            row.set("fbasedataid_id", orgId);
            list.add(row);
        }
    }

    private static void addOrg(Set<Long> orgIds, Object org) {
        Long id = orgId(org);
        if (id != null && id != 0L) {
            orgIds.add(id);
        }
    }

    private static Long orgId(Object org) {
        if (org instanceof DynamicObject) {
            return ((DynamicObject) org).getLong("id");
        }
        return org == null ? null : Long.valueOf(org.toString());
    }
}
