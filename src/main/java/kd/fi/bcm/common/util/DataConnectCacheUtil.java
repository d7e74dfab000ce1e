/*
 * Keeps external data source connections by number in a map shared by all callers. cacheDataSource
 * puts one, replacing any already under that number; getDataSource reads it, null when absent;
 * removeDataSource drops it.
 */
package kd.fi.bcm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * The connections of the models' external data sources, kept by number.
 */
public class DataConnectCacheUtil {

    /**
     * ConcurrentHashMap lets threads use it at once, but a null number or model makes it throw.
     */
    private static final Map<String, DatasourceModel> SOURCES = new ConcurrentHashMap<>();

    private DataConnectCacheUtil() {
    }

    public static void cacheDataSource(String number, DatasourceModel model) {
        SOURCES.put(number, model);
    }

    public static DatasourceModel getDataSource(String number) {
        return SOURCES.get(number);
    }

    public static void removeDataSource(String number) {
        SOURCES.remove(number);
    }

    /**
     * Refuses a data source that is not named.
     */
    public static void checkDataSource(String number) {
        if (number == null || number.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("数据源不能为空。", "DataConnectCacheUtil_0", "fi-bcm-common"));
        }
    }
}
