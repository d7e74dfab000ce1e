package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

/**
 * A member per dimension (dimension number to member number) of one data cell of a model; its
 * combine string names the cell the same way whatever order the members were put in.
 */
public class DimensionCombination {

    private final long modelId;

    private final Map<String, String> members = new HashMap<>(16);

    public DimensionCombination(long modelId) {
        this.modelId = modelId;
    }

    public void putAll(Map<String, String> dimMembers) {
        members.putAll(dimMembers);
    }

    public Set<String> keySet() {
        return members.keySet();
    }

    /**
     * "dimension:member" pairs joined by "|", in the model's dimension order (dimensions not of
     * the model last, by number).
     */
    public String getDimensionCombineStr() {
        List<String> order = new ArrayList<>(DimensionServiceHelper.getDimensionNumListByModel(modelId));
        members.keySet().stream().filter(dim -> !order.contains(dim)).sorted().forEach(order::add);
        List<String> parts = new ArrayList<>(members.size());
        for (String dim : order) {
            if (members.containsKey(dim)) {
                parts.add(dim + ":" + members.get(dim));
            }
        }
        return String.join("|", parts);
    }
}
