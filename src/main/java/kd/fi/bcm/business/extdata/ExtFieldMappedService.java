package kd.fi.bcm.business.extdata;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The storage columns of the dimensions and extended fields of a model's extended data: a dimension is stored
 * in the column of its lower-case number, an extended field in its fieldmapped column (bcm_structofextend).
 */
public class ExtFieldMappedService {

    /** The column of the org a row is stored under (the ledger's storage org). */
    private static final String ORG = "org";

    private final long modelId;
    private final String extGroup;

    public ExtFieldMappedService(long modelId, String extGroup) {
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    public String getExtGroup() {
        return extGroup;
    }

    /**
     * Dimension number to storage column, for the given numbers that are dimensions of the model (in any case, as the
     * ledger's column signs give them) or the table's storage org column ("org"). A dimension's column is its lower-case
     * number, by which the ledger's queries filter the rows.
     */
    public Map<String, String> getDimsFieldMapped(String[] dims) {
        Set<String> columns = new HashSet<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            columns.add(dim.getString("number").toLowerCase(Locale.ENGLISH));
        }
        Map<String, String> mapped = new LinkedHashMap<>(16);
        columns.add(ORG);
        for (String dim : dims) {
            String column = dim.toLowerCase(Locale.ENGLISH);
            if (columns.contains(column)) {
                mapped.put(dim, column);
            }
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
