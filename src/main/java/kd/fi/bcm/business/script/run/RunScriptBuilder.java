package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import standin.DataStore;

/**
 * Builds and runs a calculation script on the cube of a model. A script is a list of
 * expressions "V[dim@member,...]=V[dim@member,...]" (the cells at the left members take the
 * values of the cells at the right members, the other dimensions kept) or
 * "V[dim@member,...]=null" (the cells at the left members are emptied), all limited to the
 * dimension scopes added (dimension -> the members allowed). A script without expressions
 * empties every cell of the scope. With a source set, copied cells record it as their source
 * measure (FSOURCE).
 */
public class RunScriptBuilder {

    private static final String NULL = "null";

    private static final String SOURCE_MEASURE = "FSOURCE";

    private final String modelNumber;

    private final Map<String, Set<String>> scopes = new LinkedHashMap<>(8);

    private final List<String> expressions = new ArrayList<>(8);

    private final StringBuilder current = new StringBuilder();

    private OlapSourceEnum sourceEnum;

    public RunScriptBuilder(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    /** Limits the script to these members of the dimension (added to those already allowed). */
    public void addDimensionScope(String dimNumber, String[] members) {
        scopes.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members));
    }

    /** The text of a cell reference: V[dim@member,...]. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String parseV(PairList pairs) {
        StringBuilder sb = new StringBuilder("V[");
        List<Pair> list = pairs.toList();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i).p1).append('@').append(list.get(i).p2);
        }
        return sb.append(']').toString();
    }

    @SuppressWarnings("rawtypes")
    public void appendV(PairList pairs) {
        current.append(parseV(pairs));
    }

    /** Starts a new expression of a batch with the cell reference. */
    @SuppressWarnings("rawtypes")
    public void appendOneV(PairList pairs) {
        flush();
        appendV(pairs);
    }

    public void appendEqualSign() {
        current.append('=');
    }

    public void appendStr(String str) {
        current.append(str == null ? NULL : str);
    }

    public void appendOneStr(String str) {
        appendStr(str);
    }

    public void endRunExpress() {
        flush();
    }

    public void endBatchRunExpress() {
        flush();
    }

    public void runScript() {
        runScript(false);
    }

    /** Runs the script on the cube (synchronously in either case). */
    public void runScript(boolean async) {
        flush();
        if (expressions.isEmpty()) {
            clear(new HashMap<>(0));
            return;
        }
        for (String expression : expressions) {
            int eq = expression.indexOf("]=");
            Map<String, String> left = members(expression.substring(0, eq + 1));
            String right = expression.substring(eq + 2);
            if (NULL.equals(right)) {
                clear(left);
            } else {
                copy(left, members(right));
            }
        }
    }

    public String getScript() {
        flush();
        return String.join(";", expressions);
    }

    private void flush() {
        if (current.length() > 0) {
            expressions.add(current.toString());
            current.setLength(0);
        }
    }

    private static Map<String, String> members(String ref) {
        Map<String, String> members = new LinkedHashMap<>(8);
        String body = ref.trim();
        body = body.substring(body.indexOf('[') + 1, body.lastIndexOf(']'));
        if (body.isEmpty()) {
            return members;
        }
        for (String pair : body.split(",")) {
            int at = pair.indexOf('@');
            members.put(pair.substring(0, at).trim(), pair.substring(at + 1).trim());
        }
        return members;
    }

    /** The cells of the cube in the scope and at the members. */
    private List<Map<String, Object>> cells(Map<String, String> at) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> cell : DataStore.get().rows(OlapCube.ENTITY)) {
            if (!String.valueOf(cell.get("cube")).equalsIgnoreCase(modelNumber)) {
                continue;
            }
            boolean ok = true;
            for (Map.Entry<String, Set<String>> scope : scopes.entrySet()) {
                if (at.containsKey(scope.getKey())) {
                    continue;
                }
                Object v = cell.get(scope.getKey());
                if (v == null || !scope.getValue().contains(v.toString())) {
                    ok = false;
                    break;
                }
            }
            for (Map.Entry<String, String> e : at.entrySet()) {
                Object v = cell.get(e.getKey());
                if (!ok || v == null || !v.toString().equals(e.getValue())) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                result.add(cell);
            }
        }
        return result;
    }

    private void clear(Map<String, String> at) {
        for (Map<String, Object> cell : cells(at)) {
            DataStore.get().remove(OlapCube.ENTITY, cell.get("id"));
        }
    }

    private void copy(Map<String, String> target, Map<String, String> source) {
        for (Map<String, Object> cell : cells(source)) {
            Map<String, String> members = new LinkedHashMap<>(16);
            Map<String, Object> measures = new LinkedHashMap<>(4);
            cell.forEach((k, v) -> {
                if ("id".equals(k) || "cube".equals(k)) {
                    return;
                }
                if (k.startsWith("F") && k.equals(k.toUpperCase())) {
                    measures.put(k, v);
                } else if (v != null) {
                    members.put(k, v.toString());
                }
            });
            members.putAll(target);
            measures.forEach((measure, value) -> OlapCube.write(modelNumber, members, measure, value));
            if (sourceEnum != null) {
                OlapCube.write(modelNumber, members, SOURCE_MEASURE, sourceEnum.getType());
            }
        }
    }
}
