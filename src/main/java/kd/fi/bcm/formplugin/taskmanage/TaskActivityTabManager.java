package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The tabs of the report activities of a task record being made or viewed: one TaskActivityTabInfo per
 * activity, in the order they were added, with the templates it reports on and their exceptions.
 */
public class TaskActivityTabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TaskActivityTabInfo> tabs = new ArrayList<>(8);

    /** Adds the tab of the activity; the first tab added is the selected one. */
    public TaskActivityTabInfo addActivityTabInfo(String tabKey, String tabName, Long activityId, List<Long> reportTplId,
            List<String> reportTplNumber) {
        TaskActivityTabInfo info = new TaskActivityTabInfo(tabKey, tabName, activityId, reportTplId, reportTplNumber);
        info.setSelected(tabs.isEmpty());
        tabs.add(info);
        return info;
    }

    /** The tab of the activity (id as text); null when there is none. */
    public TaskActivityTabInfo searchTab(String activityId) {
        for (TaskActivityTabInfo tab : tabs) {
            if (Objects.equals(String.valueOf(tab.getActivityId()), activityId)) {
                return tab;
            }
        }
        return null;
    }

    public List<TaskActivityTabInfo> getTabs() {
        return tabs;
    }
}
