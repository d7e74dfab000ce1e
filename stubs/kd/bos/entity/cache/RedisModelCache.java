// Stand-in for the host platform's page model cache (kd.bos): the page's data object kept by page id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {
    private static final Map<String, DynamicObject> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public RedisModelCache(IRefrencedataProvider provider, DynamicObjectType type, String pageId) {
        this.pageId = pageId;
    }

    public void storeAll(DynamicObject data) {
        PAGES.put(pageId, data);
    }

    public DynamicObject getDataEntity() {
        return PAGES.get(pageId);
    }
}
