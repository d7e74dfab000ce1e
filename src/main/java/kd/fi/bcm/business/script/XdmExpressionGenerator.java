package kd.fi.bcm.business.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.fi.bcm.common.Tuple;

/**
 * Writes an XDM reference back from its model, as ChkFormulaServiceHelper.parseXdmFormulaModel reads it:
 * the conditions ("key=value"; a list of triples as a JSON array of [field panel, operator, selected
 * items]) and then the members ("Dimension.member"), separated by commas.
 */
public class XdmExpressionGenerator {

    private XdmExpressionGenerator() {
    }

    public static String generateFormulaFunction(CommonFormulaModel model) {
        List<String> args = new ArrayList<>(8);
        for (Map.Entry<String, Object> condition : model.getConditions().entrySet()) {
            Object value = condition.getValue();
            if (value instanceof List) {
                JSONArray triples = new JSONArray();
                for (Object o : (List<?>) value) {
                    Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) o;
                    JSONArray triple = new JSONArray();
                    triple.add(t.p1);
                    triple.add(t.p2);
                    triple.add(t.p3 == null ? null : JSON.parse(t.p3.toString()));
                    triples.add(triple);
                }
                args.add(condition.getKey() + "=" + triples.toJSONString());
            } else {
                args.add(condition.getKey() + "=" + (value == null ? "" : value));
            }
        }
        model.getDims().forEach((dim, member) -> args.add(dim + "." + member));
        return "XDM(" + String.join(",", args) + ")";
    }
}
