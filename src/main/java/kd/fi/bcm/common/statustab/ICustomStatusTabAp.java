package kd.fi.bcm.common.statustab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;

/**
 * A page holding status tab controls (custom controls showing one tab per report with its status).
 * The tabs of each control and the tab selected are kept in the page cache, so later requests
 * update them; every change is sent to the control as a client method with its data.
 */
public interface ICustomStatusTabAp {

    /** Page cache key prefix of a control's tabs. */
    String CACHE_TABS = "customstatustabs_";

    /** Page cache key prefix of a control's selected tab. */
    String CACHE_SELECTED = "customstatustab_sel_";

    /** The controls to fill at first: control key -> its content. */
    Map<String, CustomStatusTabAp> fillInitTabsInfo();

    IFormView getView();

    /** Shows the tab as read (its report opened). */
    void updateCurReportReadStatus(String controlKey, String statusTabId);

    /** An event of a status tab control. */
    void tabCustomEvent(CustomEventArgs e);

    void cacheLastActiveTab(String tabKey);

    String getCachedLastActiveTab();

    /** The tab was selected in the control. */
    void statusTabSelected(String controlKey, String statusTabId);

    /**
     * Keeps the control's content: its tabs, and the focus tab when it is one of them (else the
     * first tab).
     */
    default void checkCustomStatusTabInfo(CustomStatusTabAp ap, String focusTabId) {
        boolean known = ap.getCustomStatusTabs().stream().anyMatch(t -> t.getTabId() != null && t.getTabId().equals(focusTabId));
        if (!known) {
            ap.setFocusTabId(ap.getCustomStatusTabs().isEmpty() ? null : ap.getCustomStatusTabs().get(0).getTabId());
        }
    }

    /**
     * Keeps the content of the controls in the page cache and runs the client method of the
     * control with its tabs and focus tab.
     */
    default void invokeFrontMethod(FrontMethodEnum method, String controlKey, Map<String, CustomStatusTabAp> tabsInfo, String focusTabId) {
        CustomStatusTabAp ap = tabsInfo.get(controlKey);
        List<CustomStatusTab> tabs = ap == null ? new ArrayList<>(0) : ap.getCustomStatusTabs();
        String focus = ap == null || ap.getFocusTabId() == null ? focusTabId : ap.getFocusTabId();
        saveTabs(controlKey, tabs, focus);
        sendToControl(controlKey, method, tabs, focus);
    }

    /** Updates (or adds) the tabs in the control and selects the tab. */
    default void updateStatusTabs(String controlKey, Set<CustomStatusTab> statusTabs, String selectTabId) {
        List<CustomStatusTab> tabs = getCachedTabs(controlKey);
        for (CustomStatusTab tab : statusTabs) {
            int index = tabs.indexOf(tab);
            if (index >= 0) {
                tabs.set(index, tab);
            } else {
                tabs.add(tab);
            }
        }
        String select = selectTabId == null ? getCurSelStatusTabId(controlKey) : selectTabId;
        saveTabs(controlKey, tabs, select);
        sendToControl(controlKey, FrontMethodEnum.UPDATE_STATUS_TABS, new ArrayList<>(statusTabs), select);
    }

    /** Updates (or adds) the tab in the control and selects the tab given. */
    default void updateStatusTabs(String controlKey, CustomStatusTab statusTab, String selectTabId) {
        updateStatusTabs(controlKey, Collections.singleton(statusTab), selectTabId);
    }

    /** Replaces all tabs of the control and selects the tab. */
    default void statusTabReLoad(String controlKey, List<CustomStatusTab> statusTabs, String selectTabId) {
        saveTabs(controlKey, new ArrayList<>(statusTabs), selectTabId);
        sendToControl(controlKey, FrontMethodEnum.RELOAD_STATUS_TABS, statusTabs, selectTabId);
    }

    /** Whether the control has been filled in this page. */
    default boolean curCustomInitialized(String controlKey) {
        return getPageCache().get(CACHE_TABS + controlKey) != null;
    }

    /** The control's tab of that id, or null. */
    default CustomStatusTab getCustomStatusTabItemInfo(String controlKey, String statusTabId) {
        for (CustomStatusTab tab : getCachedTabs(controlKey)) {
            if (tab.getTabId() != null && tab.getTabId().equals(statusTabId)) {
                return tab;
            }
        }
        return null;
    }

    /** The control's selected tab, or null. */
    default String getCurSelStatusTabId(String controlKey) {
        return getPageCache().get(CACHE_SELECTED + controlKey);
    }

    /** Closes the tab of the control; the tab to select then (when given) is selected. */
    default void closeStatusTabs(String controlKey, String statusTabId, String selectTabId) {
        closeStatusTabs(controlKey, Collections.singleton(statusTabId), selectTabId);
    }

    /**
     * Closes the tabs of the control; the selection moves to the tab given, else stays, else to
     * the first tab left.
     */
    default void closeStatusTabs(String controlKey, Set<String> statusTabIds, String selectTabId) {
        List<CustomStatusTab> tabs = getCachedTabs(controlKey);
        tabs.removeIf(t -> statusTabIds.contains(t.getTabId()));
        String select = selectTabId;
        if (select == null) {
            String current = getCurSelStatusTabId(controlKey);
            select = current != null && !statusTabIds.contains(current) ? current : tabs.isEmpty() ? null : tabs.get(0).getTabId();
        }
        saveTabs(controlKey, tabs, select);
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("method", FrontMethodEnum.DELETE_STATUS_TABS.getMethodName());
        data.put("tabIds", new ArrayList<>(statusTabIds));
        data.put("focusTabId", select);
        CustomControl control = getView().getControl(controlKey);
        if (control != null) {
            control.setData(data);
        }
    }

    /** Routes an event of the control: a selection selects the tab, a close closes it. */
    default void statusTabCustomEvent(CustomEventArgs e) {
        CustomEventEnum event = CustomEventEnum.getByMethodName(e.getEventName());
        if (event == CustomEventEnum.STATUS_TAB_SELECTED) {
            getPageCache().put(CACHE_SELECTED + e.getKey(), e.getEventArgs());
            statusTabSelected(e.getKey(), e.getEventArgs());
        } else if (event == CustomEventEnum.STATUS_TAB_CLOSED) {
            closeStatusTabs(e.getKey(), e.getEventArgs(), null);
        }
    }

    default IPageCache getPageCache() {
        return getView().getPageCache();
    }

    default List<CustomStatusTab> getCachedTabs(String controlKey) {
        String cached = getPageCache().get(CACHE_TABS + controlKey);
        return cached == null ? new ArrayList<>(16) : new ArrayList<>(JSON.parseArray(cached, CustomStatusTab.class));
    }

    default void saveTabs(String controlKey, Collection<CustomStatusTab> tabs, String selectTabId) {
        getPageCache().put(CACHE_TABS + controlKey, JSON.toJSONString(tabs));
        if (selectTabId == null) {
            getPageCache().remove(CACHE_SELECTED + controlKey);
        } else {
            getPageCache().put(CACHE_SELECTED + controlKey, selectTabId);
        }
    }

    default void sendToControl(String controlKey, FrontMethodEnum method, List<CustomStatusTab> tabs, String focusTabId) {
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("method", method.getMethodName());
        data.put("tabs", tabs);
        data.put("focusTabId", focusTabId);
        CustomControl control = getView().getControl(controlKey);
        if (control != null) {
            control.setData(data);
        }
    }
}
