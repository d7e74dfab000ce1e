package kd.fi.bcm.formplugin.dimension.vo;

import kd.bos.dataentity.resource.ResManager;

/**
 * The account list columns: the base ones plus account type, debit/credit direction, data type and
 * exchange rate type.
 */
public class AccountColumns extends BaseColumns {

    public AccountColumns() {
        addColumn("accounttype", ResManager.loadKDString("科目类型", "AccountColumns_0", "fi-bcm-formplugin", new Object[0]));
        addColumn("drcrdirect", ResManager.loadKDString("借贷方向", "AccountColumns_1", "fi-bcm-formplugin", new Object[0]));
        addColumn("datatype", ResManager.loadKDString("数据类型", "AccountColumns_2", "fi-bcm-formplugin", new Object[0]));
        addColumn("exchange", ResManager.loadKDString("折算汇率类型", "AccountColumns_3", "fi-bcm-formplugin", new Object[0]));
    }
}
