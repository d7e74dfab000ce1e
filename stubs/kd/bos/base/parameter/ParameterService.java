// Stand-in for the host platform's system parameter service (kd.bos), written from its callers.
package kd.bos.base.parameter;

import java.util.Map;

public class ParameterService {
    /** Whether the new portal is on: the data file's _context.config "isSupportNewPortal". */
    public static boolean isSupportNewPortal() {
        Object config = standin.DataStore.get().context().get("config");
        return config instanceof Map && "true".equalsIgnoreCase(String.valueOf(((Map<?, ?>) config).get("isSupportNewPortal")));
    }
}
