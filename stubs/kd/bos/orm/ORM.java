// Stand-in for the host platform's ORM (kd.bos): counts, pages and queries over the data store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.DataStore;
import standin.Entities;
import standin.RowQuery;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return RowQuery.count(entityName, filters);
    }

    /** Distinct values of the field among the matching rows. */
    public int count(String algoKey, String entityName, String field, QFilter[] filters) {
        Set<Object> values = new HashSet<>();
        RowQuery.query(entityName, field, filters, null, 0, -1).forEach(r -> values.add(r.get(field)));
        return values.size();
    }

    /** Rows start..start+limit-1 of the data set as plain objects keyed by column name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectType type = new DynamicObjectType("");
        for (Field f : ds.getRowMeta().getFields()) {
            type.addProperty(new DynamicSimpleProperty(f.getName(),
                    f.getDataType().getJavaType(), null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        int i = 0;
        while (ds.hasNext()) {
            Row r = ds.next();
            if (i++ < start || limit > 0 && out.size() >= limit) {
                continue;
            }
            DynamicObject o = new DynamicObject(type);
            for (int c = 0; c < ds.getRowMeta().getFieldCount(); c++) {
                o.getValues().put(ds.getRowMeta().getField(c).getName(), r.get(c));
            }
            out.add(o);
        }
        return out;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top);
    }

    /** Rows from..from+length-1 of the ordered result (length <= 0: all from there). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int from, int length) {
        List<String> names = new ArrayList<>();
        RowQuery.parseSelect(entityName, selectFields).forEach(s -> names.add(s[1]));
        return DataSet.of(RowQuery.query(entityName, selectFields, filters, orderBys, from, length), names.toArray(new String[0]));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    /** The SQL of the query on the embedded database's tables (see standin.SqlMirror); start and limit are left to the caller. */
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        Object[] q = standin.SqlMirror.querySql(entityName, selectFields, filters, orderBys);
        return new SqlTreeNode((String) q[0], (Object[]) q[1]);
    }

    public MainEntityType getDataEntityType(String entityName) {
        return DataStore.get().entityType(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Entities.newObject(entityName);
    }

    public long genLongId(String entityName) {
        return DataStore.get().newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.get().newId();
        }
        return ids;
    }
}
