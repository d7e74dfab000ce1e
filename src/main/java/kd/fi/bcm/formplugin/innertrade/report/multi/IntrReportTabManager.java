package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of an inner trade report page in their order, with the selected one.
 */
public class IntrReportTabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IntrReportTabInfo> tabs = new ArrayList<>(16);

    private String selectedKey;

    public List<IntrReportTabInfo> getTabs() {
        return tabs;
    }

    public void addReportTabInfo(IntrReportTabInfo tab) {
        tabs.add(tab);
    }

    public IntrReportTabInfo searchTab(String tabKey) {
        for (IntrReportTabInfo tab : tabs) {
            if (tab.getTabKey().equals(tabKey)) {
                return tab;
            }
        }
        return null;
    }

    /** Selects the tab with the key; nothing is selected when there is no such tab. */
    public void setSelectReportTabInfo(String tabKey) {
        selectedKey = searchTab(tabKey) == null ? null : tabKey;
    }

    public IntrReportTabInfo getCurrSelectReportTabInfo() {
        return selectedKey == null ? null : searchTab(selectedKey);
    }
}
