package kd.fi.bcm.common.json;

/**
 * A JSON object of the application (fastjson's, with its parsing methods).
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {

    private static final long serialVersionUID = 1L;
}
