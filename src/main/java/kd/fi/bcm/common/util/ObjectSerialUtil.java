package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Serializes objects to a text (Base64 of the Java serial form) to keep them in page caches and
 * custom parameters, and reads them back; also gzips texts and reads JSON texts.
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException("serialize error: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * A copy of the object that shares nothing with it (through serialization).
     */
    public static Object deepCopy(Object obj) {
        return deSerializedBytes(toByteSerialized(obj));
    }

    /**
     * The text gzipped and written in Base64.
     */
    public static String compress4GZip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("compress error: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The plain text of a text the page sends either plain or as "base64" followed by the Base64
     * of its gzip.
     */
    public static String uncompress(String text) {
        return text != null && text.startsWith("base64") ? uncompress4GZip(text.substring("base64".length())) : text;
    }

    public static String uncompress4GZip(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("uncompress error: " + e.getMessage());
        }
    }

    /**
     * The object of a JSON text, of the given type.
     */
    public static <T> T parseObject(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> T parseObject(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /**
     * The object of a JSON text, of the given type, read with the parser features.
     */
    public static <T> T parseObject(String json, TypeReference<T> type, com.alibaba.fastjson.parser.Feature... features) {
        return JSON.parseObject(json, type, features);
    }

    /** The JSON text of an object. */
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** The JSON text of an object, written with the serializer features. */
    public static String toJson(Object obj, com.alibaba.fastjson.serializer.SerializerFeature... features) {
        return JSON.toJSONString(obj, features);
    }

    /**
     * The text of a data entity object, to keep it in a page cache or custom parameter.
     */
    public static String toSerializedToDynaObj(DynamicObject dy) {
        return toByteSerialized(dy);
    }

    /**
     * The data entity object of a text written by toSerializedToDynaObj; it must be an object of
     * the given entity.
     */
    public static Object deSerializedToDynaObj(String entityName, String text) {
        DynamicObject dy = deSerializedBytes(text);
        if (dy != null && !entityName.equals(dy.getDataEntityType().getName())) {
            throw new KDBizException("deserialize error: not an object of " + entityName);
        }
        return dy;
    }

    /**
     * The JDK types of the values that an uploaded file holds, as filter patterns (see deSerializedBytes with a
     * filter): its lists and maps and their numbers, texts and dates.
     */
    public static final String VALUE_CLASSES = "java.util.ArrayList;java.util.HashMap;java.util.LinkedHashMap;java.util.Map$Entry;"
            + "java.lang.Object;java.lang.String;java.lang.Number;java.lang.Boolean;java.lang.Integer;java.lang.Long;"
            + "java.math.BigDecimal;java.math.BigInteger;java.util.Date;java.sql.Timestamp;";

    public static <T> T deSerializedBytes(String text) {
        return deSerializedBytes(text, null);
    }

    /**
     * The object of a text that comes from outside the server (an uploaded file), read with only the
     * classes that the filter admits (any class when it is null).
     */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text, ObjectInputFilter filter) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            if (filter != null) {
                in.setObjectInputFilter(filter);
            }
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("deserialize error: " + e.getMessage());
        }
    }

    /** An adjustment's spread model kept as text (see deSerializedBytes). */
    public static <T> T deSerializedBytesAdjust(String text) {
        return deSerializedBytes(text);
    }
}
