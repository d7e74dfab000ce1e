package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of one model (optionally seen from one template), in their sequence, looked up
 * by number, id or mapped field.
 */
public class SchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DIM_FIELDS = "id,number,name,membermodel,fieldmapped,shortnumber,dseq,issysdimension";

    private final long modelId;

    private final long templateId;

    private final String modelNumber;

    private final Map<String, Dimension> numberMap = new LinkedHashMap<>(16);

    public SchemeContext(long modelId) {
        this(modelId, 0L);
    }

    public SchemeContext(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId == null ? 0L : templateId;
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        this.modelNumber = model == null ? null : model.getString("number");
        for (DynamicObject dy : QueryServiceHelper.query("bcm_dimension", DIM_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            numberMap.put(dy.getString("number"), new Dimension(dy));
        }
    }

    public static SchemeContext getInstance(long modelId) {
        return new SchemeContext(modelId);
    }

    /**
     * One context per model for the current thread.
     */
    public static SchemeContext getInstanceThreadCahce(long modelId) {
        return ThreadCache.get("bcm_schemecontext_" + modelId, () -> new SchemeContext(modelId));
    }

    public long getModel() {
        return modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public long getTemplateId() {
        return templateId;
    }

    /**
     * The dimension with the number; a number in other case (as page signs write it) finds it too.
     */
    public Dimension getDimensionByNumber(String number) {
        Dimension dim = numberMap.get(number);
        if (dim == null && number != null) {
            for (Dimension d : numberMap.values()) {
                if (d.getNumber().equalsIgnoreCase(number)) {
                    return d;
                }
            }
        }
        return dim;
    }

    public Dimension getDimensionById(long dimId) {
        for (Dimension dim : numberMap.values()) {
            if (dim.getId() == dimId) {
                return dim;
            }
        }
        return null;
    }

    /**
     * The dimension whose members fill the field, null if none.
     */
    public Dimension getDimensionByField(String field) {
        for (Dimension dim : numberMap.values()) {
            if (field != null && field.equalsIgnoreCase(dim.getFieldmapped())) {
                return dim;
            }
        }
        return null;
    }

    public Dimension getDimensionByShortNum(String shortNumber) {
        for (Dimension dim : numberMap.values()) {
            if (shortNumber != null && shortNumber.equals(dim.getShortnum())) {
                return dim;
            }
        }
        return null;
    }

    /**
     * Dimension number to dimension.
     */
    public Map<String, Dimension> getNumberMap() {
        return numberMap;
    }

    public List<Dimension> getDimensions() {
        return new ArrayList<>(numberMap.values());
    }

    /**
     * Dimension id to dimension.
     */
    public Map<Long, Dimension> getDimensionMap() {
        Map<Long, Dimension> map = new LinkedHashMap<>(numberMap.size());
        numberMap.values().forEach(dim -> map.put(dim.getId(), dim));
        return map;
    }

    /**
     * Mapped field of each dimension to the dimension id.
     */
    public Map<String, Long> getFieldMap() {
        Map<String, Long> map = new LinkedHashMap<>(numberMap.size());
        numberMap.values().forEach(dim -> map.put(dim.getFieldmapped(), dim.getId()));
        return map;
    }

    /**
     * Drops the dimensions matching the filter from this context.
     */
    public void removeIf(Predicate<Dimension> filter) {
        numberMap.values().removeIf(filter);
    }
}
