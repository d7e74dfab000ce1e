// Stand-in for the host platform's log service helper (kd.bos), written from its callers.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
