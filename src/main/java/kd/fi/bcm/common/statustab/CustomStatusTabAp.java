package kd.fi.bcm.common.statustab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a status tab control: its tabs in order and the tab in focus.
 */
public class CustomStatusTabAp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CustomStatusTab> customStatusTabs = new ArrayList<>(16);

    private String focusTabId;

    public List<CustomStatusTab> getCustomStatusTabs() {
        return customStatusTabs;
    }

    public void setCustomStatusTabs(List<CustomStatusTab> customStatusTabs) {
        this.customStatusTabs = customStatusTabs == null ? new ArrayList<>(0) : customStatusTabs;
    }

    public String getFocusTabId() {
        return focusTabId;
    }

    public void setFocusTabId(String focusTabId) {
        this.focusTabId = focusTabId;
    }
}
