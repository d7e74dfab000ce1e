package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Data permission of a model's approval flow: the approval steps (bcm_flowstep) the grid of data permissions shows
 * as its level columns.
 */
public final class DataAuthUtil {

    private DataAuthUtil() {
    }

    /** The model's approval steps in flow order (id, number, name). */
    public static DynamicObject[] getApprovalInfo(long modelId) {
        return BusinessDataServiceHelper.load("bcm_flowstep", "id,number,name",
            new QFilter("model", "=", modelId).toArray(), "sequence");
    }
}
