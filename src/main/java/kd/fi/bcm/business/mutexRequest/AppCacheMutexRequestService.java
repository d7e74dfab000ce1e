package kd.fi.bcm.business.mutexRequest;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

/**
 * Mutual exclusion of report pages over the application cache: the map kept under the isolation
 * key holds, for each locked key (a report's dimension combination), the page id that holds it.
 */
public class AppCacheMutexRequestService {

    private final IFormView view;

    private final String cacheKey;

    public AppCacheMutexRequestService(IFormView view, String cacheKey) {
        this.view = view;
        this.cacheKey = cacheKey;
    }

    private Map<String, String> getMutexMap() {
        @SuppressWarnings("unchecked")
        Map<String, String> map = AppCacheServiceHelper.get(cacheKey, Map.class);
        return map == null ? new HashMap<>(16) : new HashMap<>(map);
    }

    /**
     * Takes the key for this page; false when another page holds it.
     */
    public boolean requestMutex(String mutexKey) {
        synchronized (AppCacheMutexRequestService.class) {
            Map<String, String> map = getMutexMap();
            String owner = map.get(mutexKey);
            if (owner != null && !owner.equals(view.getPageId())) {
                return false;
            }
            map.put(mutexKey, view.getPageId());
            AppCacheServiceHelper.put(cacheKey, JSON.toJSONString(map));
            return true;
        }
    }

    /**
     * Frees the key; with onlyOwn, only when this page holds it.
     */
    public void releaseMutexLock(String mutexKey, boolean onlyOwn) {
        if (mutexKey == null) {
            return;
        }
        synchronized (AppCacheMutexRequestService.class) {
            Map<String, String> map = getMutexMap();
            String owner = map.get(mutexKey);
            if (owner == null || (onlyOwn && !owner.equals(view.getPageId()))) {
                return;
            }
            map.remove(mutexKey);
            AppCacheServiceHelper.put(cacheKey, JSON.toJSONString(map));
        }
    }
}
