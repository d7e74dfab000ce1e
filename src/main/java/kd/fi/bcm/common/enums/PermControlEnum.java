package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * What a user may do with a model in the model list (model.permcontrol): manage it (the user administers the
 * model) or only use it.
 */
public enum PermControlEnum {

    MANAGE("管理", "PermControlEnum_0"),
    USE("使用", "PermControlEnum_1");

    private final String name;
    private final String resId;

    PermControlEnum(String name, String resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common", new Object[0]);
    }
}
