// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T parse(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        Object v = JSON.parse(json);
        return type.isInstance(v) ? (T) v : JSON.parseObject(json, type);
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
