/*
 * Holds the two role-assignment log entries, giving each a default text and a resource key;
 * getOperateName resolves the text in the current language on every call.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of function-permission log entries.
 */
public enum FunctionPermLogMultiLangEnum {

    RoleEite_Distribute("角色分配", "FunctionPermLogMultiLangEnum_0"),
    RoleEite_DelDistribute("取消角色分配", "FunctionPermLogMultiLangEnum_1");

    private final String operateName;

    private final String operateNameResId;

    FunctionPermLogMultiLangEnum(String operateName, String operateNameResId) {
        this.operateName = operateName;
        this.operateNameResId = operateNameResId;
    }

    public String getOperateName() {
        return ResManager.loadKDString(operateName, operateNameResId, "fi-bcm-common");
    }
}
