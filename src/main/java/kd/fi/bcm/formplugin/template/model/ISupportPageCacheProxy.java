package kd.fi.bcm.formplugin.template.model;

/**
 * A plugin whose page cache can be buffered by an IPageCacheProxy; the view interceptor destroys
 * such plugins after a callback so that their buffered values are written back.
 */
public interface ISupportPageCacheProxy {

    /** Page cache key of the page's spreadsheet model (its JSON). */
    String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";

    /** Page cache key and custom parameter of the page's template model (its serial form). */
    String KEY_TEMPLATE_MODEL = "template_model";

    /**
     * Writes the buffered page cache values back to the page's cache.
     */
    void pushCache();

    boolean isOpenPageCacheProxy();
}
