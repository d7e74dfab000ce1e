package kd.fi.bcm.formplugin;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * A page that writes operation logs (AppLogInfo rows through the host's ILogService) under its
 * business entity and app.
 */
public interface IOperationLog {

    /**
     * The entity number the log rows are written under.
     */
    String getBizEntityNumber();

    String getBizAppId();

    @Deprecated
    void writeLog(String opName, String opDescriotion);

    /**
     * Writes one log row with multi-language operation name and description; pages without a
     * model write it without one.
     */
    default void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, null, getBizEntityNumber());
        logService.addLog(logInfo);
    }
}
