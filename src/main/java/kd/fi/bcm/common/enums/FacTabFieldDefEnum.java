package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The measure fields of a model's cube (fact table).
 */
public enum FacTabFieldDefEnum {

    /** the value */
    FIELD_MONEY("FMONEY", "金额", "FacTabFieldDefEnum_0"),
    /** where the value came from */
    FIELD_SOURCE("FSOURCE", "来源", "FacTabFieldDefEnum_1"),
    /** whether the value is locked */
    FIELD_LOCK("FLOCK", "锁定", "FacTabFieldDefEnum_2");

    private final String field;

    private final String name;

    private final String nameResId;

    FacTabFieldDefEnum(String field, String name, String nameResId) {
        this.field = field;
        this.name = name;
        this.nameResId = nameResId;
    }

    /** The caption of the field. */
    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public String getField() {
        return field;
    }
}
