package kd.fi.bcm.business.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The model's record log (bcm_error_log, listed per model newest first): what a setting looked
 * like when it was saved or submitted, kept for tracing later faults.
 */
public class ErrorLogServiceHelper {

    private ErrorLogServiceHelper() {
    }

    /** Records the content under the title for the model, with the current user and time. */
    public static void saveErrorLog(long modelId, String title, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_error_log");
        log.set("model", modelId);
        log.set("title", title);
        log.set("content", content);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
