// Stand-in for the host platform's business data service (kd.bos): full objects loaded from the data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Entities;
import standin.RowQuery;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Entities.newObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Entities.load(entityName, pk);
    }

    /**
     * selectProperties is ignored here and the whole object is loaded, whereas the platform loads
     * only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Entities.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return Entities.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return load(entityName, selectProperties, filters, orderBy, 0, top);
    }

    /** Rows start..start+limit-1 of the ordered matches. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int start,
            int limit) {
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : RowQuery.match(entityName, filters, orderBy, start, limit)) {
            list.add(Entities.toObject(DataStore.get().entityType(entityName), row, null));
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Entities.save((DynamicObject) o);
        }
        return dataEntities;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.get().remove(type.getName(), pk);
        }
    }

    /**
     * This and the other FromCache methods read the data store directly with no cache, so they
     * always see the latest saved row, whereas the platform's cached variants may return a cached
     * copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return Entities.load(type.getName(), pk);
    }

    /** The objects with the given ids, in the order of the ids (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Entities.load(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(load(entityName, selectProperties, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return byId(load(entityName, selectProperties, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(load(entityName, null, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(load(pks, DataStore.get().entityType(entityName)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Entities.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Entities.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
