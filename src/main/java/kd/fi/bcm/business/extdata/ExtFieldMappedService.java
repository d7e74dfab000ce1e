package kd.fi.bcm.business.extdata;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The storage columns of the dimensions and extended fields of a model's extended data: a dimension is stored
 * in its fieldmapped column (its lower-case number when it has none), an extended field in its fieldmapped
 * column (bcm_structofextend).
 */
public class ExtFieldMappedService {

    private final long modelId;
    private final String extGroup;

    public ExtFieldMappedService(long modelId, String extGroup) {
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    public String getExtGroup() {
        return extGroup;
    }

    /** Dimension number to storage column, for the given numbers that are dimensions of the model. */
    public Map<String, String> getDimsFieldMapped(String[] dims) {
        Map<String, String> mapped = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "in", dims);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter[]{filter})) {
            String column = dim.getString("fieldmapped");
            mapped.put(dim.getString("number"), column == null || column.isEmpty()
                    ? dim.getString("number").toLowerCase(Locale.ENGLISH) : column);
        }
        return mapped;
    }

    /** Extended field number to storage column, for the given numbers that are extended fields of the model. */
    public Map<String, String> getColsFieldMapped(String[] cols) {
        Map<String, String> mapped = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "in", cols);
        for (DynamicObject field : QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped",
                new QFilter[]{filter})) {
            String column = field.getString("fieldmapped");
            if (column != null && !column.isEmpty()) {
                mapped.put(field.getString("number"), column);
            }
        }
        return mapped;
    }
}
