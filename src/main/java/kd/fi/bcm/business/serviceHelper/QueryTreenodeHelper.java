package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The nodes of a dimension's member tree as plain maps (id, parent, number, copyfrom, all as
 * text), and the nodes below a node or copied from it.
 */
public final class QueryTreenodeHelper {

    private QueryTreenodeHelper() {
    }

    /**
     * Every member of the dimension in the model (rows of the member tree entity) as a map of id,
     * parent, number and copyfrom.
     */
    public static List<Map<String, String>> getallnode(String entityName, String dimensionId, String modelId) {
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        filter.and(new QFilter("dimension", "=", Long.parseLong(dimensionId)));
        List<Map<String, String>> nodes = new ArrayList<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,parent,number,copyfrom", new QFilter[]{filter})) {
            Map<String, String> node = new HashMap<>(8);
            node.put("id", row.getString("id"));
            node.put("parent", String.valueOf(row.getLong("parent")));
            node.put("number", row.getString("number"));
            node.put("copyfrom", String.valueOf(row.getLong("copyfrom")));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * getallnode by the members' id.
     */
    public static Map<String, Map<String, String>> getallnodeAndCopy(String entityName, String dimensionId, String modelId) {
        Map<String, Map<String, String>> nodes = new LinkedHashMap<>(64);
        for (Map<String, String> node : getallnode(entityName, dimensionId, modelId)) {
            nodes.put(node.get("id"), node);
        }
        return nodes;
    }

    /**
     * The node and every node below it (by parent), added to found, which is handed back.
     */
    public static Set<String> queryAllChildNodeSet(String nodeId, Collection<Map<String, String>> nodes, Set<String> found) {
        if (!found.add(nodeId)) {
            return found;
        }
        for (Map<String, String> node : nodes) {
            if (nodeId.equals(node.get("parent"))) {
                queryAllChildNodeSet(node.get("id"), nodes, found);
            }
        }
        return found;
    }

    /**
     * The node and every node copied from it (copyfrom), and from those in turn, added to found,
     * which is handed back.
     */
    public static Set<String> queryChildNodeCopy(String nodeId, Map<String, Map<String, String>> nodes, Set<String> found) {
        if (!found.add(nodeId)) {
            return found;
        }
        for (Map<String, String> node : nodes.values()) {
            if (nodeId.equals(node.get("copyfrom"))) {
                queryChildNodeCopy(node.get("id"), nodes, found);
            }
        }
        return found;
    }
}
