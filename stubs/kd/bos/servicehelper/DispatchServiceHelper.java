// Stand-in for the host platform's cross-application service calls (kd.bos): services registered by cloud, app and name.
// As the host deploys an application's own micro-services, a service of app fi.bcm that nobody registered is found by
// the convention kd.fi.bcm.service.<Name>Impl, instantiated once and kept. The outside RPA service is its stand-in
// rpac.rpacp.RpaService, EPM data management's ETL task service kd.epm.epdm.business.mservice.EtlTaskMsService.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.mservice.EtlTaskMsService;
import rpac.rpacp.RpaService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("rpac", "rpacp", "RpaService", new RpaService());
        register("epm", "epdm", "EtlTaskMsService", new EtlTaskMsService());
    }

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "." + appId + "." + serviceName, service);
    }

    /** Calls the public method of that name and argument count on the registered service. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service == null && "fi".equals(cloudId) && "bcm".equals(appId)) {
            service = SERVICES.computeIfAbsent(cloudId + "." + appId + "." + serviceName, key -> deploy(serviceName));
        }
        if (service == null) {
            throw new KDBizException("service " + cloudId + "." + appId + "." + serviceName + " is not deployed");
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
        throw new KDBizException("service " + serviceName + " has no method " + methodName);
    }

    private static Object deploy(String serviceName) {
        try {
            return Class.forName("kd.fi.bcm.service." + serviceName + "Impl").getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T invokeBizService(Class<T> resultType, String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        return resultType.cast(invokeBizService(cloudId, appId, serviceName, methodName, args));
    }
}
