package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A page whose fields and controls are built at run time from a Page kept in the page cache; the
 * base plugins build its entity type and controls through BCMBaseFunction.getBcmEntityType and
 * getBcmControl.
 */
public interface DynamicPage {

    String DYNAMIC_PAGE_CACHE = "bcm_dynamic_page";

    /**
     * The page built for the view, null before one is set.
     */
    default Page getPage(IFormView view) {
        String cached = view.getPageCache().get(DYNAMIC_PAGE_CACHE);
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        Page page = (Page) ObjectSerialUtil.deSerializedBytes(cached);
        for (Area area : page.getAreaList()) {
            for (Element element : area.getElementListList()) {
                element.setArea(area);
            }
        }
        return page;
    }

    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(DYNAMIC_PAGE_CACHE, ObjectSerialUtil.toByteSerialized(page));
    }

    /**
     * Sets the page; with mainProp its fields become fields of the form's model at once (they are
     * added to the model's entity type), not only from the next entity type the form builds.
     */
    default void setPage(IFormView view, Page page, boolean mainProp) {
        setPage(view, page);
        if (mainProp) {
            page.cacheMainProp(view.getPageCache(), view.getModel().getDataEntityType().getProperties());
        }
    }

    /**
     * Whether the page is kept in the page cache between requests; a plugin whose page is built
     * once and refilled later says so.
     */
    default boolean needCache() {
        return false;
    }

    /** The value of the page's field (a field of the form's model). */
    default Object getValue(String key) {
        return ((AbstractFormPlugin) this).getModel().getValue(key);
    }

    default void setValue(String key, Object value) {
        ((AbstractFormPlugin) this).getModel().setValue(key, value);
    }
}
