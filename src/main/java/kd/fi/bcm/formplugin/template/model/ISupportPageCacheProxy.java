package kd.fi.bcm.formplugin.template.model;

/**
 * A plugin whose page cache can be buffered by an IPageCacheProxy; the view interceptor destroys
 * such plugins after a callback so that their buffered values are written back.
 */
public interface ISupportPageCacheProxy {

    /**
     * Writes the buffered page cache values back to the page's cache.
     */
    void pushCache();

    boolean isOpenPageCacheProxy();
}
