/*
 * Pairs each built-in change kind with the string code stored in the change field and with a
 * display text. getName looks that text up through ResManager, under the kind's resource id in
 * fi-bcm-common, at each call rather than caching it.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The built-in kinds of investment change (bcm_invchangetype.change): "0" none, then increase,
 * decrease and disable.
 */
public enum ChangeEnum {

    NoChange("0", "无变动", "ChangeEnum_0"),
    Increase("1", "增加", "ChangeEnum_1"),
    Decrease("2", "减少", "ChangeEnum_2"),
    Disable("3", "停用", "ChangeEnum_3");

    private final String index;

    private final String name;

    private final String resId;

    ChangeEnum(String index, String name, String resId) {
        this.index = index;
        this.name = name;
        this.resId = resId;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }
}
