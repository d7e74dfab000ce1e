// Stand-in for the host platform's query service (kd.bos): flattened rows from the data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import standin.RowQuery;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return toCollection(entityName, selectFields, RowQuery.query(entityName, selectFields, filters, orderBys, 0, top));
    }

    /**
     * This stub ignores algoKey, as do the other algoKey overloads below; the platform passes it
     * on with the query.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        if (selectFields != null && selectFields.trim().toLowerCase().matches("count\\(\\s*(1|\\*|id)\\s*\\)")) {
            // an aggregate count gives one row, also when nothing matches
            return countRow(selectFields.trim(), RowQuery.count(entityName, filters));
        }
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return RowQuery.count(entityName, filters) > 0;
    }

    public static boolean exists(String entityName, Object pk) {
        return standin.DataStore.get().row(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : RowQuery.query(entityName, "id", filters, orderBys, 0, top)) {
            if (!ids.contains(r.get("id"))) {
                ids.add(r.get("id"));
            }
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<String> names = new ArrayList<>();
        RowQuery.parseSelect(entityName, selectFields).forEach(s -> names.add(s[1]));
        return DataSet.of(RowQuery.query(entityName, selectFields, filters, orderBys, 0, top), names.toArray(new String[0]));
    }

    private static DynamicObject countRow(String name, int count) {
        DynamicObjectType type = new DynamicObjectType("count");
        type.addProperty(new DynamicSimpleProperty(name, Integer.class, null));
        DynamicObject row = new DynamicObject(type);
        row.set(name, count);
        return row;
    }

    /** Query rows as plain objects of a type named after the entity, one property per selected name. */
    static DynamicObjectCollection toCollection(String entityName, String selectFields, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String[] s : RowQuery.parseSelect(entityName, selectFields)) {
            Object sample = null;
            for (Map<String, Object> r : rows) {
                if ((sample = r.get(s[1])) != null) {
                    break;
                }
            }
            // Each property's type is taken from the column's first non-null value, or Object when
            // every value is null, not from the entity's field metadata as on the platform.
            type.addProperty(new DynamicSimpleProperty(s[1], sample == null ? Object.class : sample.getClass(), null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            o.getValues().putAll(r);
            out.add(o);
        }
        return out;
    }
}
