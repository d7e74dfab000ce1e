// Stand-in for the host platform's system parameter service (kd.bos): _context.appParams.<appId> and _context.config of the data file.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.util.ConfigurationUtil;

public class SystemParamServiceHelper {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        // Parameters come from the data file's _context.appParams, not the platform's parameter
        // cache.
        Object all = standin.DataStore.get().context().get("appParams");
        Object app = all instanceof Map ? ((Map<?, ?>) all).get(param.getAppId()) : null;
        return app instanceof Map ? new LinkedHashMap<>((Map<String, Object>) app) : new LinkedHashMap<>();
    }

    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(ConfigurationUtil.getString("showStackTrace", "false"));
    }
}
