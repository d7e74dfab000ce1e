package kd.fi.bcm.formplugin.websocket;

import kd.bos.form.IPageCache;

/**
 * A page of the adjustment split screen: the entry page and its template page shown in a second
 * window, talking over the websocket. Each side keeps its own page id (main) and the other side's
 * page id (split screen) in its page cache.
 */
public interface IAdjustSpiltScrean {

    String MAIN_PAGE_ID = "adjust_mainPageId";

    String SPILT_SCREAN_PAGE_ID = "adjust_spiltScreanPageId";

    IPageCache getPageCache();

    boolean isSpiltScreanModel();

    default void setPageRelation(String mainPageId, String spiltScreanPageId) {
        getPageCache().put(MAIN_PAGE_ID, mainPageId);
        getPageCache().put(SPILT_SCREAN_PAGE_ID, spiltScreanPageId);
    }

    default String getMainPageId() {
        return getPageCache().get(MAIN_PAGE_ID);
    }

    default String getSpiltScreanPageId() {
        return getPageCache().get(SPILT_SCREAN_PAGE_ID);
    }

    /**
     * The other side closed: this page is no longer in split-screen mode.
     */
    default void clearSpiltPageRelation() {
        getPageCache().remove(SPILT_SCREAN_PAGE_ID);
    }
}
