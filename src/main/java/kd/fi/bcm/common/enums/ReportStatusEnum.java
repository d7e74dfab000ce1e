package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a report (bcm_reportentity.reportstatus): unwoven, being woven, complete, committed, sent back,
 * sendback applied for.
 */
public enum ReportStatusEnum {

    UNWEAVE("A", "未编制", "ReportStatusEnum_0"),
    WEAVING("B", "编制中", "ReportStatusEnum_1"),
    COMPLETE("C", "编制完成", "ReportStatusEnum_2"),
    COMMIT("D", "已上报", "ReportStatusEnum_3"),
    BACK("E", "已打回", "ReportStatusEnum_4"),
    BACKAPPLY("F", "申请打回", "ReportStatusEnum_5");

    private final String status;

    private final String text;

    private final String textResId;

    ReportStatusEnum(String status, String text, String textResId) {
        this.status = status;
        this.text = text;
        this.textResId = textResId;
    }

    public String status() {
        return status;
    }

    public String text() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    public static ReportStatusEnum getStatusEnumBy(String key) {
        for (ReportStatusEnum value : values()) {
            if (value.status.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
