package kd.fi.bcm.business.util.dynamicobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Reads one field of many rows.
 */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /**
     * The ids a reference field of the rows points to (a referenced object's id, or the stored
     * id), in row order.
     */
    public static Long[] getFieldPKArray(Iterable<DynamicObject> rows, String field) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                ids.add(Long.parseLong(String.valueOf(((DynamicObject) value).getPkValue())));
            } else if (value != null) {
                ids.add(row.getLong(field));
            }
        }
        return ids.toArray(new Long[0]);
    }

    public static Long[] getFieldPKArray(DynamicObject[] rows, String field) {
        return getFieldPKArray(Arrays.asList(rows), field);
    }

    /**
     * The distinct values of the field over the rows.
     */
    public static Set<Object> getFieldSet(Iterable<DynamicObject> rows, String field) {
        return getFieldSet(rows, row -> row.get(field));
    }

    public static <T> Set<T> getFieldSet(Iterable<DynamicObject> rows, Function<DynamicObject, T> getter) {
        Set<T> values = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            values.add(getter.apply(row));
        }
        return values;
    }

    /** The ids the field of the rows holds (see getFieldPKArray), as a list. */
    public static List<Long> getPKList(Iterable<DynamicObject> rows, String field) {
        return new ArrayList<>(Arrays.asList(getFieldPKArray(rows, field)));
    }

    /** The values of the long field of the rows, in the rows' order. */
    public static List<Long> getLongFieldList(List<DynamicObject> rows, String field) {
        List<Long> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            result.add(row.getLong(field));
        }
        return result;
    }

    /** The ids of the rows (or of the objects they are). */
    public static Long[] getPKArray(Iterable<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            if (row != null && row.getPkValue() != null) {
                ids.add(Long.parseLong(String.valueOf(row.getPkValue())));
            }
        }
        return ids.toArray(new Long[0]);
    }

    public static Long[] getPKArray(DynamicObject[] rows) {
        return getPKArray(Arrays.asList(rows));
    }

    /** The ids of the rows chosen in a list picker. */
    public static List<Long> getMultiF7DyIds(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                if (row.getPrimaryKeyValue() != null) {
                    ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
                }
            }
        }
        return ids;
    }

    /** The rows of the collection as a list of their own, to sort or filter without touching the collection. */
    public static List<DynamicObject> getDynamicObjects(Iterable<DynamicObject> rows) {
        List<DynamicObject> list = new ArrayList<>(16);
        if (rows != null) {
            rows.forEach(list::add);
        }
        return list;
    }
}
