// Stand-in for the parsed fetch formula of an analysis area (the application's analysis formula engine is not in this
// tree): the cube, the members fixed for the cell and, for a floating line, the members each floating field may take.
// It also stands for the V-data fetch formulas (V_DATA, VS_DATA) of the V-data formula wizard (below).
package kd.fi.bcm.business.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;

public class VDataFormulaVo {

    private final String cube;

    private final Map<String, String> members = new LinkedHashMap<>(8);

    private final Map<String, Set<String>> floatScopes = new LinkedHashMap<>(4);

    public VDataFormulaVo(String cube) {
        this.cube = cube;
    }

    // The V-data fetch formula of a report cell (V_DATA: one value; VS_DATA: rows), as the V-data formula wizard
    // composes it: the kind of source, its model and extension (data set, integration object, EPM model), the
    // fields returned, the default condition, whether rows are summed, and its condition columns.

    /** The default condition of a formula that leaves the dimensions it does not name open. */
    public static final String DEFAULT_CON_NONE = "None";

    /** The default condition of a formula whose unnamed dimensions take the report cell's members. */
    public static final String DEFAULT_CON_CELL = "Cell";

    private VDataTypeEnum type;

    private String extNum;

    private boolean singleFormula = true;

    private String defaultCon = DEFAULT_CON_NONE;

    private boolean agg;

    private final List<String> returnFields = new ArrayList<>(2);

    private final List<VDataRowVo> columnVos = new ArrayList<>(8);

    /** A V-data formula on the model (show number; for integration objects the object type, for EPM the data type). */
    public VDataFormulaVo(VDataTypeEnum type, String modelNum, String extNum,
            boolean singleFormula) {
        this(modelNum);
        this.type = type;
        this.extNum = extNum == null ? "" : extNum;
        this.singleFormula = singleFormula;
    }

    public VDataTypeEnum getType() {
        return type;
    }

    public String getModelNum() {
        return cube;
    }

    public String getExtNum() {
        return extNum;
    }

    public boolean isSingleFormula() {
        return singleFormula;
    }

    public String getDefaultCon() {
        return defaultCon;
    }

    public void setDefaultCon(String defaultCon) {
        this.defaultCon = defaultCon;
    }

    public boolean isAgg() {
        return agg;
    }

    public void setAgg(boolean agg) {
        this.agg = agg;
    }

    public List<String> getReturnFields() {
        return returnFields;
    }

    public List<VDataRowVo> getColumnVos() {
        return columnVos;
    }

    /**
     * The formula as a cell holds it: V_DATA (one value) or VS_DATA (rows) with, quoted, the kind, model, extension,
     * returned fields (joined by ","), default condition, "1"/"0" for summed rows, then one parameter a column
     * (VDataRowVo.toText), e.g. V_DATA("CM","M1","","","None","0","Entity|dim=A:10","Account|dim=A01:10").
     */
    public String toExcelFormula() {
        StringBuilder text = new StringBuilder(singleFormula ? "V_DATA(" : "VS_DATA(");
        List<String> params = new ArrayList<>(8);
        params.add(type.getType());
        params.add(cube == null ? "" : cube);
        params.add(extNum);
        params.add(String.join(",", returnFields));
        params.add(defaultCon);
        params.add(agg ? "1" : "0");
        columnVos.forEach(column -> params.add(column.toText()));
        for (int i = 0; i < params.size(); i++) {
            text.append(i == 0 ? "" : ",").append('"').append(params.get(i).replace("\"", "\"\"")).append('"');
        }
        return text.append(')').toString();
    }

    /**
     * The formula as the fetch (preview) service reads it: {"type", "model", "ext", "single", "returnFields",
     * "defaultCon", "agg", "columns": [{"node", "dim", "condition", "members": [{"number", "scope"}], "float",
     * "show"}]}.
     */
    public String toFetchDataString() {
        JSONObject json = new JSONObject(true);
        json.put("type", type.getType());
        json.put("model", cube);
        json.put("ext", extNum);
        json.put("single", singleFormula);
        json.put("returnFields", returnFields);
        json.put("defaultCon", defaultCon);
        json.put("agg", agg);
        com.alibaba.fastjson.JSONArray columns = new com.alibaba.fastjson.JSONArray();
        for (VDataRowVo column : columnVos) {
            JSONObject col = new JSONObject(true);
            col.put("node", column.getNodeId());
            col.put("dim", column.getDimNum());
            col.put("condition", column.getCondition());
            if (column instanceof VDataDimNodeVo && !((VDataDimNodeVo) column).getMultiF7Results().getList().isEmpty()) {
                com.alibaba.fastjson.JSONArray members = new com.alibaba.fastjson.JSONArray();
                ((VDataDimNodeVo) column).getMultiF7Results().getList().forEach(m -> {
                    JSONObject member = new JSONObject(true);
                    member.put("number", m.getNumber());
                    member.put("scope", m.getScope());
                    members.add(member);
                });
                col.put("members", members);
            }
            col.put("float", column.isFloat() ? column.getFloatMapping() : null);
            col.put("show", column.isShow());
            columns.add(col);
        }
        json.put("columns", columns);
        return json.toJSONString();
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
