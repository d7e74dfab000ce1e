package kd.fi.bcm.common.regularreport.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Period type of a reporting task (bcm_reporting_task.periodtype). A web scheme's jqschemetype is
 * copied into it, so the values are those of {@link JqSchemeTypeEnum}.
 */
public enum PeriodTypeEnum {

    KB(JqSchemeTypeEnum.KB.getValue(), new MultiLangEnumBridge("快报", "RegPeriodTypeEnum_0", "fi-bcm-common")),
    JS(JqSchemeTypeEnum.JS.getValue(), new MultiLangEnumBridge("决算", "RegPeriodTypeEnum_1", "fi-bcm-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    PeriodTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The name of a stored value; an unknown or empty value gives an empty name. */
    public static String getNameByValue(String value) {
        for (PeriodTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return "";
    }
}
