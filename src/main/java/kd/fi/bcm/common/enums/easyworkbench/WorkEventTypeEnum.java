/*
 * Lists the kinds of workbench calendar entries, each with a stored value and a localized name.
 * fromValue turns a stored value back into its kind. getWorkEventTypes builds the list of options
 * for the calendar control. Both walk the constants in declaration order.
 */
package kd.fi.bcm.common.enums.easyworkbench;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of the entries of the workbench calendar (bcm_workcalendaritem.type).
 */
public enum WorkEventTypeEnum {

    WORK("work", "工作", "WorkEventTypeEnum_0"),
    MEETING("meeting", "会议", "WorkEventTypeEnum_1"),
    REMINDER("reminder", "提醒", "WorkEventTypeEnum_2"),
    OTHER("other", "其他", "WorkEventTypeEnum_3");

    private final String value;

    private final String name;

    private final String nameResId;

    WorkEventTypeEnum(String value, String name, String nameResId) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /** The kind stored under that value, or null. */
    public static WorkEventTypeEnum fromValue(String value) {
        // Case-sensitive match on the stored value. "Meeting" or null returns null, not MEETING.
        for (WorkEventTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** The kinds in order, each as {value, name}, for the calendar control. */
    public static List<Map<String, String>> getWorkEventTypes() {
        // Sized to the number of kinds, four here, so the list never grows.
        List<Map<String, String>> types = new ArrayList<>(values().length);
        // Declaration order sets the order of the options: work, meeting, reminder, other.
        for (WorkEventTypeEnum type : values()) {
            // A LinkedHashMap keeps "value" ahead of "name" in each item. Capacity 2 fits both
            // keys.
            Map<String, String> item = new LinkedHashMap<>(2);
            item.put("value", type.value);
            // The name is localized at call time, so the list follows the current user's language
            // and should not be cached across languages.
            item.put("name", type.getName());
            types.add(item);
        }
        return types;
    }
}
