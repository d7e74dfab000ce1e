package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * The period list columns: the base ones plus the effective and expiry dates.
 */
public class PeriodColumns extends BaseColumns {

    public PeriodColumns() {
        addColumn("effdate", ResManager.loadKDString("生效日期", "PeriodColumns_0", "fi-bcm-formplugin", new Object[0]));
        addColumn("expdate", ResManager.loadKDString("失效日期", "PeriodColumns_1", "fi-bcm-formplugin", new Object[0]));
    }
}
