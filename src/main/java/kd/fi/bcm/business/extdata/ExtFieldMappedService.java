package kd.fi.bcm.business.extdata;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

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
        Map<String, String> columns = new LinkedHashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            columns.put(dim.getString("number").toLowerCase(Locale.ENGLISH), dim.getString("number").toLowerCase(Locale.ENGLISH));
        }
        Map<String, String> mapped = new LinkedHashMap<>(16);
        columns.put(ORG, ORG);
        for (String dim : dims) {
            if (columns.containsKey(dim.toLowerCase(Locale.ENGLISH))) {
                mapped.put(dim, columns.get(dim.toLowerCase(Locale.ENGLISH)));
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
