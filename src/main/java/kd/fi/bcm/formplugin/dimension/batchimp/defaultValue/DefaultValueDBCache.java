/*
 * Loads every default value of one model into a map keyed by number, with the id, number and name
 * fields read. The batch import looks rows up in that map instead of querying for each one.
 * Instances are built only through the static getter, which caches one per model key on the
 * thread.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.defaultValue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The dimension default values (bcm_dimdefaultvalue) of a model by number, loaded once per import
 * thread for the default-value batch import.
 */
public class DefaultValueDBCache {

    /**
     * Keyed by number. If two stored values share a number, the one loaded last wins.
     */
    private final Map<String, DynamicObject> defaultValues = new HashMap<>(16);

    private DefaultValueDBCache(long modelId) {
        for (DynamicObject value : BusinessDataServiceHelper.load("bcm_dimdefaultvalue", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            defaultValues.put(value.getString("number"), value);
        }
    }

    public static DefaultValueDBCache getDBBatchCacheOfDefaultValue(long modelId) {
        // The model id is part of the key, so imports of different models on the same thread get
        // separate maps.
        return ThreadCache.get("DefaultValueDBCache_" + modelId, () -> new DefaultValueDBCache(modelId));
    }

    public Map<String, DynamicObject> getDefaultValuesCache() {
        // The live map is returned, not a copy, so any change a caller makes is seen by every
        // later caller on the thread.
        return defaultValues;
    }
}
