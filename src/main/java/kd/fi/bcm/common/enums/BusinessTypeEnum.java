package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Business types of adjustment entries, each posting to a process member.
 */
public enum BusinessTypeEnum {

    RADJ("RAdj", "报表调整", "BusinessTypeEnum_0"),
    EADJ("EAdj", "折算后调整", "BusinessTypeEnum_1"),
    PADJ("PAdj", "比例调整", "BusinessTypeEnum_2"),
    ADJUSTSELFLEVEL("ADJ", "本级调整", "BusinessTypeEnum_3"),
    OFFSETSELFLEVEL("EJE", "本级抵销", "BusinessTypeEnum_4"),
    RPTADJUSTSELFLEVEL("IRpt", "本级报表调整", "BusinessTypeEnum_5"),
    ADJUSTCROSSLEVEL("CS", "跨级调整", "BusinessTypeEnum_6"),
    ADJUSTSUBLEVEL("ADJ", "下级调整", "BusinessTypeEnum_7"),
    OFFSETEICA("EICA", "往来抵销", "BusinessTypeEnum_8"),
    OFFSETEIT("EIT", "交易抵销", "BusinessTypeEnum_9"),
    OFFSETECF("ECF", "现金流抵销", "BusinessTypeEnum_10"),
    OFFSETEOE("EOE", "权益抵销", "BusinessTypeEnum_11"),
    OFFSETEOther("EOther", "其他抵销", "BusinessTypeEnum_12"),
    ADJUSTCONTRIBUTIONLEVEL("CCADJ", "贡献调整", "BusinessTypeEnum_13"),
    ADJUSTLAYERLEVEL("CADJ", "合并层调整", "BusinessTypeEnum_14"),
    ADJUSTOFFSETLEVEL("EJE", "合并层抵销", "BusinessTypeEnum_15");

    private final String processNumber;

    private final String name;

    private final String nameResId;

    BusinessTypeEnum(String processNumber, String name, String nameResId) {
        this.processNumber = processNumber;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    /** The value an entry, a model or a combo holds for the type: its constant name (getText gives the display text). */
    public String getName() {
        return name();
    }

    /** The display text of the type. */
    public String getText() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /** The value a model or an adjusting entry stores for the type: its constant name. */
    public String getIndex() {
        return name();
    }

    /**
     * The business type with the name (its constant name), or null.
     */
    public static BusinessTypeEnum searchByName(String name) {
        for (BusinessTypeEnum value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
