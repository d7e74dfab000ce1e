package kd.fi.bcm.common.statustab;

import java.io.Serializable;
import java.util.Objects;

/**
 * One tab of a status tab control: its id and name, the status it shows (name, background color)
 * and its icon.
 */
public class CustomStatusTab implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabId;

    private String tabName;

    private String tabStatusName;

    private String tabStatusBackColor;

    private String iconClass;

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabStatusName() {
        return tabStatusName;
    }

    public void setTabStatusName(String tabStatusName) {
        this.tabStatusName = tabStatusName;
    }

    public String getTabStatusBackColor() {
        return tabStatusBackColor;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        this.tabStatusBackColor = tabStatusBackColor;
    }

    public String getIconClass() {
        return iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    /** Tabs are the same tab when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof CustomStatusTab && Objects.equals(tabId, ((CustomStatusTab) o).tabId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tabId);
    }
}
