// Stand-in for the host platform's serialization utilities (kd.bos): JSON text and base64 of Java serialization.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Maps and arrays inside the value come back as plain Java collections (LinkedHashMap, ArrayList), as the host's do. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        return text == null ? null : (T) plain(JSON.parseObject(text, type));
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            return plain(new LinkedHashMap<>((JSONObject) v));
        }
        if (v instanceof JSONArray) {
            return plain(new ArrayList<>((JSONArray) v));
        }
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> plain(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(SerializationUtils::plain);
        } else if (v instanceof Collection) {
            List<Object> items = new ArrayList<>((Collection<Object>) v);
            items.replaceAll(SerializationUtils::plain);
            ((Collection<Object>) v).clear();
            ((Collection<Object>) v).addAll(items);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<? super T> type) {
        return text == null ? null : (List<T>) JSON.parseArray(text, type);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + obj.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize", e);
        }
    }
}
