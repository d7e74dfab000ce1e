package kd.fi.bcm.formplugin.analytics.vo;

import java.util.HashMap;

/**
 * The member of one dimension in a header entry of an extended-data query: the member map with
 * the value the data is keyed by (its "number").
 */
public class MultQueryRowColMem extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getValue() {
        Object number = get("number");
        return number == null ? "" : number.toString();
    }
}
