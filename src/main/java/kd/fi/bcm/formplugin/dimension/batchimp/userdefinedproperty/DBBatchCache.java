/*
 * Keeps one process-wide cache of the user-defined property values (bcm_definedpropertyvalue) for
 * a model and dimension, keyed first by property number and then by value number. The first call
 * to getDBBatchCacheSingleInstance loads the rows and builds the instance. Later calls return that
 * same instance whatever ids they pass, until clearDbCache drops both the map and the instance.
 * Batch saves push new or changed rows back in through onceBatchSaveUpdateNewInfo2Cache, so
 * lookups by number or name and getAllValues see them without a reload.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DBBatchCache {
    /**
     * Outer key is the property number and inner key is the value number; being static, it is
     * shared by every caller and is replaced only in initDBBatchCache.
     */
    private static Map<String, Map<String, DynamicObject>> propertyValuesByPropertyNumberCache;
    private static volatile DBBatchCache dbBatchCache;

    private DBBatchCache() {

    }

    /**
     * 获取成员缓存，属性下的编码和数据关系
     */
    public Map<String, Map<String, DynamicObject>> getPropertyValuesClassifyCache() {
        return propertyValuesByPropertyNumberCache;
    }

    /**
     * 获取缓存单例
     */
    public static DBBatchCache getDBBatchCacheSingleInstance(long modelId, long dimensionId) {
        // The unlocked check skips the lock once the instance exists, and the second check inside
        // the lock stops two threads from both loading.
        if (dbBatchCache == null) {
            synchronized (DBBatchCache.class) {
                if (dbBatchCache == null) {
                    initDBBatchCache(modelId, dimensionId);
                }
            }
        }
        return dbBatchCache;
    }

    public void onceBatchSaveUpdateNewInfo2Cache(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // This array overload reads the property number from "userdefinedkindnumber", while
            // the list overload and the initial load read "propertyid.number"; a row with an
            // already cached value number replaces the old entry.
            Map<String, DynamicObject> propertyValuesCache = propertyValuesByPropertyNumberCache.getOrDefault(dynamicObject.getString("userdefinedkindnumber"), new HashMap<>(16));
            propertyValuesCache.put(dynamicObject.getString("number"), dynamicObject);
            // The put back is required because getOrDefault hands back a new, unattached map when
            // the property is not cached yet.
            propertyValuesByPropertyNumberCache.put(dynamicObject.getString("userdefinedkindnumber"), propertyValuesCache);
        }
    }

    public void onceBatchSaveUpdateNewInfo2Cache(List<DynamicObject> dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, DynamicObject> propertyValuesCache = propertyValuesByPropertyNumberCache.getOrDefault(dynamicObject.getString("propertyid.number"), new HashMap<>(16));
            propertyValuesCache.put(dynamicObject.getString("number"), dynamicObject);
            propertyValuesByPropertyNumberCache.put(dynamicObject.getString("propertyid.number"), propertyValuesCache);
        }
    }

    /**
     * 获取值的缓存，通过属性编码
     *
     * @param propertyIDbyNumber 属性编码
     * @param number 值编码
     */
    public DynamicObject getPropertyValue(String propertyIDbyNumber, String number) {
        // An unknown property gives an empty map, so the result is null rather than an exception.
        Map<String, DynamicObject> propertyValuesCache = propertyValuesByPropertyNumberCache.getOrDefault(propertyIDbyNumber, new HashMap<>(16));

        return propertyValuesCache.get(number);
    }

    public DynamicObject getPropertyValueByName(String propertyIDbyNumber, String name) {
        Map<String, DynamicObject> propertyValuesCache = propertyValuesByPropertyNumberCache.getOrDefault(propertyIDbyNumber, new HashMap<>(16));
        // Linear scan over one property's values; if two values share a name, which one is
        // returned depends on HashMap iteration order.
        if (propertyValuesCache.size() > 0) {
            for (Map.Entry<String, DynamicObject> entry : propertyValuesCache.entrySet()) {
                if (name.equals(entry.getValue().getString("name"))) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public DynamicObject[] getAllValues() {
        List<DynamicObject> allValues = new ArrayList<>(10);
        Collection<Map<String, DynamicObject>> values = propertyValuesByPropertyNumberCache.values();
        for (Map<String, DynamicObject> value : values) {
            allValues.addAll(value.values());
        }
        // The order follows HashMap iteration, not dseq.
        return allValues.toArray(new DynamicObject[0]);
    }

    public void clearDbCache() {
        propertyValuesByPropertyNumberCache.clear();
        // Clearing the instance makes the next getDBBatchCacheSingleInstance call reload from the
        // database, possibly for another model and dimension.
        dbBatchCache = null;
    }


    /**
     * 初始化成员缓存
     */
    private static void initDBBatchCache(long modelId, long dimensionId) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        QFilter dimensionQf = new QFilter("dimension.id", "=", dimensionId);
        DynamicObject[] propertyValues = BusinessDataServiceHelper.load("bcm_definedpropertyvalue",
                "id,propertyid,propertyid.number,number,name,longnumber,parentid,level,dseq", new QFilter[]{modelQf, dimensionQf});
        propertyValuesByPropertyNumberCache = new HashMap<>(128);
        for (DynamicObject propertyValue : propertyValues) {
            Map<String, DynamicObject> propertyValuesCache = propertyValuesByPropertyNumberCache.getOrDefault(propertyValue.getString("propertyid.number"), new HashMap<>(16));
            propertyValuesCache.put(propertyValue.getString("number"), propertyValue);
            propertyValuesByPropertyNumberCache.put(propertyValue.getString("propertyid.number"), propertyValuesCache);
        }
        // The instance is published only after the map is filled, so a caller that sees a non-null
        // instance also finds the loaded data.
        dbBatchCache = new DBBatchCache();
    }


}
