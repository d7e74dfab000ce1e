package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * The list columns of the other dimensions, user-defined ones too: the base ones plus the data
 * type.
 */
public class OtherColumns extends BaseColumns {

    public OtherColumns() {
        addColumn("datatype", ResManager.loadKDString("数据类型", "OtherColumns_0", "fi-bcm-formplugin", new Object[0]));
    }
}
