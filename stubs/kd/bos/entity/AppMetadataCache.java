// Stand-in for the host platform's application metadata cache (kd.bos): apps from the data file's _context.apps.
package kd.bos.entity;

import java.util.Map;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        Object apps = standin.DataStore.get().context().get("apps");
        Object app = apps instanceof Map ? ((Map<?, ?>) apps).get(appNumber) : null;
        if (app instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) app;
            return new AppInfo(m.get("id") != null ? String.valueOf(m.get("id")) : appNumber, appNumber,
                    m.get("cloudId") != null ? String.valueOf(m.get("cloudId")) : null);
        }
        return new AppInfo(appNumber, appNumber, null);
    }
}
