/*
 * Pairs each operation on a dimension member with the string value that a modify log stores and a
 * resource key for its label. getValue gives the stored value and getName gives the label in the
 * current language. Nothing here maps a stored value back to its constant.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * What was done to a dimension member, as its modify log (bcm_dimensionmodifylog) records it: a
 * code and the name shown.
 */
public enum DimMemberOperateTypeEnum {

    NEW("1", "新增", "DimMemberOperateTypeEnum_0"),
    IMPORT_NEW("2", "导入新增", "DimMemberOperateTypeEnum_1"),
    NEW_SHARE("3", "新增共享", "DimMemberOperateTypeEnum_2"),
    DELETE("4", "删除", "DimMemberOperateTypeEnum_3"),
    DELETE_SHARE("5", "删除共享", "DimMemberOperateTypeEnum_4"),
    CUT("6", "剪切", "DimMemberOperateTypeEnum_5"),
    UP("7", "上移", "DimMemberOperateTypeEnum_6"),
    DOWN("8", "下移", "DimMemberOperateTypeEnum_7"),
    SYSTEM_IMPORT("9", "系统引入", "DimMemberOperateTypeEnum_8"),
    /**
     * Resource key numbers run one below the value, so value "10" uses DimMemberOperateTypeEnum_9.
     * Values are strings, so "10" sorts before "2" in text order; compare them with equals.
     */
    BASE_DATA_IMPORT("10", "基础资料引入", "DimMemberOperateTypeEnum_9");

    private final String value;

    private final String name;

    private final String nameResId;

    DimMemberOperateTypeEnum(String value, String name, String nameResId) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
