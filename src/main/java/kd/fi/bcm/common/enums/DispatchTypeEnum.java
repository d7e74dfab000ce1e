/*
 * Names the built-in dispatch operator types by their stored number, and gives each a caption
 * loaded from the fi-bcm-common resources in the current language. getDispatchTypeEnum turns a
 * stored number back into its type.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Built-in dispatch operator types (bcm_dispatchoperator.number, bcm_dspparamentity.dispatchtype).
 */
public enum DispatchTypeEnum {

    /**
     * The numbers skip values ("4", "5", "13", "14", "16") and are compared as text, so "04" or a
     * null value finds no type and gives null.
     */
    REPORT_COMPLETE("4", "报表编制完成", "DispatchTypeEnum_0"),
    REPORT_COMMIT("5", "报表提交", "DispatchTypeEnum_1"),
    CREATE_AUTO_ADJUST("13", "生成自动调整", "DispatchTypeEnum_2"),
    MERGE_REMINDER("14", "合并催报", "DispatchTypeEnum_3"),
    INTEGRATION_NEW("16", "数据集成V2", "DispatchTypeEnum_4");

    private final String value;

    private final String name;

    private final String resId;

    DispatchTypeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    public static DispatchTypeEnum getDispatchTypeEnum(String value) {
        for (DispatchTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
