/*
 * Pairs each default activity with a display text and its TaskActivityTypeEnum; getName resolves
 * that text through ResManager in the fi-bcm-business project, and getType links the activity to
 * the form and follow-up operations its type defines. Every type except TradeOffsetPaper has one
 * activity here.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The activities a new merge task template gets by default, in their order: each its name and activity type.
 */
public enum TaskActivityEnum {

    /**
     * values() returns the constants in declaration order, so moving a constant reorders the
     * default activities.
     */
    PeriodManage("期间管理", "TaskActivityEnum_0", TaskActivityTypeEnum.PeriodManage),
    YearCarry("年初结转", "TaskActivityEnum_1", TaskActivityTypeEnum.YearCarry),
    ExchangeRate("汇率", "TaskActivityEnum_2", TaskActivityTypeEnum.ExchangeRate),
    Invest("投资关系", "TaskActivityEnum_3", TaskActivityTypeEnum.Invest),
    InvestRelation("投资关系查询", "TaskActivityEnum_4", TaskActivityTypeEnum.InvestRelation),
    Formula("公式取数", "TaskActivityEnum_5", TaskActivityTypeEnum.Formula),
    Integration("数据采集", "TaskActivityEnum_6", TaskActivityTypeEnum.Integration),
    Report("报表编制", "TaskActivityEnum_7", TaskActivityTypeEnum.Report),
    Check("勾稽检查", "TaskActivityEnum_8", TaskActivityTypeEnum.Check),
    Adjust("调整分录", "TaskActivityEnum_9", TaskActivityTypeEnum.Adjust),
    Merge("合并", "TaskActivityEnum_10", TaskActivityTypeEnum.Merge),
    MergeEcSubmit("合并上报", "TaskActivityEnum_11", TaskActivityTypeEnum.MergeEcSubmit),
    MergeArchive("合并归档", "TaskActivityEnum_12", TaskActivityTypeEnum.MergeArchive);

    private final String name;
    /**
     * This resource key follows this enum's order, not the type enum's keys: Report is
     * TaskActivityEnum_7 here but TaskActivityTypeEnum_0 there.
     */
    private final String resId;
    private final TaskActivityTypeEnum type;

    TaskActivityEnum(String name, String resId, TaskActivityTypeEnum type) {
        this.name = name;
        this.resId = resId;
        this.type = type;
    }

    /**
     * The text is looked up on each call, with the stored Chinese text as the default when the key
     * has no entry.
     */
    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-business", new Object[0]);
    }

    public TaskActivityTypeEnum getType() {
        return type;
    }
}
