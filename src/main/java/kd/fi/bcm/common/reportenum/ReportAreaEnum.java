package kd.fi.bcm.common.reportenum;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of the data areas of a report template: fixed, floating, extension and analysis areas.
 */
public enum ReportAreaEnum {

    FIX(new MultiLangEnumBridge("固定区域", "ReportAreaEnum_0", "fi-bcm-common")),
    FLOAT(new MultiLangEnumBridge("浮动区域", "ReportAreaEnum_1", "fi-bcm-common")),
    EXTEND(new MultiLangEnumBridge("拓展区域", "ReportAreaEnum_2", "fi-bcm-common")),
    ANALY(new MultiLangEnumBridge("分析区域", "ReportAreaEnum_3", "fi-bcm-common"));

    private final MultiLangEnumBridge bridge;

    ReportAreaEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
