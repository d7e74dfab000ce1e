/*
 * Describes each import source by its string code "1" to "5", its display text and the entity its
 * members are read from. Where a source has groups, it also names the entity holding them.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Sources a user-defined dimension can import its members from.
 */
public enum DefinedImpSourceEnum {

    entity("1", "组织", "DefinedImpSourceEnum_0", "bos_org", null),
    account("2", "科目", "DefinedImpSourceEnum_1", "bd_accountview", "bd_accounttable"),
    customer("3", "客户", "DefinedImpSourceEnum_2", "bd_customer", "bd_customergroup"),
    supplier("4", "供应商", "DefinedImpSourceEnum_3", "bd_supplier", "bd_suppliergroup"),
    extend("5", "拓展维", "DefinedImpSourceEnum_4", "bcm_structofextend", null);

    private final String index;

    private final String name;

    private final String nameResId;

    private final String entityNum;

    /**
     * This field is null for entity and extend, so getGroupEntityNum returns null for those
     * sources and callers must check it before querying.
     */
    private final String groupEntityNum;

    DefinedImpSourceEnum(String index, String name, String nameResId, String entityNum, String groupEntityNum) {
        this.index = index;
        this.name = name;
        this.nameResId = nameResId;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }
}
