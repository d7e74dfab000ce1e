/*
 * Lists the two dimensions, Entity and Period, whose members can be mapped, each with its
 * dimension number and a caption in the current language.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Dimensions whose members are mapped by time or organisation.
 */
public enum MemberMappingEnum {

    /**
     * Each number matches its constant's name, so name() and getNumber() give the same text.
     */
    Entity("Entity", "组织", "MemberMappingEnum_0"),
    Period("Period", "期间", "MemberMappingEnum_1");

    private final String number;

    private final String name;

    private final String nameResId;

    MemberMappingEnum(String number, String name, String nameResId) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
