// Stand-in for the host's client screen: what a form would show is printed here, in order.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Shown {
    private static final List<String> LINES = new ArrayList<>();

    private Shown() {
    }

    public static void add(String formId, String kind, Object text) {
        String line = "[" + (formId == null ? "-" : formId) + "] " + kind + ": " + text;
        LINES.add(line);
        System.out.println(line);
    }

    /** Plain JSON text of a value; data objects as their stored rows. */
    public static String text(Object value) {
        try {
            return com.alibaba.fastjson.JSON.toJSONString(plain(value), com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue,
                    com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return Entities.toRow((DynamicObject) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
            return m;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Iterable<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        if (value instanceof Object[]) {
            return plain(Arrays.asList((Object[]) value));
        }
        if (value instanceof ILocaleString || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    public static List<String> lines() {
        return LINES;
    }
}
