package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * The organisation list columns: the base ones plus currency, controlling organisation and whether
 * it is an internal company.
 */
public class EntityColumns extends BaseColumns {

    public EntityColumns() {
        addColumn("currency", ResManager.loadKDString("本位币", "EntityColumns_0", "fi-bcm-formplugin", new Object[0]));
        addColumn("ctrlorg", ResManager.loadKDString("控股组织", "EntityColumns_1", "fi-bcm-formplugin", new Object[0]));
        addColumn("isinnerorg", ResManager.loadKDString("内部往来组织", "EntityColumns_2", "fi-bcm-formplugin", new Object[0]));
    }
}
