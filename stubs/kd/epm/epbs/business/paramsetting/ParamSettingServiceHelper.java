// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.paramsetting;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model parameters, kept in the rows of bcm_configsetting (model, number, config = the value,
 * json = its child settings), the same rows the application's ConfigServiceHelper reads.
 */
public class ParamSettingServiceHelper {
    private static final String ENTITY = "bcm_configsetting";

    private static DynamicObject row(Long modelId, String number) {
        return QueryServiceHelper.queryOne(ENTITY, "id,config,json", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    public static boolean getBoolean(Long modelId, String number) {
        DynamicObject r = row(modelId, number);
        if (r == null) {
            return false;
        }
        String v = r.getString("config");
        return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
    }

    /**
     * A whole-number parameter (0 when unset), as the Long its callers take; a parameter whose row declares
     * "valuetype": "int" is given as an Integer, for the callers that take it as an int.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInt(Long modelId, String number) {
        DynamicObject r = QueryServiceHelper.queryOne(ENTITY, "id,config,valuetype", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        String v = r == null ? null : r.getString("config");
        long n;
        try {
            n = v == null || v.trim().isEmpty() ? 0L : new BigDecimal(v.trim()).longValue();
        } catch (NumberFormatException e) {
            n = 0L;
        }
        if (r != null && "int".equals(r.getString("valuetype"))) {
            return (T) Integer.valueOf((int) n);
        }
        return (T) Long.valueOf(n);
    }

    /** The parameter's child settings (json), or its value when that is a JSON object; else empty. */
    public static JSONObject getJSON(Long modelId, String number) {
        DynamicObject r = row(modelId, number);
        if (r == null) {
            return new JSONObject();
        }
        for (String f : new String[] {"json", "config"}) {
            String v = r.getString(f);
            if (v != null && v.trim().startsWith("{")) {
                return JSON.parseObject(v);
            }
        }
        return new JSONObject();
    }

    public static Object getJsonChildKey(Long modelId, String number, String key) {
        return getJSON(modelId, number).get(key);
    }

    /** Writes the parameter's value: the function gets the old value and gives the new one. */
    public static void save(Long modelId, String number, Function<Object, Object> value) {
        DynamicObject r = row(modelId, number);
        Object old = r == null ? null : r.getString("config");
        Object v = value.apply(old);
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("id", r == null ? standin.DataStore.get().newId() : r.getLong("id"));
        stored.put("model", modelId);
        stored.put("number", number);
        stored.put("config", v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : String.valueOf(v));
        stored.put("json", r == null ? null : r.getString("json"));
        standin.DataStore.get().put(ENTITY, stored);
    }
}
