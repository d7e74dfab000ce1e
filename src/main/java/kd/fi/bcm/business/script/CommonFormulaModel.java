package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The arguments of a formula function read into conditions ("key=value", e.g. the template or the
 * extension model) and members ("Dimension.member").
 */
public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> conditions = new LinkedHashMap<>(8);

    private final Map<String, String> dims = new LinkedHashMap<>(8);

    public void putCondition(String key, String value) {
        conditions.put(key, value);
    }

    public void putDim(String dimNumber, String memberNumber) {
        dims.put(dimNumber, memberNumber);
    }

    /**
     * A condition's value: text, or the list of (field panel, operator, selected items) triples of
     * "extendsmdfieldvalue".
     */
    @SuppressWarnings("unchecked")
    public <T> T getCondition(String key) {
        return (T) conditions.get(key);
    }

    /** Sets or replaces a condition that is not plain text (see getCondition). */
    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    /** The conditions in their order. */
    public Map<String, Object> getConditions() {
        return conditions;
    }

    /** The members by dimension in their order. */
    public Map<String, String> getDims() {
        return dims;
    }

    /** The member number the formula names in the dimension, or null. */
    public String getDim(String dimNumber) {
        return dims.get(dimNumber);
    }

    /** The id of the member the formula names in the dimension of the model, or null. */
    public Long getDimId(String modelNumber, String dimNumber) {
        String member = dims.get(dimNumber);
        if (member == null) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }
}
