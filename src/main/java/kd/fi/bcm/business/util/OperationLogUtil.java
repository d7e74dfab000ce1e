/*
 * Every write overload funnels into buildLogInfo(String, String, Long, String) and then
 * writeOperationLog(AppLogInfo), which hands the entry to the platform ILogService. The
 * enum-bridge overload turns its arguments into text first, and the view overloads take the
 * business object from the form view. batchWriteOperationLog builds all its entries on the calling
 * thread before any write. Because of that, the user and org come from the caller's RequestContext
 * even when the writing runs asynchronously.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Builds operation-log entries for the host log service: by the current user and org, on the
 * business object entityNumber, in the application of the model (CM unless the model is a report
 * model).
 */
public class OperationLogUtil {

    private OperationLogUtil() {
    }

    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String entityNumber) {
        // The user and org are read from the context of the thread that builds the entry, not the
        // one that writes it.
        RequestContext ctx = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(ctx.getCurrUserId());
        logInfo.setOrgID(ctx.getOrgId());
        // The model decides the application: one bcm_model query per built entry, through
        // getAppNum.
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(getAppNum(modelId)).getId());
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        // The time is taken when the entry is built, so asynchronously written entries keep the
        // time of the call.
        logInfo.setOpTime(TimeServiceHelper.now());
        return logInfo;
    }

    public static AppLogInfo buildLogInfo(OpNameMultiLangEnumBridge opName, OPDescMultiLangEnumBridge opDescription,
                                          Long modelId, String entityNumber) {
        // loadKDString turns the enum bridges into plain text before they reach the shared
        // builder.
        return buildLogInfo(opName.loadKDString(), opDescription.loadKDString(), modelId, entityNumber);
    }

    public static void writeOperationLog(AppLogInfo logInfo) {
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }

    public static void writeOperationLog(String opName, String opDescription, Long modelId, String entityNumber) {
        writeOperationLog(buildLogInfo(opName, opDescription, modelId, entityNumber));
    }

    /**
     * Logs on the business object of the view.
     */
    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
        writeOperationLog(buildLogInfo(opName, opDescription, modelId, view.getEntityId()));
    }

    /**
     * One log entry per description, on the business object of the view.
     */
    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
        batchWriteOperationLog(opName, opDescriptions, modelId, view.getEntityId(), false);
    }

    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String entityNumber) {
        batchWriteOperationLog(opName, opDescriptions, modelId, entityNumber, false);
    }

    /**
     * One log entry per description; with async the entries are written by a background thread.
     */
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String entityNumber,
                                              boolean async) {
        // A null or empty list writes nothing, and neither the context nor the model is read.
        if (opDescriptions == null || opDescriptions.isEmpty()) {
            return;
        }
        List<AppLogInfo> logs = new ArrayList<>(opDescriptions.size());
        for (String description : opDescriptions) {
            // All entries share name, model and object and differ only in description. Three
            // descriptions mean three entries and three model lookups.
            logs.add(buildLogInfo(opName, description, modelId, entityNumber));
        }
        // The list is complete before this runnable exists, so the background thread only reads it
        // and writes the entries in list order.
        Runnable write = () -> logs.forEach(OperationLogUtil::writeOperationLog);
        if (async) {
            ThreadPoolService.runInReportExportThread(write);
        } else {
            write.run();
        }
    }

    private static String getAppNum(Long modelId) {
        // A null or 0 model id skips the query. So does a model id with no bcm_model row, and both
        // fall through to CM.
        if (modelId != null && modelId != 0L) {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            if (model != null) {
                // The model's reporttype index is mapped to an ApplicationTypeEnum, whose app
                // number is then used.
                return ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype")).getAppnum();
            }
        }
        return ApplicationTypeEnum.CM.getAppnum();
    }
}
