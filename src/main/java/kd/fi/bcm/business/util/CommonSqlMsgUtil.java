package kd.fi.bcm.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The common fields of a record that is changed: who changed it and when.
 */
public class CommonSqlMsgUtil {

    private CommonSqlMsgUtil() {
    }

    /** Sets the record's modifier to the current user and its modify time to now. */
    public static void modifi(DynamicObject row) {
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", TimeServiceHelper.now());
    }
}
