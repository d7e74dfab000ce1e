package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * A yes/no value as stored in a combo ("1" yes, "0" no) and its shown name.
 */
public enum YesOrNoEnum {

    Yes("1", "是", "YesOrNoEnum_0"),
    No("0", "否", "YesOrNoEnum_1");

    private final String index;

    private final String name;

    private final String resId;

    YesOrNoEnum(String index, String name, String resId) {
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
