/*
 * Names each kind of data-permission log entry with a default text and a resource key.
 * getOperateName loads the text from the fi-bcm-common resources in the current language on each
 * call. The constants carry no code of their own, so the constant itself identifies the kind of
 * entry.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of data-permission log entries.
 */
public enum DataPermLogMultiLangEnum {

    DistributeObject_TEMPLATE_CLASSIFICATION("模板分类分配", "DataPermLogMultiLangEnum_0"),
    DistributeObject_INVTEMPLATE_CLASSIFICATION("投资模板分类分配", "DataPermLogMultiLangEnum_1"),
    PermCLASS__ADJUST_CATALOG("调整分类权限", "DataPermLogMultiLangEnum_2"),
    PermCLASS_Distribute_AddNew("新增权限类", "DataPermLogMultiLangEnum_3"),
    PermCLASS_Distribute_MODIFY("修改权限类", "DataPermLogMultiLangEnum_4"),
    PermCLASS_Distribute_DELETE("删除权限类", "DataPermLogMultiLangEnum_5"),
    DataPerm_MODIFY("修改数据权限", "DataPermLogMultiLangEnum_6"),
    DataPerm_DELETE("删除数据权限", "DataPermLogMultiLangEnum_7"),
    DistributeObject_CHECK_TEMPLATE("对账模板分配", "DataPermLogMultiLangEnum_8"),
    PermCLASS_RPT_ADJUST("调整分录权限", "DataPermLogMultiLangEnum_9"),
    DistributeObject_ADJUST_COMMON_TEMPLATE("调整模板分配", "DataPermLogMultiLangEnum_10"),
    /**
     * Resource keys run from DataPermLogMultiLangEnum_0 to _11 in declaration order. A new
     * constant needs a key that no other constant uses, or it would show that constant's
     * translation.
     */
    DistributeObject_TEMPLATE("模板分配", "DataPermLogMultiLangEnum_11");

    private final String operateName;

    private final String operateNameResId;

    DataPermLogMultiLangEnum(String operateName, String operateNameResId) {
        this.operateName = operateName;
        this.operateNameResId = operateNameResId;
    }

    public String getOperateName() {
        return ResManager.loadKDString(operateName, operateNameResId, "fi-bcm-common");
    }
}
