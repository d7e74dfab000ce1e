package kd.fi.bcm.common.enums.invest;

/**
 * The parts of the investment set-up that a copy to another scenario/year/period takes: each is the
 * key of its check box on the copy forms (type) and a code in the schedule parameter "mergeset"
 * (mapping string, the codes joined by commas).
 */
public enum InvCopyModuleEnum {

    MERGE_NODE("mergenode", "1"),
    MERGE_STRUCT("mergestruct", "2"),
    INVEST_REF("investref", "3"),
    DYNAMICTYPE_REF("dynamictype", "4"),
    COPY_ALL_STRUCT("copyallstruct", "5");

    private final String type;

    private final String mappingStr;

    InvCopyModuleEnum(String type, String mappingStr) {
        this.type = type;
        this.mappingStr = mappingStr;
    }

    /** The key of the module's check box. */
    public String type() {
        return type;
    }

    /** The module's code in "mergeset". */
    public String getMappingStr() {
        return mappingStr;
    }
}
