// Stand-in for the parsed fetch formula of an analysis area (the application's analysis formula engine is not in this
// tree): the cube, the members fixed for the cell and, for a floating line, the members each floating field may take.
package kd.fi.bcm.business.vo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class VDataFormulaVo {

    private final String cube;

    private final Map<String, String> members = new LinkedHashMap<>(8);

    private final Map<String, Set<String>> floatScopes = new LinkedHashMap<>(4);

    public VDataFormulaVo(String cube) {
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }

    /** Dimension number -> member number, fixed for the cell. */
    public Map<String, String> getMembers() {
        return members;
    }

    /** Floating dimension number -> the members its lines may take. */
    public Map<String, Set<String>> getFloatScopes() {
        return floatScopes;
    }

    /** The formula as the fetch service reads it: {"cube", "members", "floats"}. */
    public String toFetchDataString_Analy() {
        JSONObject json = new JSONObject(true);
        json.put("cube", cube);
        json.put("members", members);
        json.put("floats", floatScopes);
        return json.toJSONString();
    }

    public static VDataFormulaVo parse(String fetch) {
        JSONObject json = JSON.parseObject(fetch, com.alibaba.fastjson.parser.Feature.OrderedField);
        VDataFormulaVo vo = new VDataFormulaVo(json.getString("cube"));
        JSONObject members = json.getJSONObject("members");
        if (members != null) {
            members.forEach((k, v) -> vo.members.put(k, String.valueOf(v)));
        }
        JSONObject floats = json.getJSONObject("floats");
        if (floats != null) {
            floats.forEach((k, v) -> vo.floatScopes.put(k, new LinkedHashSet<>(((com.alibaba.fastjson.JSONArray) v).toJavaList(String.class))));
        }
        return vo;
    }
}
