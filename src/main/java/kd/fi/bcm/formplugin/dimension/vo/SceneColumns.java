package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * The scenario list columns: the base ones plus data type and whether it is versioned.
 */
public class SceneColumns extends BaseColumns {

    public SceneColumns() {
        addColumn("datatype", ResManager.loadKDString("数据类型", "SceneColumns_0", "fi-bcm-formplugin", new Object[0]));
        addColumn("isversioned", ResManager.loadKDString("是否版本化", "SceneColumns_1", "fi-bcm-formplugin", new Object[0]));
    }
}
