// Stand-in for the host platform's platform service calls (kd.bos): services registered by name.
package kd.bos.web;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("bos", "bos", serviceName, methodName, args);
    }
}
