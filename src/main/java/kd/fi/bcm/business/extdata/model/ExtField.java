/*
 * Keeps a snapshot of one extended-field row: fixed values are read once in the constructor, and
 * the row's other plain property values go into a map that get reads by property name.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * An extended field (a leaf of bcm_structofextend): its number, name, data type and the column it is stored in.
 */
public class ExtField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String dataType;
    private final String mapped;
    private final long enumItemId;
    private final Map<String, Object> properties = new HashMap<>(16);

    public ExtField(DynamicObject field) {
        this.id = field.getLong("id");
        this.number = field.getString("number");
        this.name = field.getString("name");
        this.dataType = field.getString("datatype");
        this.mapped = field.getString("fieldmapped");
        Object enumItem = field.get("enumitem");
        // enumitem may be a loaded reference or a raw id; null gives 0.
        this.enumItemId = enumItem instanceof DynamicObject ? ((DynamicObject) enumItem).getLong("id")
                : enumItem == null ? 0L : Long.parseLong(enumItem.toString());
        for (IDataEntityProperty p : field.getDataEntityType().getProperties()) {
            Object value = field.get(p.getName());
            // Nested references are skipped, and so are nulls, because null is not an instance of
            // either type; get therefore returns null for them.
            if (!(value instanceof DynamicObject) && value instanceof Serializable) {
                properties.put(p.getName(), value);
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    /** The storage column of the field, e.g. "numext1" (numbers) or "textext1" (texts). */
    public String getMapped() {
        // Returns "" instead of null, so callers can compare or build column names without a null
        // check.
        return mapped == null ? "" : mapped;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public Object get(String property) {
        return properties.get(property);
    }
}
