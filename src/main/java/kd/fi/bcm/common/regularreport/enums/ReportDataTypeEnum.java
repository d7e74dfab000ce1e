package kd.fi.bcm.common.regularreport.enums;

import java.util.EnumSet;
import java.util.Set;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * What a reporting task submits (bcm_reporting_task.reportdatatype, several values joined by
 * commas): the report data, the check results, the report documents.
 */
public enum ReportDataTypeEnum {

    ReportData("1", new MultiLangEnumBridge("报表数据", "ReportDataTypeEnum_0", "fi-bcm-common")),
    CheckResult("2", new MultiLangEnumBridge("检查结果", "ReportDataTypeEnum_1", "fi-bcm-common")),
    ReportDoc("3", new MultiLangEnumBridge("报表附注", "ReportDataTypeEnum_2", "fi-bcm-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    ReportDataTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The types named in a comma-joined value (blank parts and unknown values are skipped). */
    public static Set<ReportDataTypeEnum> getReportDataTypeEnums(String values) {
        Set<ReportDataTypeEnum> result = EnumSet.noneOf(ReportDataTypeEnum.class);
        if (values == null) {
            return result;
        }
        for (String part : values.split(",")) {
            for (ReportDataTypeEnum type : values()) {
                if (type.value.equals(part.trim())) {
                    result.add(type);
                }
            }
        }
        return result;
    }
}
