// Stand-in for the host platform's service locator (kd.bos): the stand-in services by interface or name.
package kd.bos.service;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // Only these two services are registered, so asking for any other interface or name throws
        // IllegalStateException, whereas the platform's factory supplies its full set of platform
        // services.
        register(ILogService.class, (ILogService) ServiceFactory::writeLog);
        register(ICodeRuleService.class, new standin.CodeRules());
    }

    /** Log rows go into the entity bos_log_operation. */
    private static void writeLog(AppLogInfo info) {
        standin.DataStore store = standin.DataStore.get();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", store.newId());
        row.put("bizapp", info.getBizAppID());
        row.put("bizobj", info.getBizObjID());
        row.put("opname", info.getOpName());
        row.put("opdescription", info.getOpDescription());
        row.put("org", info.getOrgID() != null ? info.getOrgID() : RequestContext.get().getOrgId());
        row.put("user", info.getUserID() != null ? info.getUserID() : RequestContext.get().getCurrUserId());
        row.put("optime", standin.DataStore.Values.formatDate(info.getOpTime() != null ? info.getOpTime() : new Date()));
        row.put("clienttype", info.getClientType());
        row.put("clientip", info.getClientIP());
        row.put("clientname", info.getClientName());
        store.put("bos_log_operation", row);
    }

    /** Makes a stand-in service available under its interface's simple and full name. */
    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type.getName(), service);
        SERVICES.put(type.getSimpleName(), service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type.getName());
        if (s == null) {
            throw new IllegalStateException("no service " + type.getName());
        }
        return (T) s;
    }

    public static Object getService(String name) {
        Object s = SERVICES.get(name);
        if (s == null) {
            throw new IllegalStateException("no service " + name);
        }
        return s;
    }
}
