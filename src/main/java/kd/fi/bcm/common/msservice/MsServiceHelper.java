package kd.fi.bcm.common.msservice;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls services of the application's micro services through the host's service dispatch.
 */
public class MsServiceHelper {

    private static final String CLOUD = "fi";

    private static final String APP = "bcm";

    private MsServiceHelper() {
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }

    /**
     * Runs the currency conversion of a consolidation context (its JSON text); the error text,
     * null when none.
     */
    public static String invokeMcConvertService(String ctx) {
        return (String) invokeService(CLOUD, APP, "MergeControlMsService", "convert", new Object[] {ctx});
    }

    /**
     * Runs the calculation of a consolidation context (its JSON text); the error text, null when
     * none.
     */
    public static String invokeMcCalculateService(String ctx) {
        return (String) invokeService(CLOUD, APP, "MergeControlMsService", "calculate", new Object[] {ctx});
    }
}
