package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.LongUtil;

/**
 * The tabs of a multi-tab page (reports, or the papers of an investment sheet) in their order, with the selected one.
 */
public abstract class AbstractTabManager<T extends ReportTabInfo> implements Iterable<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> tabs = new ArrayList<>(16);

    /** closed tab key -> the tab shown in its place */
    private final Map<String, String> replacedBy = new HashMap<>(4);

    public List<T> getTabs() {
        return tabs;
    }

    public int getTabCount() {
        return tabs.size();
    }

    @Override
    public Iterator<T> iterator() {
        return tabs.iterator();
    }

    public T searchTab(String tabKey) {
        for (T tab : tabs) {
            if (tab.getTabKey().equals(tabKey)) {
                return tab;
            }
        }
        return null;
    }

    public T searchTabByTemplateId(Object templateId) {
        long id = LongUtil.toLong(templateId);
        if (id == 0L) {
            // no template appointed: the first tab
            return getFirstReportTabInfo();
        }
        for (T tab : tabs) {
            if (LongUtil.toLong(tab.getTemplateId()) == id) {
                return tab;
            }
        }
        return null;
    }

    public T getFirstReportTabInfo() {
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    public T getCurrSelectReportTabInfo() {
        for (T tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Selects the tab with the key; the others are no longer selected.
     */
    public void setSelectReportTabInfo(String tabKey) {
        for (T tab : tabs) {
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
    }

    /**
     * Adds the tab, or puts it in the place of the tab with the same key.
     */
    public void addReportTabInfo(T tabInfo) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabInfo.getTabKey())) {
                tabs.set(i, tabInfo);
                return;
            }
        }
        tabs.add(tabInfo);
    }

    /**
     * Adds the tab unless one with its key is open; true when it was added.
     */
    public boolean addReportTabInfo4List(T tabInfo) {
        if (searchTab(tabInfo.getTabKey()) != null) {
            return false;
        }
        tabs.add(tabInfo);
        return true;
    }

    /**
     * Closes the tab; the tab before it (the next one when it was the first) takes its place and
     * is selected when the closed one was.
     */
    public void releaseByKey(String tabKey) {
        for (int i = 0; i < tabs.size(); i++) {
            T tab = tabs.get(i);
            if (!tab.getTabKey().equals(tabKey)) {
                continue;
            }
            tabs.remove(i);
            T neighbour = tabs.isEmpty() ? null : tabs.get(i > 0 ? i - 1 : 0);
            if (neighbour != null) {
                replacedBy.put(tabKey, neighbour.getTabKey());
                if (tab.isSelected()) {
                    setSelectReportTabInfo(neighbour.getTabKey());
                }
            } else {
                replacedBy.remove(tabKey);
            }
            return;
        }
    }

    public void releaseAll() {
        tabs.clear();
        replacedBy.clear();
    }

    /**
     * The tab to show instead of the one with the key: the tab that took the place of a closed
     * one, else the tab before it; null when there is none.
     */
    public String getLastTabKey(String tabKey) {
        if (replacedBy.containsKey(tabKey)) {
            String key = replacedBy.get(tabKey);
            return searchTab(key) != null ? key : null;
        }
        for (int i = 1; i < tabs.size(); i++) {
            if (tabs.get(i).getTabKey().equals(tabKey)) {
                return tabs.get(i - 1).getTabKey();
            }
        }
        return null;
    }
}
