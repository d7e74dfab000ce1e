package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON parsing that keeps the order of the keys.
 */
public class JSONObjectUtil {

    private JSONObjectUtil() {
    }

    public static JSONObject parseObjectOrder(String json) {
        return JSON.parseObject(json, Feature.OrderedField);
    }
}
