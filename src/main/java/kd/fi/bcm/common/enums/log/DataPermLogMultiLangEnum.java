package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of data-permission log entries.
 */
public enum DataPermLogMultiLangEnum {

    DistributeObject_TEMPLATE_CLASSIFICATION("模板分类分配", "DataPermLogMultiLangEnum_0"),
    DistributeObject_INVTEMPLATE_CLASSIFICATION("投资模板分类分配", "DataPermLogMultiLangEnum_1"),
    PermCLASS__ADJUST_CATALOG("调整分类权限", "DataPermLogMultiLangEnum_2");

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
