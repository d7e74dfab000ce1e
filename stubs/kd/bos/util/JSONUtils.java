// Stand-in for the host platform's JSON utilities (kd.bos), written from its callers.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {
    /** Writes obj as JSON; the host declares an IOException for objects it cannot write, which callers catch. */
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Parses text as the given type; malformed JSON fails with an IOException. */
    public static <T> T cast(String text, Class<T> type) throws IOException {
        try {
            return text == null ? null : JSON.parseObject(text, type);
        } catch (com.alibaba.fastjson.JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T parse(String text, Class<T> type) {
        return text == null ? null : JSON.parseObject(text, type);
    }
}
