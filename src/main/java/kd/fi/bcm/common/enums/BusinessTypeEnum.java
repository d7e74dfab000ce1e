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
    OFFSETSELFLEVEL("EJE", "本级抵销", "BusinessTypeEnum_4");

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

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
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
