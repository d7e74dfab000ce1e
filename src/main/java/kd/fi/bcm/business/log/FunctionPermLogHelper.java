/*
 * Builds function-permission log rows one at a time with newFunctionPermLog and saves them
 * together with batchInsertFunctionPermLog, so nothing reaches the log table until that second
 * call.
 */
package kd.fi.bcm.business.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Function-permission log (bcm_functionpermlog): a permission item given to or taken from a
 * permission subject (user or role), with the operator and time.
 */
public class FunctionPermLogHelper {

    private static final String FUNCTION_PERM_LOG = "bcm_functionpermlog";

    private FunctionPermLogHelper() {
    }

    /**
     * A new, unsaved log row.
     */
    public static DynamicObject newFunctionPermLog(Long modelId, String subjectNumber, String subjectName, String entityName,
                                                   String permItemName, String remark, String operation, String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(FUNCTION_PERM_LOG);
        log.set("model", modelId);
        log.set("subjectnumber", subjectNumber);
        log.set("subjectname", subjectName);
        log.set("entityname", entityName);
        log.set("permitem", permItemName);
        log.set("remark", remark);
        log.set("operation", operation);
        log.set("app", appId);
        // The operator is the user signed in to the current request, not a parameter, so rows
        // built in a background context carry that context's user.
        log.set("operator", RequestContext.get().getCurrUserId());
        // Taken from the JVM clock with new Date(), not from TimeServiceHelper as the error log
        // does.
        log.set("createtime", new Date());
        return log;
    }

    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        // All collected rows go to the platform in one save call, so a caller can gather rows for
        // many subjects and write them together.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
