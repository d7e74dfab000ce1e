package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values shared by all sessions of the application, kept in the host's distributed cache region
 * "bcm".
 */
public class AppCacheServiceHelper {

    public static final String MEASURE_CACHE_PREFIX = "bcm_olap_measures_";

    /** Prefix of the cached templates distributed in a model (kept by TemplateDistributionOrgUtil). */
    public static final String TEMPLATE_DISPENSE_PREFIX = "bcm_tpl_dispense_";

    private AppCacheServiceHelper() {
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm", new DistributeCacheHAPolicy());
    }

    public static String get(String key) {
        return getCache().get(key);
    }

    /**
     * A cached value kept as JSON text, read back as the type (null when absent).
     */
    public static <T> T get(String key, Class<T> type) {
        String value = getCache().get(key);
        if (value == null) {
            return null;
        }
        return type == String.class ? type.cast(value) : JSON.parseObject(value, type);
    }

    public static String getString(String key) {
        return getCache().get(key);
    }

    public static void put(String key, String value) {
        getCache().put(key, value);
    }

    public static void put(String key, String value, int timeoutSeconds) {
        getCache().put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        getCache().remove(key);
    }

    /**
     * Forgets every value of the application's region.
     */
    public static void clear() {
        getCache().clear();
    }

    /**
     * Forgets the cached measures of the model's cube (kept by OlapServiceHelper).
     */
    public static void clearMeasureCache(String modelNumber) {
        remove(MEASURE_CACHE_PREFIX + modelNumber);
    }

    /**
     * Forgets the cached template distribution of the model (after distributions or the
     * organisation tree changed).
     */
    public static void removeTemplateDispenseCache(String modelNumber) {
        remove(TEMPLATE_DISPENSE_PREFIX + modelNumber);
    }
}
