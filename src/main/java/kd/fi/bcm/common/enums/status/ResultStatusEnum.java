/*
 * Gives the localized success or failure word written into operation logs.
 */
package kd.fi.bcm.common.enums.status;

import kd.bos.dataentity.resource.ResManager;

/**
 * Result of an operation as written into operation logs.
 */
public enum ResultStatusEnum {

    SUCCESS("成功", "ResultStatusEnum_0"),
    FAIL("失败", "ResultStatusEnum_1");

    private final String name;

    private final String resId;

    ResultStatusEnum(String name, String resId) {
        this.name = name;
        this.resId = resId;
    }

    /**
     * Differs from the inherited name(), which returns the constant name such as "SUCCESS"; this
     * method loads the caption on each call.
     */
    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }
}
