package kd.fi.bcm.common.enums;

import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * The operation-log name of each kind of ad-hoc analysis opened from a report (the kinds of
 * {@link QuickQueryOpEnum}, by the same number).
 */
public enum QuickQueryMultilangOpEnum {

    CURRENT(QuickQueryOpEnum.CURRENT, "当前组织当前年当前期间分析", "QuickQueryMultilangOpEnum_0"),
    ORG(QuickQueryOpEnum.ORG, "按组织分析", "QuickQueryMultilangOpEnum_1"),
    Period(QuickQueryOpEnum.Period, "当前年按期间分析", "QuickQueryMultilangOpEnum_2"),
    Year(QuickQueryOpEnum.Year, "当前期间按年分析", "QuickQueryMultilangOpEnum_3"),
    ORG_PERIOD(QuickQueryOpEnum.ORG_PERIOD, "按组织及期间分析", "QuickQueryMultilangOpEnum_4"),
    ORG_YEAR(QuickQueryOpEnum.ORG_YEAR, "按组织及年分析", "QuickQueryMultilangOpEnum_5"),
    YEAR_PERIOD(QuickQueryOpEnum.YEAR_PERIOD, "按年及期间分析", "QuickQueryMultilangOpEnum_6"),
    ORG_YEAR_PERIOD(QuickQueryOpEnum.ORG_YEAR_PERIOD, "按组织、年及期间分析", "QuickQueryMultilangOpEnum_7");

    private final QuickQueryOpEnum op;
    private final String description;
    private final String resourceId;

    QuickQueryMultilangOpEnum(QuickQueryOpEnum op, String description, String resourceId) {
        this.op = op;
        this.description = description;
        this.resourceId = resourceId;
    }

    /**
     * The log name of the analysis kind with the number, null for an unknown number.
     */
    public static OpNameMultiLangEnumBridge getOpName(String number) {
        for (QuickQueryMultilangOpEnum e : values()) {
            if (e.op.getNumber().equals(number)) {
                return new OpNameMultiLangEnumBridge(e.description, e.resourceId, "fi-bcm-common", e.op.getNumber());
            }
        }
        return null;
    }
}
