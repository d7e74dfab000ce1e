package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Tuple;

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

    /**
     * The status's name in lower case, as the list's status fields are keyed (box_unweave...).
     */
    public String number() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    public String text() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    /**
     * The log texts of the action that sets the status: the operation name, the success text and
     * the failure text (empty for a status no action sets).
     */
    public static Tuple<String, String, String> getOperateMessage(ReportStatusEnum status) {
        switch (status) {
            case WEAVING:
                return Tuple.create(ResManager.loadKDString("取消编制完成", "ReportStatusEnum_6", "fi-bcm-common"),
                        ResManager.loadKDString("取消编制完成成功", "ReportStatusEnum_7", "fi-bcm-common"),
                        ResManager.loadKDString("取消编制完成失败", "ReportStatusEnum_8", "fi-bcm-common"));
            case COMPLETE:
                return Tuple.create(ResManager.loadKDString("编制完成", "ReportStatusEnum_9", "fi-bcm-common"),
                        ResManager.loadKDString("编制完成成功", "ReportStatusEnum_10", "fi-bcm-common"),
                        ResManager.loadKDString("编制完成失败", "ReportStatusEnum_11", "fi-bcm-common"));
            case COMMIT:
                return Tuple.create(ResManager.loadKDString("上报", "ReportStatusEnum_12", "fi-bcm-common"),
                        ResManager.loadKDString("上报成功", "ReportStatusEnum_13", "fi-bcm-common"),
                        ResManager.loadKDString("上报失败", "ReportStatusEnum_14", "fi-bcm-common"));
            case BACK:
                return Tuple.create(ResManager.loadKDString("打回", "ReportStatusEnum_15", "fi-bcm-common"),
                        ResManager.loadKDString("打回成功", "ReportStatusEnum_16", "fi-bcm-common"),
                        ResManager.loadKDString("打回失败", "ReportStatusEnum_17", "fi-bcm-common"));
            default:
                return Tuple.create("", "", "");
        }
    }

    /** The names of comma-joined statuses ("B,C"), joined by commas in the same order; unknown statuses are skipped. */
    public static String getNameByStatuses(String statuses) {
        List<String> names = new ArrayList<>();
        if (statuses != null) {
            for (String part : statuses.split(",")) {
                ReportStatusEnum status = getStatusEnumBy(part.trim());
                if (status != null) {
                    names.add(status.text());
                }
            }
        }
        return String.join(",", names);
    }

    /** Every status. */
    public static Set<ReportStatusEnum> getAllReportStatusEnum() {
        return EnumSet.allOf(ReportStatusEnum.class);
    }

    /** The background color a status tab shows for the status (by code); grey when unknown. */
    public static String getColorByStatus(String status) {
        ReportStatusEnum value = getStatusEnumBy(status);
        if (value == null) {
            return "#D9D9D9";
        }
        switch (value) {
            case WEAVING:
                return "#FFB21F";
            case COMPLETE:
                return "#1BA854";
            case COMMIT:
                return "#276FF5";
            case BACK:
            case BACKAPPLY:
                return "#FB2323";
            default:
                return "#D9D9D9";
        }
    }

    /** The icon a status tab shows for the status (by code). */
    public static String getIconClassByStatus(String status) {
        ReportStatusEnum value = getStatusEnumBy(status);
        return "kdfont kdfont-report-" + (value == null ? UNWEAVE.number() : value.number());
    }

    /** Whether the status (its code) is complete or committed, in which a report's data is not changed. */
    public static boolean isCompleteOrCommit(String status) {
        return COMPLETE.status.equals(status) || COMMIT.status.equals(status);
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
