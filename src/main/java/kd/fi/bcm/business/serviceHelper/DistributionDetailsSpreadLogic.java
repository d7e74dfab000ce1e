package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Expands a chosen node of a model's tree (members, custom property values) and its scope into
 * the nodes it covers, the tree being read through the entity's parent field.
 */
public class DistributionDetailsSpreadLogic {

    /**
     * The ids of the rows of entity (of the model) that the node id with its scope (RangeEnum
     * value) covers; parentField names the field that holds each row's parent.
     */
    public Set<Long> chooseMethodByRange(String entity, int range, Long id, String modelId, String parentField, DetailTypeEnum type) {
        Map<Long, Long> parentMap = new HashMap<>(64);
        Map<Long, List<Long>> childrenMap = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + parentField + ".id",
                new QFilter[]{new QFilter("model", "=", Long.parseLong(modelId))}, "dseq")) {
            long rowId = row.getLong("id");
            long parentId = row.getLong(parentField + ".id");
            parentMap.put(rowId, parentId);
            childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(rowId);
        }
        Set<Long> result = new LinkedHashSet<>(16);
        if (!parentMap.containsKey(id)) {
            return result;
        }
        RangeEnum scope = RangeEnum.getRangeByVal(range);
        List<Long> children = childrenMap.getOrDefault(id, new ArrayList<>(0));
        switch (scope == null ? RangeEnum.VALUE_10 : scope) {
            case VALUE_20:
                result.addAll(children);
                break;
            case VALUE_30:
                result.add(id);
                result.addAll(children);
                break;
            case VALUE_40:
                addDescendants(id, childrenMap, result);
                break;
            case VALUE_50:
                result.add(id);
                addDescendants(id, childrenMap, result);
                break;
            case VALUE_60:
                for (Long sibling : childrenMap.getOrDefault(parentMap.get(id), new ArrayList<>(0))) {
                    if (!sibling.equals(id)) {
                        result.add(sibling);
                    }
                }
                break;
            case VALUE_90:
            case VALUE_110:
                // the leaves of the subtree (90) or its nodes with children (110)
                Set<Long> subTree = new LinkedHashSet<>(16);
                subTree.add(id);
                addDescendants(id, childrenMap, subTree);
                for (Long node : subTree) {
                    if (childrenMap.containsKey(node) != (scope == RangeEnum.VALUE_90)) {
                        result.add(node);
                    }
                }
                break;
            default:
                result.add(id);
                break;
        }
        return result;
    }

    private static void addDescendants(Long id, Map<Long, List<Long>> childrenMap, Set<Long> result) {
        for (Long child : childrenMap.getOrDefault(id, new ArrayList<>(0))) {
            if (result.add(child)) {
                addDescendants(child, childrenMap, result);
            }
        }
    }
}
