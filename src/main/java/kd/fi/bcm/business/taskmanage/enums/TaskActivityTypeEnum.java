package kd.fi.bcm.business.taskmanage.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Type of a task activity (the "type" field of bcm_tasktplactivity) and the form it is done in.
 */
public enum TaskActivityTypeEnum {

    Report("report", "报表编制", "TaskActivityTypeEnum_0", "bcm_report_list"),
    TradeOffsetPaper("tradeoffsetpaper", "抵消底稿", "TaskActivityTypeEnum_1", "bcm_paperlist"),
    PeriodManage("periodmanage", "期间管理", "TaskActivityTypeEnum_2", "bcm_periodsetting"),
    YearCarry("yearcarry", "年初结转", "TaskActivityTypeEnum_3", "bcm_carryconfirm"),
    ExchangeRate("exchangerate", "汇率", "TaskActivityTypeEnum_4", "bcm_exchangerate"),
    Invest("invest", "投资关系", "TaskActivityTypeEnum_5", "bcm_invsharerelalist"),
    InvestRelation("investrelation", "投资关系查询", "TaskActivityTypeEnum_6", "bcm_invrelation_search"),
    Formula("formula", "公式取数", "TaskActivityTypeEnum_7", "bcm_isformulascheme"),
    Integration("integration", "数据采集", "TaskActivityTypeEnum_8", "bcm_isscheme"),
    Check("check", "勾稽检查", "TaskActivityTypeEnum_9", "bcm_chkreport"),
    Adjust("adjust", "调整分录", "TaskActivityTypeEnum_10", "bcm_rptadjust_list"),
    Merge("merge", "合并", "TaskActivityTypeEnum_11", "bcm_mergecontrollist"),
    MergeEcSubmit("mergeecsubmit", "合并上报", "TaskActivityTypeEnum_12", "bcm_mergecontrollist"),
    MergeArchive("mergearchive", "合并归档", "TaskActivityTypeEnum_13", "bcm_mergecontrollist");

    private final String type;
    private final String name;
    private final String resId;
    private final String menuFormId;

    TaskActivityTypeEnum(String type, String name, String resId, String menuFormId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
        this.menuFormId = menuFormId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-business", new Object[0]);
    }

    public String getMenuFormId() {
        return menuFormId;
    }

    /** The types the report application (RPT) offers: those without consolidation. */
    public static List<TaskActivityTypeEnum> getRptEnum() {
        return new ArrayList<>(Arrays.asList(PeriodManage, Formula, Integration, Report, Check));
    }

    /**
     * The operations an activity of the type may run when finished (a new list): report submission for report
     * activities, the merge submission for the consolidation steps, none for the others.
     */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum type) {
        List<TaskRelaOperEnum> list = new ArrayList<>(2);
        list.add(TaskRelaOperEnum.NULL);
        if (type == Report) {
            list.add(TaskRelaOperEnum.ReportSubmit);
        } else if (type == Merge || type == MergeEcSubmit) {
            list.add(TaskRelaOperEnum.MergePcSubmit);
        }
        return list;
    }

    /**
     * The type with the code; null when none has it.
     */
    public static TaskActivityTypeEnum getEnumByType(String type) {
        for (TaskActivityTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
