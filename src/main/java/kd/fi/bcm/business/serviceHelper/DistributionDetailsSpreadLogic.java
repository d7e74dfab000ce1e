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
import kd.fi.bcm.business.scheme.DimensionScope;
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
        // a scope this tree has no rule for (merge nodes, 300) covers the node itself
        RangeEnum scope = RangeEnum.getRangeByVal(range);
        DimensionScope.expand(id, scope == null || scope == RangeEnum.VALUE_300 ? RangeEnum.VALUE_10 : scope, parentMap,
                childrenMap, node -> !childrenMap.containsKey(node), result);
        return result;
    }

    /**
     * The numbers of the members of the entity that the member (id) and its scope cover.
     */
    public Set<String> chooseMethodByRange(String entity, int range, Long id, String number, String modelId, String parentField) {
        Set<Long> ids = chooseMethodByRange(entity, range, id, modelId, parentField, (DetailTypeEnum) null);
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter[]{new QFilter("id", "in", ids)})) {
                numbers.add(row.getString("number"));
            }
        }
        return numbers;
    }
}
