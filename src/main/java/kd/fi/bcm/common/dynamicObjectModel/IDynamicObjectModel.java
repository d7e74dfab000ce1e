package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.LongUtil;

/**
 * One adjustment row read from the database, whatever form it was read in: its values by field
 * name, reference fields giving the referenced id.
 */
@FunctionalInterface
public interface IDynamicObjectModel {

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default long getLong(String field) {
        return LongUtil.toLong(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * The id of the referenced base data of the field (0 when none).
     */
    default long getBaseDataId(String field) {
        Object value = get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return LongUtil.toLong(value);
    }

    static IDynamicObjectModel of(DynamicObject row) {
        return field -> row.containsProperty(field) ? row.get(field) : null;
    }
}
