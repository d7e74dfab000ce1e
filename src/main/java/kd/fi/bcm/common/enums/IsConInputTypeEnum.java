/*
 * Names the kinds of value a consolidation node may accept as input. Each kind has a number, a
 * short caption and a longer description, and both texts are loaded in the current language.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of value that may be input on consolidation nodes.
 */
public enum IsConInputTypeEnum {

    /**
     * FORMULA is the only kind. Its number "formula" identifies it, and its description says
     * consolidation nodes may take formulas.
     */
    FORMULA("formula", "公式", "IsConInputTypeEnum_0", "合并节点允许录入公式", "IsConInputTypeEnum_1");

    private final String number;

    private final String name;

    private final String nameResId;

    private final String description;

    private final String descriptionResId;

    IsConInputTypeEnum(String number, String name, String nameResId, String description, String descriptionResId) {
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
        this.description = description;
        this.descriptionResId = descriptionResId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public String getdescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-common");
    }
}
