package kd.fi.bcm.formplugin.template.multiview.handle;

import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * Switches the template designer between its views (style, member, member combination): keeps
 * the shown view under "tab_current_key" in the page cache and lets that view's handle show the
 * sheet.
 */
public class ViewSwitchers {

    public static final String CURRENT_TAB_KEY = "tab_current_key";

    /**
     * Shows the spreadsheet {@code spreadKey} of the plugin in the view of {@code tabKey}. A switch
     * to the view already shown redraws it only when {@code refresh} is set.
     */
    public void switchView(String tabKey, AbstractTemplateBasePlugin plugin, String spreadKey, boolean refresh) {
        String current = plugin.getPageCache().get(CURRENT_TAB_KEY);
        if (!refresh && tabKey != null && tabKey.equals(current)) {
            return;
        }
        IViewHandle handle = getViewHandle(tabKey);
        plugin.getPageCache().put(CURRENT_TAB_KEY, tabKey);
        handle.handleView(plugin, spreadKey);
    }

    private IViewHandle getViewHandle(String tabKey) {
        if ("tab_memb".equals(tabKey)) {
            return new MemberViewHandle();
        }
        if ("tab_cross".equals(tabKey)) {
            return new CrossViewHandle();
        }
        return new StyleViewHandle();
    }

    /** The member-combination view: the member view's sheet with the combination buttons. */
    private static class CrossViewHandle extends MemberViewHandle {

        @Override
        protected String getViewTabKey() {
            return "tab_cross";
        }

        @Override
        protected String[] getVisibleCtrlKeys() {
            return new String[]{"btn_clearcross", "btn_restorecross", "btn_modifycross"};
        }
    }
}
