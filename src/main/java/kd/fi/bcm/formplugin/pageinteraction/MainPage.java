package kd.fi.bcm.formplugin.pageinteraction;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * The main page of a screen whose sub pages are opened in its containers. It finds a sub page by
 * the receiver form of a message: the page id it opened that form under (cached under the form
 * id) or a page of its page pool (page id -> form id, cached as "pagePool").
 */
public interface MainPage extends PageIdCache {

    String PAGE_POOL = "pagePool";

    IFormView getView();

    /**
     * The form this page sends its messages as.
     */
    default String getSender() {
        return getView().getFormShowParameter().getFormId();
    }

    default void sendMsg(IFormView curview, CommandParam com) {
        disPatchMsg(curview, com);
    }

    /**
     * Hands the message to the receiving sub pages (all pooled pages when it names no receiver)
     * and sends their client actions with this response.
     */
    default void disPatchMsg(IFormView curview, CommandParam com) {
        IPageCache pageCache = curview.getPageCache();
        Map<String, String> pool = getPagePool(pageCache);
        String receiver = com.getReceiver();
        Set<String> pageIds = new LinkedHashSet<>(4);
        pool.forEach((pageId, formId) -> {
            if (receiver == null || receiver.equals(formId)) {
                pageIds.add(pageId);
            }
        });
        if (receiver != null && pageCache.get(receiver) != null) {
            pageIds.add(pageCache.get(receiver));
        }
        for (String pageId : pageIds) {
            IFormView subView = curview.getView(pageId);
            if (subView != null) {
                PageMessenger.deliver(subView, com);
                curview.sendFormAction(subView);
            }
        }
    }

    /**
     * A message this page receives; one asking for reflection runs the method it names.
     */
    default void dealMsg(CommandParam com) {
        if (com.isReFlect()) {
            PageMessenger.invokeOperation(this, com);
        }
    }

    /**
     * Runs after this page dealt with a message.
     */
    default void afterDealMsg(CommandParam com) {
    }

    /**
     * The page id of the sub page opened under the key, as PageIdCache gives it; the page also goes
     * into the page pool under the key (the form it opens), in place of the page the key had before.
     */
    @Override
    default String getPageIdAndCache(IPageCache pageCache, String key, boolean isNew) {
        String before = pageCache.get(key);
        String pageId = PageIdCache.super.getPageIdAndCache(pageCache, key, isNew);
        Map<String, String> pool = getPagePool(pageCache);
        if (before != null) {
            pool.remove(before);
        }
        pool.put(pageId, key);
        pageCache.put(PAGE_POOL, SerializationUtils.toJsonString(pool));
        return pageId;
    }

    @SuppressWarnings("unchecked")
    default Map<String, String> getPagePool(IPageCache pageCache) {
        String cache = pageCache.get(PAGE_POOL);
        Map<String, String> pool = new LinkedHashMap<>(8);
        if (cache != null && !cache.isEmpty()) {
            pool.putAll(SerializationUtils.fromJsonString(cache, Map.class));
        }
        return pool;
    }
}
