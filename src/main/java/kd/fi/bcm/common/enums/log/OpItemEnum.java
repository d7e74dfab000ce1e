package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * Operations written to operation logs: name, and the key the operation goes by.
 */
public enum OpItemEnum {

    ADD("add", "新增", "OpItemEnum_0"),
    BTN_EDIT("btn_edit", "修改", "OpItemEnum_1"),
    SAVE("save", "保存", "OpItemEnum_2"),
    DELETE("delete", "删除", "OpItemEnum_3"),
    DELETEPLAN("deleteplan", "删除方案", "OpItemEnum_4"),
    ENABLE("enable", "启用", "OpItemEnum_5"),
    DISABLE("disable", "禁用", "OpItemEnum_6"),
    IMPORT("import", "引入", "OpItemEnum_7"),
    EXPORT("export", "引出", "OpItemEnum_8");

    private final String code;

    private final String name;

    private final String nameResId;

    OpItemEnum(String code, String name, String nameResId) {
        this.code = code;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return new MultiLangEnumBridge(name, nameResId, "fi-bcm-common");
    }

    public OpNameMultiLangEnumBridge getOpMultiLangEnumBridge() {
        return new OpNameMultiLangEnumBridge(name, nameResId, "fi-bcm-common", code);
    }
}
