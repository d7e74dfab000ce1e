package kd.fi.bcm.business.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Data-permission log (bcm_datapermlog): who assigned which permission class to which object of a
 * model, and when.
 */
public class DataPermLogHelper {

    private static final String DATA_PERM_LOG = "bcm_datapermlog";

    private DataPermLogHelper() {
    }

    /**
     * Logs that the object (name) was given the permission class; the permission-class entity
     * row (bcm_permclass_entity) names the distributed object. A failed save is logged to the
     * caller's logger and does not stop the caller.
     */
    public static void saveDataPermissionLogs(Long modelId, String objectName, DynamicObject permClass, DynamicObject permClassEntity,
                                              DataPermLogMultiLangEnum logType, WatchLogger logger, String bizAppNumber) {
        DynamicObject log = newLog(modelId, objectName, permClass == null ? null : permClass.getString("number"),
                "distributeobject", permClassEntity == null ? null : permClassEntity.getString("entityname"),
                logType.getOperateName(), bizAppNumber);
        try {
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (KDException e) {
            logger.error(e);
        }
    }

    /**
     * A not yet saved log row of a permission class given to, changed on or taken from a member
     * (dimension number, member number and name) of the model.
     */
    public static DynamicObject newPermClassDistributeLog(Long modelId, String dimensionNumber, String number, String name,
                                                          String permClassNumber, String distributeObject, String operation, String bizAppNumber) {
        return newLog(modelId, dimensionNumber + ":" + number + " " + name, permClassNumber, "distributeobject",
                distributeObject, operation, bizAppNumber);
    }

    /**
     * A not yet saved log row of a data permission (its level, "perm") of a permission class changed on or taken
     * from a user or user group (number and name) of the model.
     */
    public static DynamicObject newDataPermControlLog(Long modelId, String perm, String permClassNumber, String operation,
                                                      String number, String name, String bizAppNumber) {
        return newLog(modelId, number + " " + name, permClassNumber, "perm", perm, operation, bizAppNumber);
    }

    /**
     * A not yet saved log row of the object (name) and permission class, by the current user, now; field is the
     * row's own field of the kind of log ("distributeobject" or "perm").
     */
    private static DynamicObject newLog(Long modelId, String objectName, String permClassNumber, String field, String value,
                                        String operation, String bizAppNumber) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DATA_PERM_LOG);
        log.set("model", modelId);
        log.set("objectname", objectName);
        log.set("permclass", permClassNumber);
        log.set(field, value);
        log.set("operation", operation);
        log.set("app", bizAppNumber);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("username", RequestContext.get().getUserName());
        log.set("createtime", new Date());
        return log;
    }

    /** Saves the log rows. */
    public static void batchInsertDataPermLog(List<DynamicObject> logs) {
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
