// Stand-in for the host platform's system configuration (kd.bos): the data file's _context.config, then system properties.
package kd.bos.util;

import java.util.Map;

public class ConfigurationUtil {
    public static String getString(String key) {
        Object config = standin.DataStore.get().context().get("config");
        Object v = config instanceof Map ? ((Map<?, ?>) config).get(key) : null;
        return v != null ? String.valueOf(v) : System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        String v = getString(key);
        return v == null ? defaultValue : v;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = getString(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static int getInteger(String key, int defaultValue) {
        String v = getString(key);
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }
}
