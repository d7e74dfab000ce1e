/*
 * Three intercompany kinds, each with an index plus a label and a description loaded through
 * ResManager under their resource ids, with the Chinese text as the default.
 */
package kd.fi.bcm.formplugin.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of intercompany members coloured in float reports (parameter CM041); the index links each kind
 * to its typeN, descriptionN and colorN fields.
 */
public enum IcTypeEnum {
    ICTYPE_WHITMERGER(1, "白名单内合并", "IcTypeEnum_0", "往来组织在合并范围内且参与合并", "IcTypeEnum_1"),
    ICTYPE_WHITOUTMER(2, "白名单内不合并", "IcTypeEnum_2", "往来组织在合并范围内但不参与合并", "IcTypeEnum_3"),
    ICTYPE_OUT(3, "外部往来", "IcTypeEnum_4", "往来组织不在合并范围内", "IcTypeEnum_5");

    /**
     * ICTYPE_OUT has index 3, so it maps to type3, description3 and color3; indexes run 1 to 3 in
     * declaration order.
     */
    final int index;
    private final String value;
    private final String valueResId;
    private final String description;
    private final String descriptionResId;

    IcTypeEnum(int index, String value, String valueResId, String description, String descriptionResId) {
        this.index = index;
        this.value = value;
        this.valueResId = valueResId;
        this.description = description;
        this.descriptionResId = descriptionResId;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Loads the localised label again on each call instead of storing it.
     */
    public String getValue() {
        return ResManager.loadKDString(value, valueResId, "fi-bcm-formplugin");
    }

    public String getDescription() {
        return ResManager.loadKDString(description, descriptionResId, "fi-bcm-formplugin");
    }
}
