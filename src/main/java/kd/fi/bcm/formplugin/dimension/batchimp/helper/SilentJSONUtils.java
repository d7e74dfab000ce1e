package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Reads JSON cell values of an import row (a reference as {"number": ..., "name": ...}) without
 * failing the row: text that does not parse gives null.
 */
public class SilentJSONUtils {

    private SilentJSONUtils() {
    }

    public static Map<String, String> cast(String json, Class<? extends Map> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
