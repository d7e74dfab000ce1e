/*
 * Converts objects to and from JSON text with one shared Jackson mapper. Jackson's checked
 * processing errors are rethrown as KDBizException carrying the original message.
 */
package kd.fi.bcm.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/**
 * JSON texts read and written with Jackson.
 */
public class JacksonUtils {

    /**
     * Unknown JSON properties are ignored instead of failing, so text with extra fields still
     * reads into the target class. A configured ObjectMapper is thread-safe, so this one static
     * instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the location details that Jackson appends to
            // getMessage.
            throw new KDBizException("json write error: " + e.getOriginalMessage());
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KDBizException("json read error: " + e.getOriginalMessage());
        }
    }

    /**
     * The TypeReference form keeps generic types: new TypeReference<List<Foo>>(){} yields Foo
     * elements, whereas List.class would yield plain maps.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KDBizException("json read error: " + e.getOriginalMessage());
        }
    }
}
