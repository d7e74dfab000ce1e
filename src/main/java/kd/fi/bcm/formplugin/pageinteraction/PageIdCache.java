package kd.fi.bcm.formplugin.pageinteraction;

import java.util.UUID;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * The page ids a page opens its child pages under, kept in its page cache by key.
 */
public interface PageIdCache {

    /**
     * The page id of the child page opened under the key: the one used before, so the same tab is
     * shown again, or a new one.
     */
    default String getPageIdAndCache(IPageCache pageCache, String key) {
        return getPageIdAndCache(pageCache, key, false);
    }

    /**
     * With isNew a new page id replaces the one used before.
     */
    default String getPageIdAndCache(IPageCache pageCache, String key, boolean isNew) {
        String pageId = pageCache.get(key);
        if (isNew || StringUtils.isEmpty(pageId)) {
            pageId = key + UUID.randomUUID().toString().replace("-", "");
            pageCache.put(key, pageId);
        }
        return pageId;
    }
}
