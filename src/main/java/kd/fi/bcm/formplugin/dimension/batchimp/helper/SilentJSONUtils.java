package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSON;

/**
 * Reads JSON cell values of an import row without failing the row: text that does not parse
 * gives null.
 */
public class SilentJSONUtils {

    private SilentJSONUtils() {
    }

    public static <T> T cast(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
