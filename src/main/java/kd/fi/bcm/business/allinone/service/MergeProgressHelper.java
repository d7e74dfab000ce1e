package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The progress records of merge runs (bcm_mergeprogressentity).
 */
public final class MergeProgressHelper {

    private static final String ENTITY = "bcm_mergeprogressentity";

    private MergeProgressHelper() {
    }

    /** The fields of the progress records that match the filter. */
    public static DynamicObjectCollection queryProgress(String fields, QFBuilder filter) {
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }

    /** The progress record with this id, null when there is none. */
    public static DynamicObject getMergeProgress(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /** Sets the status of the progress records with these ids. */
    public static void updateStatus(String status, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,fstatus",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))});
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            row.set("fstatus", status);
            changed.add(row);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
