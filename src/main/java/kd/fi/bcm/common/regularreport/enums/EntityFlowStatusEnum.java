package kd.fi.bcm.common.regularreport.enums;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Fill-in flow status of an organisation that a reporting task accepts
 * (bcm_reporting_task.entityflowstatus, several values joined by commas).
 */
public enum EntityFlowStatusEnum {

    UNDONE("B", new MultiLangEnumBridge("未完成", "EntityFlowStatusEnum_0", "fi-bcm-common")),
    COMMITTED("C", new MultiLangEnumBridge("已提交", "EntityFlowStatusEnum_1", "fi-bcm-common")),
    ARCHIVED("D", new MultiLangEnumBridge("已归档", "EntityFlowStatusEnum_2", "fi-bcm-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    EntityFlowStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The names of the comma-joined values, joined by commas in the same order; unknown values are skipped. */
    public static String getNameByValues(String values) {
        List<String> names = new ArrayList<>();
        if (values != null) {
            for (String part : values.split(",")) {
                for (EntityFlowStatusEnum status : values()) {
                    if (status.value.equals(part.trim())) {
                        names.add(status.getName());
                    }
                }
            }
        }
        return String.join(",", names);
    }
}
